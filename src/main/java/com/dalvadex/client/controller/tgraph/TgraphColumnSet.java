/*
 * Keeps the tgraph table's column visibility, order and widths per key from genColumnKey, stored
 * as a JSON string in PersonalityConfig.TGRAPH_COLUMNS. initColumns reads that JSON into
 * columnOrderConfig and marks a column visible when it has any saved entry. reorderColumn applies
 * the saved widths and order to the JTable's column model, then calls saveColumnOrder, which
 * rebuilds columnOrderConfig from the table's current view order and stores it again. updateColumn
 * and openColumnTemplate change which columns show, and the table is rebuilt only once exchange,
 * underlying, contract and expiration are all selected.
 */
package com.dalvadex.client.controller.tgraph;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.common.messages.PutOrCall;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.springframework.util.CollectionUtils;

public abstract class TgraphColumnSet extends TgraphControl {

    private static final String IDENTIFIER_SEP = ",";

    @Override
    protected abstract void initData();

    @Override
    protected abstract void initTabBackground();

    protected abstract void buildTgraph(boolean reset);

    protected abstract String genColumnKey();

    @Override
    protected void initColumns() {
        // No column key can be built until all four selectors have a selection, so nothing is
        // loaded and an open column settings dialog stays open.
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0 ||
                underlyingCB.getSelectionModel().getSelectedIndex() < 0 ||
                contractCB.getSelectionModel().getSelectedIndex() < 0 ||
                expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        String key = genColumnKey();
        // A null string means nothing was saved for this key; visibility and order are then left
        // as they were and reloadColumn is not called.
        String columnStr = PersonalityConfig.TGRAPH_COLUMNS.get(key);
        if (columnStr != null) {
            // Every grouped column starts hidden. The saved config below then shows its own columns;
            // a contract without one keeps the whole group visible.
            initColumnVisibleConfig();
            Map<TStructureColumn, Map<PutOrCall, int[]>> columnOrderConfig = null;
            try {
                columnOrderConfig = mapper.readValue(columnStr, new TypeReference<Map<TStructureColumn, Map<PutOrCall, int[]>>>() {});
            } catch (JsonProcessingException e) {
                logger.error("initColumns", e);
            }
            if (columnOrderConfig != null) {
                this.columnOrderConfig = columnOrderConfig;
                // A column counts as visible when the saved JSON has any put/call entry for it;
                // any other column already in the visibility map is set to false.
                for (TStructureColumn ts:this.columnOrderConfig.keySet()) {
                    columnVisibleConfig.put(ts, true);
                }
                for (TStructureColumn ts:columnVisibleConfig.keySet()) {
                    if (!this.columnOrderConfig.containsKey(ts)) {
                        columnVisibleConfig.put(ts, false);
                    }
                }
            }
            reloadColumn(columnVisibleConfig);
        }
        if (columnSettingsDialog != null) {
            columnSettingsDialog.close();
        }
    }

    @Override
    protected void reloadColumn(Map<TStructureColumn, Boolean> visibleColumnGroups) {
        // The caller's map object itself becomes the field, so later changes through either
        // reference are shared.
        this.columnVisibleConfig = visibleColumnGroups;
    }

    public void updateColumn(Map<TStructureColumn, Boolean> visibleColumnGroups) {
        // Visibility is stored even when a selector is empty; buildTgraph(false) and
        // underlying2LastPxChange(NaN) run only once all four selectors have a selection.
        this.reloadColumn(visibleColumnGroups);
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0 ||
                underlyingCB.getSelectionModel().getSelectedIndex() < 0 ||
                contractCB.getSelectionModel().getSelectedIndex() < 0 ||
                expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        buildTgraph(false);
        underlying2LastPxChange(Double.NaN);
    }

    protected abstract void underlying2LastPxChange(double underlyingLast);

    /**
     * Builds the identifier that reorderColumn and saveColumnOrder split back apart: the column's
     * enum name, a comma, then the put/call enum name.
     */
    String tableColumnIdentifier(TStructureColumn column, PutOrCall putOrCall) {
        return column.name() + IDENTIFIER_SEP + putOrCall.name();
    }

