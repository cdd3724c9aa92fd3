/*
 * Builds and runs the options quote table, with one row per maturity and strike and call and put
 * columns on either side, as a Swing JTable shown inside a JavaFX pane. buildTgraph checks the
 * selection boxes, clears the old table and groups the chosen instruments into TStructure rows. It
 * binds market data, greeks, strategy relations and positions to each row, then hands the list to
 * createTQuoteTable. createTQuoteTable builds the JTable on the Swing thread, gives each column
 * its renderer or editor, and schedules a 500 ms repaint. Header and cell edits write into the
 * rows' properties and then call the abstract save methods.
 */
package com.dalvadex.client.controller.tgraph;

import com.google.common.base.Joiner;
import com.dalvadex.client.controller.MarketDataTVController;
import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.TStructureColumnGroup;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.Greeks;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.model.view.TradeRelationProperty;
import com.dalvadex.client.swing.EditableHeader;
import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.swing.editor.CheckBoxEditor;
import com.dalvadex.client.swing.editor.CheckBoxHeaderEditor;
import com.dalvadex.client.swing.editor.SpinnerEditor;
import com.dalvadex.client.swing.editor.SpinnerHeaderEditor;
import com.dalvadex.client.swing.renderer.CanceledCntRenderer;
import com.dalvadex.client.swing.renderer.CheckBoxHeaderRenderer;
import com.dalvadex.client.swing.renderer.CheckBoxRenderer;
import com.dalvadex.client.swing.renderer.CountRenderer;
import com.dalvadex.client.swing.renderer.DoubleHideZeroRenderer;
import com.dalvadex.client.swing.renderer.DoublePriceRenderer;
import com.dalvadex.client.swing.renderer.DoubleShowZeroRenderer;
import com.dalvadex.client.swing.renderer.GreeksRenderer;
import com.dalvadex.client.swing.renderer.HedgePriceRenderer;
import com.dalvadex.client.swing.renderer.IntegerSizeRenderer;
import com.dalvadex.client.swing.renderer.LabelHeaderRenderer;
import com.dalvadex.client.swing.renderer.PosRenderer;
import com.dalvadex.client.swing.renderer.PriceFluctuationZeroRenderer;
import com.dalvadex.client.swing.renderer.SpinnerHeaderRenderer;
import com.dalvadex.client.swing.renderer.SpinnerRenderer;
import com.dalvadex.client.swing.renderer.StrikeRenderer;
import com.dalvadex.client.swing.renderer.StringRenderer;
import com.dalvadex.client.swing.renderer.TheoPriceRenderer;
import com.dalvadex.client.swing.renderer.TradedCntRenderer;
import com.dalvadex.client.swing.renderer.UpdateTimeRenderer;
import com.dalvadex.client.swing.renderer.VolRenderer;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.JHeadColumnListener;
import com.dalvadex.common.constants.StrategyOptionField;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.layout.AnchorPane;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * @Description 构建tgraph的Jtable
 */
public abstract class TgraphTableInit extends TgraphInit {

    /**
     * Handle to the periodic refreshTable job started by createTQuoteTable; clearTable cancels it,
     * so each build leaves at most one repaint job that this class can still cancel.
     */
    private ScheduledFuture scheduledFuture;

    /**
     * Called from the background task in createTQuoteTable with the contract's previous close
     * price when no ATM strike is yet known for the table.
     */
    @Override
    public abstract void underlying2LastPxChange(String productId, double lastPx);

    @Override
    protected abstract void startStrategy();

    @Override
    protected abstract void stopStrategy();

    @Override
    protected abstract void saveStrategyParam();

    /**
     * columnSetting, showingCommonTrading, showingQuickOrder and columnTemplate are the popup menu
     * actions; createTableMenu hands each of them to FXUtil.runLaterOnApplicationThread rather
     * than calling them on the Swing thread.
     */
    protected abstract void columnSetting();

    protected abstract void showingCommonTrading();

    protected abstract void showingQuickOrder();

    /**
     * headValueChangeHandler passes a null row here together with the side, while
     * cellValueChangeHandler passes the single edited row; the field list names what changed.
     */
    @Override
    protected abstract void saveStrategyOption(TStructure tStructure, boolean isCall, StrategyOptionField... fields);

    @Override
    protected abstract void saveEEStrategyOption(TStructure tStructure, boolean isCall, StrategyOptionField... fields);

    @Override
    protected abstract void saveRfqStrategyOption(TStructure tStructure, boolean isCall, StrategyOptionField... fields);

    /**
     * saveEEStrategyOption and saveRfqStrategyOption follow the same convention for the EE and RFQ
     * columns.
     */
    protected abstract void columnTemplate();


    @Override
    protected void initTableView() {
        // Loads the market data, traded and position views into their containers; the market data
        // controller gets initRowFactory(false) before any rows arrive.
        marketDataTVDialog = screens.marketDataTVDialog();
        marketDataTV.getChildren().add(marketDataTVDialog.getRoot());
        marketDataTVController = (MarketDataTVController)(marketDataTVDialog.getController());
        marketDataTVController.initRowFactory(false);

        tradedDialog = screens.transactionDetailTVDialog();
        traded.getChildren().add(tradedDialog.getRoot());

        positionTVDialog = screens.positionTVDialog();
        mPos.getChildren().add(positionTVDialog.getRoot());

        // Any change to the table pane's layout bounds, such as a resize, triggers a repaint of
        // the embedded JTable through refreshTable.
        tgraphTable.layoutBoundsProperty().addListener(observable -> refreshTable());
    }


