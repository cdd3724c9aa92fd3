/*
 * Keeps named column-order templates for a tgraph view and shows them in a flat tree. The
 * templates live in the shared PersonalityConfig.TGRAPH_COLUMN_TEMPLATES list, which both save and
 * delete change before persist serializes every template to JSON and hands the list to
 * tgraphTempReadWriter. init must supply the current column configuration and the controller
 * before open or save is used: save copies that configuration, and open passes a copy of the
 * stored one to openColumnTemplate. columnCopy keeps templates and the live configuration from
 * sharing arrays.
 */
package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.tgraph.TgraphColumnSet;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.TgraphColumnTemplate;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.common.messages.PutOrCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnTemplateController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ColumnTemplateController.class);

    @FXML
    public TreeView<TgraphColumnTemplate> templateTV;
    @FXML
    public Label message;
    public TextField templateName;
    public Button open;
    public Button save;
    public Button delete;
    /**
     * The hidden root; its children follow the order of TGRAPH_COLUMN_TEMPLATES, as loaded by
     * loadData and appended to by saveTemplate.
     */
    private TreeItem<TgraphColumnTemplate> templateRoot = new TreeItem<>();
    /**
     * For each column and each PutOrCall side, a pair of ints; columnCopy copies only the first
     * two elements.
     */
    private Map<TStructureColumn, Map<PutOrCall, int[]>> columnOrderConfig;
    private TgraphColumnSet controller;

    @Override
    public void start() {
        super.start();
        initButton();
        initTreeView();
    }

    /**
     * 设置列配置及控制器
     *
     * @param columnOrderConfig
     * @param controller
     */
    public void init(Map<TStructureColumn, Map<PutOrCall, int[]>> columnOrderConfig, TgraphColumnSet controller) {
        this.columnOrderConfig = columnOrderConfig;
        this.controller = controller;
    }

    /**
     * 初始化按钮
     */
    private void initButton() {
        open.setOnMouseClicked(e -> {
            openTemplate();
        });
        save.setOnMouseClicked(e -> {
            String name = templateName.getText().trim();
            // Save and delete act only after the confirmation returns YES; the name in the prompt
            // is the trimmed text-field value.
            Optional<ButtonType> result = showSystemAlert1(resourceBundle.getString("prompt"), resourceBundle.getString("saveTemplate") + " \"" + name + "\"?", dialog);
            result.ifPresent(buttonType -> {
                if (buttonType.getButtonData() == ButtonBar.ButtonData.YES) {
                    saveTemplate();
                }
            });
        });
        delete.setOnMouseClicked(e -> {
            String name = templateName.getText().trim();
            Optional<ButtonType> result = showSystemAlert1(resourceBundle.getString("prompt"), resourceBundle.getString("deleteTemplate") + " \"" + name + "\"?", dialog);
            result.ifPresent(buttonType -> {
                if (buttonType.getButtonData() == ButtonBar.ButtonData.YES) {
                    deleteTemplate();
                }
            });
        });
    }

    /**
     * 持久化数据
     */
    private void persist() {
        List<String> datas = new ArrayList<>();
        // A template that fails to serialize is logged and left out of the written list, while the
        // others are still written.
        for (TgraphColumnTemplate template : PersonalityConfig.TGRAPH_COLUMN_TEMPLATES) {
            try {
                datas.add(mapper.writeValueAsString(template));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                LOGGER.error("error:", e);
            }
        }
        // The full list is passed on every change, not just the template that changed.
        PersonalityConfig.tgraphTempReadWriter.putData(datas);
    }

    /**
     * 删除模板操作
     */
    private void deleteTemplate() {
        message.setText(null);
        TreeItem<TgraphColumnTemplate> selected = templateTV.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getValue() != null) {
            // The template is removed from the shared list and persisted before its tree item
            // goes.
            PersonalityConfig.TGRAPH_COLUMN_TEMPLATES.remove(selected.getValue());
            persist();
            templateRoot.getChildren().remove(selected);
            templateName.clear();
            templateTV.getSelectionModel().clearSelection();
            // Set after clearSelection, because the selection listener clears the message when the
            // selection changes.
            message.setText(resourceBundle.getString("success"));
        } else {
            message.setText(resourceBundle.getString("noItemSelected"));
        }
    }

    /**
     * 保存模板
     */
    private void saveTemplate() {
        message.setText(null);
        String name = templateName.getText().trim();
        // The name is trimmed first, so a blank or whitespace-only name is rejected and nothing is
        // saved.
        if (StringUtils.isEmpty(name)) {
            message.setText(resourceBundle.getString("nameIsEmpty"));
        } else {
            boolean isNew = true;
            TreeItem<TgraphColumnTemplate> target = null;
            // Templates match by exact, case-sensitive name. Saving "Default" when "Default"
            // exists replaces its configuration in place. That object is also in the shared list,
            // so persist writes the change without adding a second template.
            for (TreeItem<TgraphColumnTemplate> item : templateRoot.getChildren()) {
                if (item.getValue().getName().equals(name)) {// update
                    // A fresh copy, so later edits to columnOrderConfig do not change the saved
                    // template.
                    item.getValue().setColumnOrderConfig(columnCopy(columnOrderConfig, new HashMap<>()));
                    target = item;
                    isNew = false;
                    break;
                }
            }
            if (isNew) {// add
                TgraphColumnTemplate template = new TgraphColumnTemplate();
                template.setName(name);
                template.setColumnOrderConfig(columnCopy(columnOrderConfig, new HashMap<>()));
                PersonalityConfig.TGRAPH_COLUMN_TEMPLATES.add(template);
                target = new TreeItem<>(template);
                templateRoot.getChildren().add(target);
            }
            persist();
            // Selecting the item fires the listener, which fills in the same name and clears the
            // message; the success text is set afterwards so that it stays.
            templateTV.getSelectionModel().select(target);
            message.setText(resourceBundle.getString("success"));
        }
    }

    /**
     * 打开模板
     */
    private void openTemplate() {
        message.setText(null);
        TreeItem<TgraphColumnTemplate> selected = templateTV.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getValue() != null) {
            // The field now holds the copy given to the controller, so a later save stores this
            // map rather than the one passed to init.
            columnOrderConfig = columnCopy(selected.getValue().getColumnOrderConfig(), new HashMap<>());
            controller.openColumnTemplate(columnOrderConfig);
        } else {
            message.setText(resourceBundle.getString("noItemSelected"));
        }
    }

    /**
     * 初始化treeView
     */
    private void initTreeView() {
        loadData();
        templateRoot.setExpanded(true);
        templateTV.setRoot(templateRoot);
        templateTV.setShowRoot(false);
        templateTV.setCellFactory(new Callback<TreeView<TgraphColumnTemplate>, TreeCell<TgraphColumnTemplate>>() {
            @Override
            public TreeCell<TgraphColumnTemplate> call(TreeView<TgraphColumnTemplate> parentTreeView) {
                return new TreeCell<TgraphColumnTemplate>() {
                    @Override
                    protected void updateItem(TgraphColumnTemplate item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            setText(item.getName());
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
            }
        });
        // Mirrors the selected template's name into the name field, or clears the field when the
        // selection is cleared.
        templateTV.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            message.setText(null);
            if (newValue != null) {
                templateName.setText(((TreeItem<TgraphColumnTemplate>) newValue).getValue().getName());
            }else{
                templateName.clear();
            }
        });
    }

    /**
     * 加载本地树结构数据
     */
    private void loadData() {
        // Rebuilds the children from the shared list, dropping any earlier items.
        templateRoot.getChildren().clear();
        for (TgraphColumnTemplate tct : PersonalityConfig.TGRAPH_COLUMN_TEMPLATES) {
            templateRoot.getChildren().add(new TreeItem<>(tct));
        }
    }

    /**
     * 模板拷贝
     *
     * @param source
     * @param target
     * @return
     */
    private static Map<TStructureColumn, Map<PutOrCall, int[]>> columnCopy(Map<TStructureColumn, Map<PutOrCall, int[]>> source, Map<TStructureColumn, Map<PutOrCall, int[]>> target) {
        // The target is cleared first and each int pair is copied into a new array. Example: {COL
        // -> {CALL -> [3,1,9]}} becomes {COL -> {CALL -> [3,1]}}. An array with fewer than two
        // elements throws, and a column with an empty inner map gets no entry at all.
        target.clear();
        for (Map.Entry<TStructureColumn, Map<PutOrCall, int[]>> entry : source.entrySet()) {
            TStructureColumn tStructureColumn = entry.getKey();
            Map<PutOrCall, int[]> data = entry.getValue();
            for (Map.Entry<PutOrCall, int[]> entry2 : data.entrySet()) {
                PutOrCall putOrCall = entry2.getKey();
                int[] arr = entry2.getValue();
                target.computeIfAbsent(tStructureColumn, k -> new HashMap<>()).put(putOrCall, new int[]{arr[0], arr[1]});
            }
        }
        return target;
    }

}
