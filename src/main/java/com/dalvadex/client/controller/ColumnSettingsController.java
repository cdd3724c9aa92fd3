/*
 * Edits which columns of a tgraph table are visible, using a check-box tree with column groups at
 * the top and their columns beneath. init builds the tree from the group map and fills a working
 * copy of the caller's visibility map. The check-box listeners write only into that copy. Apply
 * then copies the working copy into the caller's map and passes it to updateColumn. init replaces
 * the root and cell factory that start sets up.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.controller.tgraph.TgraphColumnSet;
import com.dalvadex.client.controller.tgraph.TgraphController;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.model.enums.TStructureColumn;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ColumnSettingsController extends BaseDialogController {

    private static final Logger logger = LoggerFactory.getLogger(TgraphController.class);

    public Button apply;
    public Label message;

    @FXML
    private TreeView<String> tv;

    /**
     * 原始Map
     */
    private Map<TStructureColumn, Boolean> origionVisibleColumnGroups = null;

    /**
     * 新的Map
     */
    private Map<TStructureColumn, Boolean> visibleColumnGroups = new HashMap<>();
    private TgraphColumnSet tgraphController;
    /**
     * Holds both group names and column keys as keys; computeIfAbsent returns the existing item
     * for a key that is already present.
     */
    private Map<String, CheckBoxTreeItem<String>> treeItemMap = new LinkedHashMap<>();

    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void start() {
        tv.setRoot(new CheckBoxTreeItem<>());
        tv.setShowRoot(false);
        tv.setCellFactory(CheckBoxTreeCell.forTreeView());
        // Escape closes the window and also calls the controller's closeWindow, so any cleanup
        // there still runs.
        dialog.getScene().addEventHandler(KeyEvent.KEY_RELEASED, t -> {
            if (t.getCode() == KeyCode.ESCAPE) {
                Stage stage = (Stage) dialog.getScene().getWindow();
                stage.close();
                dialog.getController().closeWindow();
            }
        });
        apply.setOnMouseClicked(e -> {
            // 清空提示框
            message.setText(null);
            // 改变标杆
            origionVisibleColumnGroups.putAll(visibleColumnGroups);
            tgraphController.updateColumn(origionVisibleColumnGroups);
            message.setText(resourceBundle.getString("success"));
        });
    }

    /**
     * 记录最新的标杆
     *
     * @param cloumnGroup
     * @param visibleColumnGroupMap
     * @param tgraphController
     */
    public void init(Map<String, List<TStructureColumn>> cloumnGroup, Map<TStructureColumn, Boolean> visibleColumnGroupMap, final TgraphColumnSet tgraphController) {
        // The title is the selected contract, or empty when nothing is selected.
        if (StringUtils.isNotEmpty(tgraphController.contractCB.getSelectionModel().getSelectedItem())) {
            dialog.setTitle(tgraphController.contractCB.getSelectionModel().getSelectedItem());
        } else {
            dialog.setTitle("");
        }
        this.tgraphController = tgraphController;
        tv.setRoot(new CheckBoxTreeItem<>());
        // Each item value is shown through resourceBundle, so every group name and column key must
        // exist as a bundle key or getString throws.
        tv.setCellFactory((treeView) -> {
            return new CheckBoxTreeCell<String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null) {
                        setText(resourceBundle.getString(item));
                    }
                }
            };
        });
        // Cleared so that a repeated init builds fresh items instead of reusing ones that still
        // carry listeners from the previous tree.
        treeItemMap.clear();
        //原始的列表
        origionVisibleColumnGroups = visibleColumnGroupMap;
        //当前改变的列表
        visibleColumnGroups.clear();
        // Edits go into this copy, so the caller's map stays unchanged until Apply.
        visibleColumnGroups.putAll(visibleColumnGroupMap);

        for (Map.Entry<String, List<TStructureColumn>> entry : cloumnGroup.entrySet()) {
            String groupName = entry.getKey();
            CheckBoxTreeItem<String> columnTreeItem = treeItemMap.computeIfAbsent(groupName, k -> new CheckBoxTreeItem<>(groupName));
            tv.getRoot().getChildren().add(columnTreeItem);
            // Checking or unchecking a group sets every column of that group in the working copy.
            // Since the items are not independent, JavaFX also cascades the state to the child
            // check boxes.
            columnTreeItem.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                for (TStructureColumn structureColumn : cloumnGroup.get(columnTreeItem.getValue())) {
                    visibleColumnGroups.put(structureColumn, (Boolean) newValue);
                }
                message.setText(null);
            });
            List<TStructureColumn> columns = entry.getValue();
            if (!CollectionUtils.isEmpty(columns)) {
                for (TStructureColumn column : columns) {
                    CheckBoxTreeItem<String> childrenColumn = treeItemMap.computeIfAbsent(column.getColumnKey(),
                            k -> new CheckBoxTreeItem<>(column.getColumnKey()));
                    // Each column box records its own state in the working copy, keyed by the
                    // column itself rather than by its key string.
                    childrenColumn.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                        visibleColumnGroups.put(column, (Boolean) newValue);
                        if (!(Boolean) newValue && columnTreeItem.isSelected()) {
                            visibleColumnGroups.put(column, false);
                        }
                    });
                    columnTreeItem.getChildren().add(childrenColumn);
                }
                // Initial states are set only after all listeners and children exist, so each
                // group box ends up checked, unchecked or indeterminate from its children. A
                // column missing from the map counts as hidden. Example: a group whose columns are
                // A visible and B hidden shows as indeterminate.
                for (TStructureColumn column : columns) {
                    treeItemMap.computeIfAbsent(column.getColumnKey(),
                            k -> new CheckBoxTreeItem<>(column.getColumnKey()))
                            .setSelected(visibleColumnGroups.getOrDefault(column, false));
                }
            }
        }
    }
}