    @Override
    protected void buildTgraph(boolean underlyingChange) {
        // Each of the four selections must be present, and the expiration must not be negative. If
        // any check fails the method returns before clearTable runs, so the previously shown table
        // stays on screen.
        String exchangeSelected = exchangeCB.getSelectionModel().getSelectedItem();
        if(StringUtils.isEmpty(exchangeSelected)) {
            return;
        }

        ProductDataDto underlyingSelected = underlyingCB.getSelectionModel().getSelectedItem();
        if(underlyingSelected == null) {
            return;
        }

        String contractSelected = contractCB.getSelectionModel().getSelectedItem();
        if(StringUtils.isEmpty(contractSelected)) {
            return;
        }

        Integer expirationSelected = expirationCB.getSelectionModel().getSelectedItem();
        if(expirationSelected == null || expirationSelected < 0) {
            return;
        }

        // Old rows are unbound from their live properties first, so they stop receiving updates
        // before clearTable drops them from tgraphList.
        for (TStructure ts : tgraphList) {
            ts.unbind();
        }

        clearTable();

        // ================ TStructure datas ===================
        List<ProductDataDto> options = InstrumentManager.getInstrumentByUnderlyingAndMonth(underlyingSelected.getProductId(), expirationSelected);
        PortfolioProperty portfolioProperty = portfolio.getSelectionModel().getSelectedItem();
        Map<String, TStructure> tStructureMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(options)) {
            TopOfBookProperty topOfBook;
            Greeks greeks;
            TradeRelationProperty tradeRelation, eeTradeRelation, rfqTradeRelation;
            PositionProperty positionProperty;
            for (ProductDataDto productData : options) {
                // Joiner.on("_") joins maturity and strike with an underscore, so maturity M and
                // strike 3.5 give the key M_3.5. Guava's Joiner throws on a null element, so
                // neither value may be null.
                String key = Joiner.on("_").join(Arrays.asList(productData.getMaturityDate(), productData.getStrikePrice()));

                // The first instrument seen for a key creates the row and sets its underlying;
                // later instruments with the same key reuse it and only fill in their own side.
                TStructure tStructure = tStructureMap.get(key);
                if (tStructure == null) {
                    tStructure = new TStructure(key, productData.getMaturityDate(), productData.getStrikePrice());
                    tStructureMap.put(key, tStructure);
                    tStructure.setUnderlying(productData.getUnderlying());
                }
                // Top of book and greeks are looked up per product id, so the call and the put of
                // one row carry their own market data objects.
                topOfBook = marketDataHelper.getTopOfBook(productData.getProductId());
                greeks = greeksManager.getGreeks(productData.getProductId());
                tradeRelation = null;
                // Strategy relations are fetched only for strategy ids greater than zero; with an
                // id of zero or below the relation stays null and the row's relation setter is
                // skipped.
                if (strategyId > 0) {
                    tradeRelation = strategyHelper.getTradedRelation(strategyId, productData.getProductId());
                }
                eeTradeRelation = null;
                if (eeStrategyId > 0) {
                    eeTradeRelation = strategyHelper.getTradedRelation(eeStrategyId, productData.getProductId());
                }
                rfqTradeRelation = null;
                if (rfqStrategyId > 0) {
                    rfqTradeRelation = strategyHelper.getTradedRelation(rfqStrategyId, productData.getProductId());
                }
                positionProperty = null;
                // Position lookup needs a selected portfolio; with none, positionProperty stays
                // null, but bindCallPosition or bindPutPosition is still called below.
                if (portfolioProperty != null) {
                    positionProperty = positionManager.getPositionProperty(userDataManager.getUserId(), portfolioProperty.getId(), productData.getProductId());
                }
                // Only an exact match with the CALL value fills the call side; every other
                // putOrCall value is treated as a put. A second instrument with the same key and
                // side overwrites the first one's fields.
                if (productData.getPutOrCall() == PutOrCall.CALL.value()) {
                    tStructure.setCallProductId(productData.getProductId());
                    tStructure.setCallProductName(productData.getSecurityDesc());
                    tStructure.setCallTickSize(productData.getTickSize());
                    tStructure.setCallTopOfBook(topOfBook);
                    tStructure.setCallGreeks(greeks);
                    if (tradeRelation != null) {
                        tStructure.setCallTradeRelation(tradeRelation);
                    }
                    if (eeTradeRelation != null) {
                        tStructure.setCallEERelation(eeTradeRelation);
                    }
                    if (rfqTradeRelation != null) {
                        tStructure.setCallRfqRelation(rfqTradeRelation);
                    }
                    // bindCall runs after every call-side value, including the optional relations,
                    // has been set, so binding sees the complete set for this product.
                    tStructure.bindCall();

                    if (positionProperty != null) {
                        tStructure.setCallPositionProp(positionProperty);
                    }
                    // The position is set and bound separately from bindCall, after the call side
                    // is already bound.
                    tStructure.bindCallPosition();
                } else {
                    tStructure.setPutProductId(productData.getProductId());
                    tStructure.setPutProductName(productData.getSecurityDesc());
                    tStructure.setPutTickSize(productData.getTickSize());
                    tStructure.setPutTopOfBook(topOfBook);
                    tStructure.setPutGreeks(greeks);
                    if (tradeRelation != null) {
                        tStructure.setPutTradeRelation(tradeRelation);
                    }
                    if (eeTradeRelation != null) {
                        tStructure.setPutEERelation(eeTradeRelation);
                    }
                    if (rfqTradeRelation != null) {
                        tStructure.setPutRfqRelation(rfqTradeRelation);
                    }
                    tStructure.bindPut();

                    if (positionProperty != null) {
                        tStructure.setPutPositionProp(positionProperty);
                    }
                    tStructure.bindPutPosition();
                }
            }

        }
        // Rows are sorted by strike, highest first: strikes 2.5, 3.5 and 3.0 end up in the order
        // 3.5, 3.0, 2.5. This gives the model order; the row sorter set later can show a different
        // view order.
        List<TStructure> res = new ArrayList<>(tStructureMap.values());
        res.sort(Comparator.comparing(TStructure::getStrike).reversed());
        tgraphList.addAll(res);
        // The table is built only after tgraphList holds every row, because the Swing model is
        // constructed over that list.
        createTQuoteTable(underlyingChange);

    }

    void createTQuoteTable(boolean underlyingChange) {

        // Starts repainting 500 ms after the build and then every 500 ms; refreshTable itself
        // skips the work while the tab is not selected.
        scheduledFuture = executorService.scheduleWithFixedDelay(this::refreshTable, 500, 500, TimeUnit.MILLISECONDS);
        // All JTable creation and setup runs on the Swing event thread. The JavaFX side is touched
        // only through Platform.runLater further down.
        SwingUtilities.invokeLater(() -> {
            final SwingNode swingNode = new SwingNode();

            // TOT_POS is removed from the visible column list before the model is built, so the
            // model does not get that column from this list.
            columnVisibleList.remove(TStructureColumn.TOT_POS);
            // The model reads from tgraphList directly, so rows added to or cleared from that list
            // change what the table shows.
            tStructureJtableModel = new TStructureJtableModel(columnVisibleList, TStructureColumnGroup.PUBLIC_MID_GROUP, columnVisibleConfig, tgraphList);
            tgraphTV = new JTable(tStructureJtableModel);

            tgraphTV.setRowHeight(22);
            tgraphTV.setRowMargin(1);
            tgraphTV.setRowSelectionAllowed(true);
            tgraphTV.setSelectionBackground(new Color(0xD1EEEE));
            tgraphTV.setGridColor(Color.lightGray);
            tgraphTV.setBackground(Color.WHITE);
            // With automatic resizing off, columns keep their own widths and the scroll pane
            // scrolls sideways instead of squeezing them.
            tgraphTV.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            tgraphTV.clearSelection();
            // Single selection goes with the click handler in createTableMenu, which sets one row
            // and one column interval at a time.
            tgraphTV.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tgraphTV.setShowGrid(true);
            tgraphTV.setShowHorizontalLines(true);
            tgraphTV.setShowVerticalLines(true);

            // The sorter wraps the same model; columnRender later allows sorting only on the
            // strike column. Row indexes from the view must then go through
            // convertRowIndexToModel, as the header handler does.
            TableRowSorter<TableModel> sorter = new TableRowSorter<>(tStructureJtableModel);
            tgraphTV.setRowSorter(sorter);

            TableColumnModel columnModel = tgraphTV.getColumnModel();
            // The editable header lets spinner and check box columns take header edits. Dragging a
            // column or changing its margin saves the column order and widths through
            // saveColumnOrder.
            EditableHeader header = new EditableHeader(columnModel);
            header.addColumnListener(new JHeadColumnListener() {
                @Override
                public void dragEnd(Integer fromIndex, Integer toIndex) {
                    saveColumnOrder();
                }

                @Override
                public void marginChanged() {
                    saveColumnOrder();
                }
            });

            // The header must be installed on the table before columnRender runs, because
            // columnRender casts each column to EditableHeaderTableColumn.
            tgraphTV.setTableHeader(header);
            tgraphTV.getTableHeader().setReorderingAllowed(true);
            // Binds Enter in the table's input map before the table is wrapped in its panel and
            // scroll pane.
            createKeybindings(tgraphTV);

            // GridLayout(0, 1) with one child lets the scroll pane fill the whole panel, which is
            // what the SwingNode shows.
            JPanel panel = new JPanel(new GridLayout(0, 1));
            panel.setBackground(Color.white);
            panel.add(new JScrollPane(tgraphTV));
            swingNode.setContent(panel);

            // columnRender pairs view column i with model column i, and the two line up only while
            // the columns are still in model order. That is why it runs before reorderColumn moves
            // them into the saved order.
            columnRender(sorter);
            reorderColumn();
            createTableMenu();

            tgraphTV.getTableHeader().setFont(ColorStyle.TABLE_HEADER);
            // Every click on the table calls onProductSelect; the popup setup in createTableMenu
            // adds a second click listener that selects the clicked cell.
            tgraphTV.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    onProductSelect();
                }

                @Override
                public void mousePressed(MouseEvent e) {

                }

                @Override
                public void mouseReleased(MouseEvent e) {

                }

                @Override
                public void mouseEntered(MouseEvent e) {

                }

                @Override
                public void mouseExited(MouseEvent e) {

                }
            });

            // Hook for subclasses; it runs on the Swing thread after the columns are set up and
            // before the node is attached to the JavaFX pane.
            initByJtableCreate(underlyingChange);

            // The SwingNode is added on the JavaFX application thread and anchored at zero on all
            // four edges, so it fills tgraphTable.
            Platform.runLater(() -> {
                AnchorPane.setTopAnchor(swingNode, 0.0);
                AnchorPane.setBottomAnchor(swingNode, 0.0);
                AnchorPane.setRightAnchor(swingNode, 0.0);
                AnchorPane.setLeftAnchor(swingNode, 0.0);
                tgraphTable.getChildren().add(swingNode);
            });

            // The ATM lookups run off the UI threads. Each table's ATM values are kept in
            // StrikeRenderer maps keyed by the table's identity hash code, so a freshly built
            // table usually starts with no entry there.
            processEngine.runAsyncOnBackground(new FRTask<Object>() {
                @Override
                protected Object call() {
                    String underlying2Selected = contractCB.getSelectionModel().getSelectedItem();
                    int tableKey = System.identityHashCode(tgraphTV);
                    Double atmPrevSettleStrike = StrikeRenderer.atmPrevSettleStrikes.get(tableKey);
                    // An ATM previous-settle strike that is missing, NaN, infinite or exactly zero
                    // counts as unknown and is recomputed, but only when a contract is selected.
                    if ((atmPrevSettleStrike == null || Double.isNaN(atmPrevSettleStrike) || Double.isInfinite(atmPrevSettleStrike) || atmPrevSettleStrike == 0D) && StringUtils.isNotEmpty(underlying2Selected)) {
                        initAtmPrevSettleStrike();
                    }

                    // The current ATM strike gets the same unknown test. In that case the
                    // contract's previous close price is pushed through underlying2LastPxChange as
                    // a starting price.
                    Double atmStrike = StrikeRenderer.atmStrikes.get(tableKey);
                    if ((atmStrike == null || Double.isNaN(atmStrike) || Double.isInfinite(atmStrike) || atmStrike == 0D) && StringUtils.isNotEmpty(underlying2Selected)) {
                        ProductDataDto underlying2 = InstrumentManager.getInstrument(underlying2Selected);
                        if(underlying2 != null) {
                            underlying2LastPxChange(underlying2.getProductId(), underlying2.getPrevClosePx());
                        }
                    }

                    // gearShow runs on every build, whether or not either ATM value had to be
                    // recomputed.
                    gearShow();
                    return null;
                }
            });
        });

    }

    protected void initByJtableCreate(boolean underlyingChange) {
        tradedCntAllStyleShow(spinnerSavedValue.get(tradedCntTotal).intValue());
    }


    @Override
    protected void clearTable() {
        // Removing the JavaFX children first takes the old SwingNode off screen before the Swing
        // side is torn down.
        try {
            tgraphTable.getChildren().clear();
            // A table still pending on the Swing thread is built before this runs, so it is
            // cleared too.
            if (tgraphTV != null || scheduledFuture != null) {
                // invokeAndWait blocks the caller until the Swing teardown finishes, so
                // buildTgraph refills tgraphList only after the old list is cleared. Calling this
                // from the Swing event thread itself makes invokeAndWait throw an Error, which the
                // Exception catch does not handle.
                SwingUtilities.invokeAndWait(() -> {
                    try{
                        // cancel(true) stops the periodic repaint of the old table before the
                        // table reference is set to null.
                        if (scheduledFuture != null) scheduledFuture.cancel(true);
                        if (tgraphTV != null) {
                            tgraphTV.validate();
                            tgraphTV.updateUI();
                            // Render helper data held for this table is cleared before the table
                            // reference is dropped.
                            SwingUtils.clearTableRenderHelperData(tgraphTV);
                            tStructureJtableModel = null;
                            tgraphTV = null;
                            // tgraphList is cleared only in this branch, when a table existed; the
                            // rows were already unbound by buildTgraph.
                            tgraphList.clear();
                        }
                    } catch (Exception ex) {
                    }
                });
            }
        } catch (Exception e) {

        }

    }

    @Override
    protected void refreshTable() {
        // This runs from the scheduled executor and the layout listener; while the tab is not
        // selected, it does nothing.
        if (!tab.isSelected()) {
            return;
        }
        if (tgraphTV != null) {
            // tgraphTV is checked again on the Swing thread because clearTable may set it to null
            // between scheduling and running. validate plus updateUI make the table repaint with
            // the current row values.
            SwingUtilities.invokeLater(() -> {
                try {
                    if (tgraphTV != null) {
                        tgraphTV.validate();
                        tgraphTV.updateUI();
                    }
                } catch (Exception ex) {
                }
            });
        }
    }

    private void createTableMenu() {
        final JPopupMenu tgraphMenu = new JPopupMenu();
        final JMenuItem quickOrder = new JMenuItem(resourceBundle.getString("quickOrder"));
        // Both order actions and the column dialogs are passed to
        // FXUtil.runLaterOnApplicationThread, keeping JavaFX work off the Swing event thread that
        // fires these listeners.
        quickOrder.addActionListener(evt -> FXUtil.runLaterOnApplicationThread(this::showingCommonTrading));
        tgraphMenu.add(quickOrder);

        final JMenuItem litumOrder = new JMenuItem(resourceBundle.getString("litumOrder"));
        litumOrder.addActionListener(evt -> FXUtil.runLaterOnApplicationThread(this::showingQuickOrder));
        tgraphMenu.add(litumOrder);

        final JMenuItem autoColumn = new JMenuItem(resourceBundle.getString("autoFitColumnSize"));
        // Column fitting runs on the Swing thread and is followed by saveColumnOrder, so the
        // fitted widths are stored.
        autoColumn.addActionListener(evt -> SwingUtilities.invokeLater(()->{
            SwingUtils.fitTableColumns(tgraphTV);
            saveColumnOrder();
        }));
        tgraphMenu.add(autoColumn);

        final JMenuItem columnSettings = new JMenuItem(resourceBundle.getString("columnSettings"));
        columnSettings.addActionListener(evt -> FXUtil.runLaterOnApplicationThread(this::columnSetting));
        tgraphMenu.add(columnSettings);

        final JMenuItem columnTemplate = new JMenuItem(resourceBundle.getString("ColumnTemplate"));
        columnTemplate.addActionListener(evt -> FXUtil.runLaterOnApplicationThread(this::columnTemplate));
        tgraphMenu.add(columnTemplate);
        // Setting the popup on the table lets Swing show it on the platform's popup trigger
        // without further code.
        tgraphTV.setComponentPopupMenu(tgraphMenu);
        // A click selects the cell under the pointer, so menu actions and onProductSelect see that
        // row. rowAtPoint returns -1 below the last row, and the click is then ignored.
        tgraphTV.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                Point p = evt.getPoint();
                int focusedRowIndex = tgraphTV.rowAtPoint(p);
                if (focusedRowIndex == -1) {
                    return;
                }
                tgraphTV.setRowSelectionInterval(focusedRowIndex, focusedRowIndex);
                int focusedColumnIndex = tgraphTV.columnAtPoint(p);
                tgraphTV.setColumnSelectionInterval(focusedColumnIndex, focusedColumnIndex);
            }
        });
    }

    /**
     * Every view column gets an identifier and a sortable flag. Known column types also get a
     * header renderer and a cell renderer or editor, chosen by TStructureColumn. A type that
     * matches no branch keeps the JTable defaults.
     */
    protected void columnRender(TableRowSorter<TableModel> sorter) {
        TStructureJtableModel model = (TStructureJtableModel) tgraphTV.getModel();

        EditableHeader.EditableHeaderTableColumn tableColumn;
        TStructureColumn column;
        boolean isCall;
        // The index i is used both as the view column index and as the model column index, which
        // holds only before any column is moved.
        for (int i = 0; i < tgraphTV.getColumnCount(); i++) {
            tableColumn = (EditableHeader.EditableHeaderTableColumn) tgraphTV.getColumnModel().getColumn(i);
            column = model.getColumn(i);
            isCall = model.isCall(i);

            // The identifier is built from the column type and the put/call side at that index, so
            // the same column type on the two sides gets distinct identifiers.
            tableColumn.setIdentifier(tableColumnIdentifier(column, model.getPutOrCallAt(i)));

            // Only the strike column can be sorted; for every other column, clicking its header
            // does not reorder rows.
            sorter.setSortable(i, TStructureColumn.STRIKE == column);

            // The strike and total position columns pass null instead of a side to their header
            // renderer, unlike the columns for a single side.
            if (TStructureColumn.STRIKE == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, null));
                tableColumn.setCellRenderer(new StrikeRenderer(model));
            } else if (TStructureColumn.TOT_POS == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, null));
                tableColumn.setCellRenderer(new CountRenderer(model));
            } else if (TStructureColumn.BID_PRICE == column || TStructureColumn.ASK_PRICE == column ||
                    TStructureColumn.LAST_PRICE == column || TStructureColumn.OPEN_PRICE == column || TStructureColumn.HIGH_PRICE == column ||
                    TStructureColumn.LOW_PRICE == column || TStructureColumn.PRE_SETTLE == column ||
                    TStructureColumn.PRE_CLOSE == column || TStructureColumn.THEO_BID == column || TStructureColumn.THEO_ASK == column ||
                    TStructureColumn.SETTLEMENT_PRICE == column || TStructureColumn.CLOSE_PRICE == column) {
                // Price columns of either side share DoublePriceRenderer; the header renderer gets
                // isCall so it can tell the two sides apart.
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new DoublePriceRenderer(model));
            } else if (TStructureColumn.BID_SIZE == column || TStructureColumn.ASK_SIZE == column || TStructureColumn.VOLUME == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new IntegerSizeRenderer(model));
            } else if (TStructureColumn.BID_VOL == column || TStructureColumn.MID_VOL == column || TStructureColumn.ASK_VOL == column || TStructureColumn.THEO_BID_VOL == column || TStructureColumn.THEO_MID_VOL == column ||
                    TStructureColumn.THEO_ASK_VOL == column || TStructureColumn.HEDGE_VOL == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new VolRenderer(model));
            } else if (TStructureColumn.DELTA_T == column || TStructureColumn.GAMMA_T == column || TStructureColumn.VEGA_T == column || TStructureColumn.THETA_T == column || TStructureColumn.RHO_T == column
                    || TStructureColumn.DELTA_H == column || TStructureColumn.GAMMA_H == column || TStructureColumn.VEGA_H == column || TStructureColumn.THETA_H == column || TStructureColumn.RHO_H == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new GreeksRenderer(model));
            } else if (TStructureColumn.NET_POSITION == column || TStructureColumn.RFQ_CNT == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new CountRenderer(model));
            } else if (TStructureColumn.POSITION == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new PosRenderer(model));
            } else if (TStructureColumn.QUOTE_W_TK == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new DoubleShowZeroRenderer(model));
            } else if (TStructureColumn.HEDGE_MID == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new HedgePriceRenderer(model));
            } else if (TStructureColumn.WIDTH_TICK == column || TStructureColumn.PRODUCT_ID == column || TStructureColumn.PRODUCT_NAME == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new StringRenderer(model));
            } else if (TStructureColumn.OPEN_INTEREST == column || TStructureColumn.CHANGE == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new DoubleHideZeroRenderer(model));
            } else if (TStructureColumn.CHANGE_PERCENT == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new PriceFluctuationZeroRenderer(model));
            } else if (TStructureColumn.UPDATE_TIME == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new UpdateTimeRenderer(model));
            } else if (TStructureColumn.MM_CANCELED_CNT == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new CanceledCntRenderer(model, baseManager));
            } else if (TStructureColumn.Q_BID_PRICE == column || TStructureColumn.Q_ASK_PRICE == column ||
                    TStructureColumn.THEO_MID == column || TStructureColumn.EE_BID_PX == column || TStructureColumn.EE_ASK_PX == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new TheoPriceRenderer(model));
            } else if (TStructureColumn.MM_TRADED_CNT == column) {
                tableColumn.setHeaderRenderer(new LabelHeaderRenderer(model, column, isCall));
                tableColumn.setCellRenderer(new TradedCntRenderer(model));
            } else if (TStructureColumn.BID_MM_QTY == column || TStructureColumn.ASK_MM_QTY == column ||
                    TStructureColumn.EE_BID_QTY == column || TStructureColumn.EE_ASK_QTY == column ||
                    TStructureColumn.QUOTE_TICK == column ||
                    TStructureColumn.QUOTE_FD_QTY == column ||
                    TStructureColumn.OFFSET == column ||
                    TStructureColumn.EE_FD_QTY == column ||
                    TStructureColumn.TRADED_CNT_CONTACT == column ||
                    TStructureColumn.QUOTE_SPREAD == column ||
                    TStructureColumn.EE_SPREAD == column) {

                // Each editable numeric column maps to one ConfigField, whose limits give the
                // spinner's initial value, minimum, maximum, step and decimal digits. Every column
                // type in this branch's condition has a matching case, so targetCFL is set before
                // use, unless getConfigFieldLimit itself returns null.
                ConfigFieldLimitDto targetCFL = null;
                if (TStructureColumn.BID_MM_QTY == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.BID_QTY);
                } else if (TStructureColumn.ASK_MM_QTY == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.ASK_QTY);
                } else if (TStructureColumn.EE_BID_QTY == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.EE_BID_QTY);
                } else if (TStructureColumn.EE_ASK_QTY == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.EE_ASK_QTY);
                } else if (TStructureColumn.QUOTE_TICK == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.QUOTE_TICK);
                } else if (TStructureColumn.QUOTE_FD_QTY == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.FD_QTY);
                } else if (TStructureColumn.OFFSET == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.OFFSET);
                } else if (TStructureColumn.EE_FD_QTY == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.EE_FD_QTY);
                } else if (TStructureColumn.TRADED_CNT_CONTACT == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.TRADED_CNT);
                } else if (TStructureColumn.QUOTE_SPREAD == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.SPREAD);
                } else if (TStructureColumn.EE_SPREAD == column) {
                    targetCFL = baseManager.getConfigFieldLimit(ConfigField.EE_SPREAD);
                }
                // Header and cells get two separate models built from the same limits, so spinning
                // the header does not move a cell's spinner value or the reverse.
                SpinnerNumberModel spinnerHeadModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(),
                        targetCFL.getMax(), targetCFL.getStep());
                SpinnerNumberModel spinnerCellModel = new SpinnerNumberModel(targetCFL.getInitialValue(), targetCFL.getMin(),
                        targetCFL.getMax(), targetCFL.getStep());

                int digits = targetCFL.getDigits();

                // digits sets the display and edit precision for both the header spinner and the
                // cells.
                initSpinnerColumn(tableColumn, model, column, isCall, spinnerHeadModel, spinnerCellModel, digits);
            } else if (TStructureColumn.BID_MM_ENABLE == column || TStructureColumn.ASK_MM_ENABLE == column || TStructureColumn.EE_BID_ENABLE == column ||
                    TStructureColumn.EE_ASK_ENABLE == column ||
                    TStructureColumn.RFQ == column ||
                    TStructureColumn.HUNG_PROTECT == column || TStructureColumn.CLOSE_POSITION == column) {
                // Enable and flag columns become check boxes in both header and cells; their
                // changes go through the same two handlers as the spinner columns.
                initCheckBoxColumn(tableColumn, model, column, isCall);
            }

        }
    }

    /**
     * 数字编辑框column
     *
     * @param tableColumn
     * @param model
     * @param column
     * @param isCall
     */
    protected void initSpinnerColumn(EditableHeader.EditableHeaderTableColumn tableColumn, TStructureJtableModel model, TStructureColumn column, boolean isCall, SpinnerNumberModel spinnerHeadModel, SpinnerNumberModel spinnerCellModel, int digits) {
        // The header is made editable first; without that, the header editor set below would not
        // be used.
        tableColumn.setHeaderEditable(true);
        tableColumn.setHeaderRenderer(new SpinnerHeaderRenderer(model, spinnerHeadModel, column, digits, isCall));
        // A header edit applies the new value to every shown row through headValueChangeHandler,
        // then repaints. The old value is passed in but not used here.
        tableColumn.setHeaderEditor(new SpinnerHeaderEditor(model, spinnerHeadModel, column, digits, (oldValue, newValue) -> {
            headValueChangeHandler(column, newValue, isCall);
            refreshTable();
        }, isCall));

        // constraint precision
        tableColumn.setCellRenderer(new SpinnerRenderer(model, digits));
        // A cell edit changes just that row through cellValueChangeHandler, then repaints.
        tableColumn.setCellEditor(new SpinnerEditor(model, spinnerCellModel, digits, (tStructure, oldValue, newValue) -> {
            cellValueChangeHandler(column, tStructure, newValue, isCall);
            refreshTable();
        }));
    }

    protected void initCheckBoxColumn(EditableHeader.EditableHeaderTableColumn tableColumn, TStructureJtableModel model, TStructureColumn column, boolean isCall) {
        tableColumn.setHeaderEditable(true);
        tableColumn.setHeaderRenderer(new CheckBoxHeaderRenderer(model, column, isCall));
        // The check box header works like the spinner header; the new value is a boolean cast
        // straight from the Object argument.
        tableColumn.setHeaderEditor(new CheckBoxHeaderEditor(model, column, (oldValue, newValue) -> {
            headValueChangeHandler(column, newValue, isCall);
            refreshTable();
        }, isCall));

        tableColumn.setCellRenderer(new CheckBoxRenderer(model));
        // The cell editor passes the edited row, so only that row's flag and save call are
        // affected.
        tableColumn.setCellEditor(new CheckBoxEditor(model, (tStructure, oldValue, newValue) -> {
            cellValueChangeHandler(column, tStructure, newValue, isCall);
            refreshTable();
        }));
    }

    /**
     * 数字编辑框头部内容改变，处理
     *
     * @param column
     * @param newValue
     */
    protected void headValueChangeHandler(TStructureColumn column, Object newValue, boolean isCall) {
        // Two separate if chains run: the spread pair first, then the rest starting at OFFSET. A
        // column matches at most one constant, so at most one branch does anything. Most
        // base-strategy branches first call saveStrategyOptionParamCheck and return without
        // changing anything if it fails; the EE branches, the RFQ branch and the base EE_SPREAD
        // branch skip that check. Each loop walks the rows in view order and maps each to its
        // model row, so every row the table shows gets the value.
        if (TStructureColumn.QUOTE_SPREAD == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.SPREAD)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    // Spread values are cast straight to double, so newValue must be a Double
                    // here.
                    tStructure.callQuoteSpreadProperty().set((double) newValue);
                } else {
                    tStructure.putQuoteSpreadProperty().set((double) newValue);
                }
            }
            // After all rows are updated, a single save is made with a null row and the side that
            // was edited.
            saveStrategyOption(null, isCall, StrategyOptionField.SPREAD);
        } else if (TStructureColumn.EE_SPREAD == column) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callEESpreadProperty().set((double) newValue);
                } else {
                    tStructure.putEESpreadProperty().set((double) newValue);
                }
            }
            saveEEStrategyOption(null, isCall, StrategyOptionField.SPREAD);
        }
        if (TStructureColumn.OFFSET == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.OFFSET)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callOffsetProperty().set((double) newValue);
                } else {
                    tStructure.putOffsetProperty().set((double) newValue);
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.OFFSET);
        } else if (TStructureColumn.BID_MM_QTY == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.BID_QTY)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    // Quantities arrive as Double and are cut to int by intValue, so 3.7 becomes 3
                    // and -2.9 becomes -2.
                    tStructure.callBidMMQtyProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure.putBidMMQtyProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.BID_QTY);
        } else if (TStructureColumn.ASK_MM_QTY == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.ASK_QTY)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callAskMMQtyProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure.putAskMMQtyProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.ASK_QTY);
        } else if (TStructureColumn.EE_BID_QTY == column) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callBidEEQtyProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure.putBidEEQtyProperty().set(((Double) newValue).intValue());
                }
            }
            saveEEStrategyOption(null, isCall, StrategyOptionField.BID_QTY);
        } else if (TStructureColumn.EE_ASK_QTY == column) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if(isCall){
                    tStructure.callAskEEQtyProperty().set(((Double) newValue).intValue());
                }else{
                    tStructure.putAskEEQtyProperty().set(((Double) newValue).intValue());
                }
            }
            saveEEStrategyOption(null, isCall, StrategyOptionField.ASK_QTY);
        } else if (TStructureColumn.QUOTE_TICK == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.TICK)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callQuoteTickProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure.putQuoteTickProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.TICK);
        } else if (TStructureColumn.QUOTE_FD_QTY == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.FD_QTY)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callFdQtyProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure.putFdQtyProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.FD_QTY);
        } else if (TStructureColumn.EE_FD_QTY == column) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callEEFdQtyProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure.putEEFdQtyProperty().set(((Double) newValue).intValue());
                }
            }
            saveEEStrategyOption(null, isCall, StrategyOptionField.FD_QTY);
        } else if (TStructureColumn.TRADED_CNT_CONTACT == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.TRADED_CNT)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callTradedCntLimitProperty().set(((Double) newValue).intValue());
                } else {
                    tStructure.putTradedCntLimitProperty().set(((Double) newValue).intValue());
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.TRADED_CNT);
        } else if (TStructureColumn.BID_MM_ENABLE == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.BID_ENABLE)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    // Switching bid market making on for a side also switches that side's RspRfq
                    // flag off on every row; switching it off leaves RspRfq unchanged.
                    tStructure.callBidMMEnableProperty().set((boolean) newValue);
                    if ((boolean) newValue) {
                        tStructure.callRspRfqEnableProperty().set(false);
                    }
                } else {
                    tStructure.putBidMMEnableProperty().set((boolean) newValue);
                    if ((boolean) newValue) {
                        tStructure.putRspRfqEnableProperty().set(false);
                    }
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.BID_ENABLE);
        } else if (TStructureColumn.ASK_MM_ENABLE == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.ASK_ENABLE)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    // The ask enable flag follows the same rule: turning it on clears RspRfq for
                    // that side.
                    tStructure.callAskMMEnableProperty().set((boolean) newValue);
                    if ((boolean) newValue) {
                        tStructure.callRspRfqEnableProperty().set(false);
                    }
                } else {
                    tStructure.putAskMMEnableProperty().set((boolean) newValue);
                    if ((boolean) newValue) {
                        tStructure.putRspRfqEnableProperty().set(false);
                    }
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.ASK_ENABLE);
        } else if (TStructureColumn.EE_BID_ENABLE == column) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callBidEEEnableProperty().set((boolean) newValue);
                } else {
                    tStructure.putBidEEEnableProperty().set((boolean) newValue);
                }
            }
            saveEEStrategyOption(null, isCall, StrategyOptionField.BID_ENABLE);
        } else if (TStructureColumn.EE_ASK_ENABLE == column) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callAskEEEnableProperty().set((boolean) newValue);
                } else {
                    tStructure.putAskEEEnableProperty().set((boolean) newValue);
                }
            }
            saveEEStrategyOption(null, isCall, StrategyOptionField.ASK_ENABLE);
        } else if (TStructureColumn.RFQ == column) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    tStructure.callRfqEnableProperty().set((boolean) newValue);
                } else {
                    tStructure.putRfqEnableProperty().set((boolean) newValue);
                }
            }
            // The RFQ header saves through saveRfqStrategyOption, and no param check is made
            // first.
            saveRfqStrategyOption(null, isCall, StrategyOptionField.RFQ_ENABLE);
        } else if (TStructureColumn.HUNG_PROTECT == column) {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.HUNG_PROTECT)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    // Hung protect follows the header value only on rows without peg enabled; a
                    // row with peg enabled is forced to true. With newValue false, a pegged row
                    // stays true and the others become false.
                    if (!tStructure.callPegEnableProperty().get()) {
                        tStructure.callHungProtectProperty().set((boolean) newValue);
                    } else {
                        tStructure.callHungProtectProperty().set(true);
                    }
                } else {
                    if (!tStructure.putPegEnableProperty().get()) {
                        tStructure.putHungProtectProperty().set((boolean) newValue);
                    } else {
                        tStructure.putHungProtectProperty().set(true);
                    }
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.HUNG_PROTECT);
        } else if (TStructureColumn.CLOSE_POSITION == column)
        {
            if (!saveStrategyOptionParamCheck(StrategyOptionField.CLOSE_POSITION)) {
                return;
            }
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure tStructure = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                if (isCall) {
                    // Close position is set as given on every shown row, with no dependency on
                    // other flags.
                    tStructure.callClosePositionProperty().set((boolean) newValue);
                } else {
                    tStructure.putClosePositionProperty().set((boolean) newValue);
                }
            }
            saveStrategyOption(null, isCall, StrategyOptionField.CLOSE_POSITION);
        }
    }

    /**
     * Sets the one property that matches the edited column and side, then saves through the
     * strategy family it belongs to. isBase picks saveStrategyOption, isEE picks
     * saveEEStrategyOption and isRfq picks saveRfqStrategyOption. For a column that matches
     * nothing, no property changes, all flags stay false and no save is made. Unlike the header
     * handler, no param check is done here.
     */
    protected void cellValueChangeHandler(TStructureColumn column, TStructure tStructure, Object newVal, boolean isCall) {
        StrategyOptionField updateField = null;
        boolean isBase = false;
        boolean isEE = false;
        boolean isRfq = false;
        if (TStructureColumn.QUOTE_SPREAD == column) {
            if (isCall) {
                tStructure.callQuoteSpreadProperty().set((double) newVal);
            } else {
                tStructure.putQuoteSpreadProperty().set((double) newVal);
            }
            updateField = StrategyOptionField.SPREAD;
            isBase = true;
        } else if (TStructureColumn.EE_SPREAD == column) {
            if (isCall) {
                tStructure.callEESpreadProperty().set((double) newVal);
            } else {
                tStructure.putEESpreadProperty().set((double) newVal);
            }
            updateField = StrategyOptionField.SPREAD;
            isEE = true;
        }
        // This second chain is separate from the spread pair above, so for a spread column none of
        // its branches match and the spread flags are kept.
        if (TStructureColumn.OFFSET == column) {
            if (isCall) {
                tStructure.callOffsetProperty().set((double) newVal);
            } else {
                tStructure.putOffsetProperty().set((double) newVal);
            }
            updateField = StrategyOptionField.OFFSET;
            isBase = true;
        } else if (TStructureColumn.BID_MM_QTY == column) {
            if (isCall) {
                // The same Double-to-int truncation as in the header handler applies: 4.9 is
                // stored as 4.
                tStructure.callBidMMQtyProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putBidMMQtyProperty().set(((Double) newVal).intValue());
            }
            updateField = StrategyOptionField.BID_QTY;
            isBase = true;
        } else if (TStructureColumn.ASK_MM_QTY == column) {
            if (isCall) {
                tStructure.callAskMMQtyProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putAskMMQtyProperty().set(((Double) newVal).intValue());
            }
            updateField = StrategyOptionField.ASK_QTY;
            isBase = true;
        } else if (TStructureColumn.QUOTE_TICK == column) {
            if (isCall) {
                tStructure.callQuoteTickProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putQuoteTickProperty().set(((Double) newVal).intValue());
            }
            updateField = StrategyOptionField.TICK;
            isBase = true;
        } else if (TStructureColumn.EE_BID_QTY == column) {
            if (isCall) {
                tStructure.callBidEEQtyProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putBidEEQtyProperty().set(((Double) newVal).intValue());
            }
            // EE quantity edits reuse the BID_QTY and ASK_QTY field names but set isEE, so the
            // save goes to the EE strategy rather than the base one.
            updateField = StrategyOptionField.BID_QTY;
            isEE = true;
        } else if (TStructureColumn.EE_ASK_QTY == column) {
            if (isCall) {
                tStructure.callAskEEQtyProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putAskEEQtyProperty().set(((Double) newVal).intValue());
            }
            updateField = StrategyOptionField.ASK_QTY;
            isEE = true;
        } else if (TStructureColumn.QUOTE_FD_QTY == column) {
            if (isCall) {
                tStructure.callFdQtyProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putFdQtyProperty().set(((Double) newVal).intValue());
            }
            updateField = StrategyOptionField.FD_QTY;
            isBase = true;
        } else if (TStructureColumn.EE_FD_QTY == column) {
            if (isCall) {
                tStructure.callEEFdQtyProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putEEFdQtyProperty().set(((Double) newVal).intValue());
            }
            updateField = StrategyOptionField.FD_QTY;
            isEE = true;
        } else if (TStructureColumn.TRADED_CNT_CONTACT == column) {
            if (isCall) {
                tStructure.callTradedCntLimitProperty().set(((Double) newVal).intValue());
            } else {
                tStructure.putTradedCntLimitProperty().set(((Double) newVal).intValue());
            }
            updateField = StrategyOptionField.TRADED_CNT;
            isBase = true;
        } else if (TStructureColumn.BID_MM_ENABLE == column) {
            if (isCall) {
                tStructure.callBidMMEnableProperty().set((boolean) newVal);
                // Turning bid market making on clears this row's RspRfq flag for the same side,
                // matching the header rule.
                if ((boolean) newVal) {
                    tStructure.callRspRfqEnableProperty().set(false);
                }
            } else {
                tStructure.putBidMMEnableProperty().set((boolean) newVal);
                if ((boolean) newVal) {
                    tStructure.putRspRfqEnableProperty().set(false);
                }
            }
            updateField = StrategyOptionField.BID_ENABLE;
            isBase = true;
        } else if (TStructureColumn.ASK_MM_ENABLE == column) {
            if (isCall) {
                tStructure.callAskMMEnableProperty().set((boolean) newVal);
                if ((boolean) newVal) {
                    tStructure.callRspRfqEnableProperty().set(false);
                }
            } else {
                tStructure.putAskMMEnableProperty().set((boolean) newVal);
                if ((boolean) newVal) {
                    tStructure.putRspRfqEnableProperty().set(false);
                }
            }
            updateField = StrategyOptionField.ASK_ENABLE;
            isBase = true;
        } else if (TStructureColumn.EE_BID_ENABLE == column) {
            if (isCall) {
                tStructure.callBidEEEnableProperty().set((boolean) newVal);
            } else {
                tStructure.putBidEEEnableProperty().set((boolean) newVal);
            }
            updateField = StrategyOptionField.BID_ENABLE;
            isEE = true;
        } else if (TStructureColumn.EE_ASK_ENABLE == column) {
            if (isCall) {
                tStructure.callAskEEEnableProperty().set((boolean) newVal);
            } else {
                tStructure.putAskEEEnableProperty().set((boolean) newVal);
            }
            updateField = StrategyOptionField.ASK_ENABLE;
            isEE = true;
        } else if (TStructureColumn.RFQ == column) {
            if (isCall) {
                tStructure.callRfqEnableProperty().set((boolean) newVal);
            } else {
                tStructure.putRfqEnableProperty().set((boolean) newVal);
            }
            updateField = StrategyOptionField.RFQ_ENABLE;
            isRfq = true;
        } else if (TStructureColumn.HUNG_PROTECT == column) {
            if (isCall) {
                // A row with peg enabled keeps hung protect on whatever value the cell sends;
                // otherwise the new value is stored.
                if (!tStructure.callPegEnableProperty().get()) {
                    tStructure.callHungProtectProperty().set((boolean) newVal);
                } else {
                    tStructure.callHungProtectProperty().set(true);
                }
            } else {
                if (!tStructure.putPegEnableProperty().get()) {
                    tStructure.putHungProtectProperty().set((boolean) newVal);
                } else {
                    tStructure.putHungProtectProperty().set(true);
                }
            }
            updateField = StrategyOptionField.HUNG_PROTECT;
            isBase = true;
        } else if (TStructureColumn.CLOSE_POSITION == column)
        {
            if (isCall) {
                tStructure.callClosePositionProperty().set((boolean) newVal);
            } else {
                tStructure.putClosePositionProperty().set((boolean) newVal);
            }
            updateField = StrategyOptionField.CLOSE_POSITION;
            isBase = true;
        }
        // The three flags are exclusive here, since each branch sets exactly one of them, so
        // exactly one save runs for a recognized column.
        if (isBase) {
            saveStrategyOption(tStructure, isCall, updateField);
        }
        if (isEE) {
            saveEEStrategyOption(tStructure, isCall, updateField);
        }
        if (isRfq) {
            saveRfqStrategyOption(tStructure, isCall, updateField);
        }
    }

    /**
     * 绑定enter键处理
     *
     * @param table
     */
    private void createKeybindings(JTable table) {
        // Registering Enter under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT with a new action key
        // replaces JTable's default Enter mapping. Because the action below has an empty body,
        // Enter no longer moves the selection to the next row.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Enter");

        // Add an Action to the Table
        table.getActionMap().put("Enter", new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
            }
        });
    }

    private void setMidColumn() {
        Boolean totPosition = columnVisibleConfig.get(TStructureColumn.TOT_POS);
        if (totPosition == null || !totPosition) {
            int[] indexAry = tStructureJtableModel.getColumnIndex(TStructureColumn.TOT_POS);
            for (int i : indexAry) {
                tgraphTV.getTableHeader().getColumnModel().getColumn(i).setMinWidth(0);
                tgraphTV.getTableHeader().getColumnModel().getColumn(i).setMaxWidth(0);
                tgraphTV.getTableHeader().getColumnModel().getColumn(i).setPreferredWidth(0);
            }
        }
    }
}