    /**
     * Applies columnOrderConfig to the visible table: saved widths first, then saved columns to
     * the front in saved order, then the remaining columns by model index, and finally stores the
     * resulting layout.
     */
    void reorderColumn() {
        if (tgraphTV == null) return;
        if (!CollectionUtils.isEmpty(columnOrderConfig)) {
            TStructureJtableModel model = (TStructureJtableModel)tgraphTV.getModel();
            TableColumnModel tcm = tgraphTV.getColumnModel();
            Map<String, Integer> nowShowIdentifiers = new HashMap<>();
            // Maps each shown grouped identifier to its model index from TStructureJtableModel;
            // entries left after the saved-config pass are placed by that index below.
            Enumeration<TableColumn> e = tgraphTV.getColumnModel().getColumns();
            while(e.hasMoreElements()) {
                // Identifiers without the separator are skipped; the rest must split into two valid
                // enum names, or valueOf throws.
                String id = (String)e.nextElement().getIdentifier();
                String[] arr = id.split(IDENTIFIER_SEP);
                if (arr.length < 2) continue;
                TStructureColumn tStructureColumn = TStructureColumn.valueOf(arr[0]);
                PutOrCall putOrCall = PutOrCall.valueOf(arr[1]);
                int index = model.getColumnIndex(tStructureColumn, putOrCall);
                nowShowIdentifiers.put(id, index);
            }

            List<Pair<String, Integer>> newOrder = new ArrayList<>();
            for (Map.Entry<TStructureColumn, Map<PutOrCall, int[]>> entry:columnOrderConfig.entrySet()) {
                TStructureColumn tc = entry.getKey();
                for (Map.Entry<PutOrCall, int[]> entry2:entry.getValue().entrySet()) {
                    PutOrCall putOrCall = entry2.getKey();
                    int[] indexAndWidth = entry2.getValue();
                    int index = indexAndWidth[0];
                    int width = indexAndWidth[1];
                    String identifier = tableColumnIdentifier(tc, putOrCall);
                    if (nowShowIdentifiers.containsKey(identifier)) {
                        TableColumn column = tcm.getColumn(tcm.getColumnIndex(identifier));
                        // The header's resizing column is set so the table's layout keeps the new
                        // width on this column; it is reset to null once all widths are applied.
                        tgraphTV.getTableHeader().setResizingColumn(column);
                        column.setWidth(width);
                        newOrder.add(new Pair<>(identifier, index));
                        nowShowIdentifiers.remove(identifier);
                    }
                }
            }
            tgraphTV.getTableHeader().setResizingColumn(null);

            // Saved indexes only set relative order: entries saved at 0, 2 and 5 are moved to view
            // positions 0, 1 and 2.
            newOrder.sort(Comparator.comparing(Pair::getValue));

            for (int i=0; i<newOrder.size(); i++) {
                int location = tcm.getColumnIndex(newOrder.get(i).getKey());
                tcm.moveColumn(location, i);
            }

            // Shown columns absent from the saved config are moved to their model index, lowest
            // first; a column at model index 3 ends at view position 3, shifting whatever was
            // there.
            List<Pair<String, Integer>> left = new ArrayList<>();
            for (Map.Entry<String, Integer> entry:nowShowIdentifiers.entrySet()) {
                left.add(new Pair<>(entry.getKey(), entry.getValue()));
            }
            left.sort(Comparator.comparing(Pair::getValue));
            for (Pair<String, Integer> pair:left) {
                int location = tcm.getColumnIndex(pair.getKey());
                tcm.moveColumn(location, pair.getValue());
            }
        }
        // Runs even with no saved config, so the current layout is still stored under the key.
        saveColumnOrder();
    }

    @Override
    protected void saveColumnOrder(){
        // The map is cleared before the null check, so with no table the config ends empty and
        // nothing is written.
        columnOrderConfig.clear();
        if (tgraphTV == null) return;

        Enumeration<TableColumn> e = tgraphTV.getColumnModel().getColumns();
        // The index counts only identifiers containing the separator, so it is the position among
        // grouped columns: for the view order plain, A,x, B,y the two grouped columns get 0 and 1.
        int index = 0;
        while(e.hasMoreElements()) {
            TableColumn tc= e.nextElement();
            String[] arr = ((String)tc.getIdentifier()).split(IDENTIFIER_SEP);
            if (arr.length >= 2) {
                TStructureColumn tStructureColumn = TStructureColumn.valueOf(arr[0]);
                PutOrCall putOrCall = PutOrCall.valueOf(arr[1]);
                columnOrderConfig.computeIfAbsent(tStructureColumn, k -> new HashMap<>()).put(putOrCall, new int[]{index++, tc.getWidth()});
            }
        }
        try {
            // A serialization failure is printed to stderr and leaves the stored string for this
            // key unchanged.
            PersonalityConfig.TGRAPH_COLUMNS.put(genColumnKey(), mapper.writeValueAsString(columnOrderConfig));
        } catch (JsonProcessingException e1) {
            e1.printStackTrace();
        }
    }

    private void initColumnVisibleConfig() {
        columnVisibleConfig.clear();
        for (List<TStructureColumn> value : columnGroupConfig.values()) {
            for (TStructureColumn tStructureColumn : value) {
                columnVisibleConfig.put(tStructureColumn, false);
            }
        }
    }

    /**
     * The given map becomes columnOrderConfig itself, so a later saveColumnOrder clears and
     * refills that same object. Unlike initColumns, visibility is cleared rather than set to
     * false, so only template columns have entries, all true. updateColumn is handed to
     * FXUtil.runLaterOnApplicationThread instead of being called directly.
     */
    public void openColumnTemplate(Map<TStructureColumn, Map<PutOrCall, int[]>> columnOrderConfig) {
        columnVisibleConfig.clear();
        this.columnOrderConfig = columnOrderConfig;
        for (TStructureColumn ts:this.columnOrderConfig.keySet()) {
            columnVisibleConfig.put(ts, true);
        }
        for (TStructureColumn ts:columnVisibleConfig.keySet()) {
            if (!this.columnOrderConfig.containsKey(ts)) {
                columnVisibleConfig.put(ts, false);
            }
        }
        FXUtil.runLaterOnApplicationThread(() -> updateColumn(columnVisibleConfig));
    }
}
