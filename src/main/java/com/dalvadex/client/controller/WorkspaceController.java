/*
 * Lets the user save, open and delete named workspaces, each a list of window preferences. They
 * are kept in the shared PersonalityConfig.WORKSPACES list and shown as children of a hidden tree
 * root. Save and delete first ask for confirmation through a yes/no alert, then change the shared
 * list and the tree children together and write the whole list out through persist. Opening closes
 * every other window except the main screen and this one, then queues each saved window to be
 * shown. Selecting a tree item copies its name into the name field, which save and the prompts
 * read.
 */
package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.WindowPreference;
import com.dalvadex.client.core.WindowWorkspace;
import com.dalvadex.client.util.FXUtil;

import java.util.ArrayList;
import java.util.List;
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

/**
 * 工作空间
 */
public class WorkspaceController extends BaseDialogController {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceController.class);

    @FXML
    public TreeView<WindowWorkspace> workspaceTV;
    @FXML
    public Label message;
    public TextField workspaceName;
    public Button open;
    public Button save;
    public Button delete;

    /**
     * Its children mirror PersonalityConfig.WORKSPACES. Each child's value is the same object as
     * the list entry, so changing one is seen through the other.
     */
    private TreeItem<WindowWorkspace> workspaceRoot = new TreeItem<>();

    @Override
    public void start() {
        // super.start() runs before the buttons and tree are wired.
        super.start();
        initButton();
        initTreeView();
    }

    private void initButton() {
        open.setOnMouseClicked(event -> {
            openWorkspace();
        });
        save.setOnMouseClicked(event -> {
            // The trimmed name is used only in the prompt text; saveWorkspace reads and trims the
            // field again itself.
            String name = workspaceName.getText().trim();
            //创建确定和取消按钮
            Optional<ButtonType> result = showSystemAlert1(resourceBundle.getString("prompt"),
                    resourceBundle.getString("saveWorkerspace") + " \"" + name + "\"?", dialog);
            // The action runs only when the alert returns a button whose data is YES; any other
            // answer, or no answer, leaves everything unchanged.
            result.ifPresent(buttonType -> {
                if (buttonType.getButtonData() == ButtonBar.ButtonData.YES) {
                    saveWorkspace();
                }
            });
        });
        delete.setOnMouseClicked(event -> {
            String name = workspaceName.getText().trim();
            Optional<ButtonType>  result = showSystemAlert1(resourceBundle.getString("prompt"),
                    resourceBundle.getString("deleteWorkerspace") + " \"" + name + "\"?", dialog);
            result.ifPresent(buttonType -> {
                if(buttonType.getButtonData() == ButtonBar.ButtonData.YES) {
                    deleteWorkspace();
                }
            });
        });
    }

    /**
     * Serializes each workspace with the inherited mapper and hands the full current list to the
     * config writer. A workspace that fails to serialize is logged and left out, while the rest
     * are still passed on.
     */
    private void persist() {
        //持久化到文件中
        List<String> datas = new ArrayList<>();
        for (WindowWorkspace windowWorkspace : PersonalityConfig.WORKSPACES) {
            try {
                datas.add(mapper.writeValueAsString(windowWorkspace));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                LOGGER.error("error:", e);
            }
        }
        PersonalityConfig.workspaceReadWriter.putData(datas);
    }

    private void deleteWorkspace() {
        message.setText(null);
        TreeItem<WindowWorkspace> selected = workspaceTV.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getValue() != null) {
            //从全局配置中删除选中的Workspace
            PersonalityConfig.WORKSPACES.remove(selected.getValue());
            persist();
            workspaceRoot.getChildren().remove(selected);
            workspaceName.clear();
            //将选中给清除，避免selected.getValue()存在，但是不在WORKSPACES中从而导致各种异常
            workspaceTV.getSelectionModel().clearSelection();
            message.setText(resourceBundle.getString("success"));
        } else {
            message.setText(resourceBundle.getString("noItemSelected"));
        }
    }

    private void saveWorkspace() {
        message.setText(null);
        //同名的工作空间直接覆盖
        String name = workspaceName.getText().trim();
        if (StringUtils.isEmpty(name)) {
            message.setText(resourceBundle.getString("nameIsEmpty"));
        } else {
            List<WindowPreference> windowPreferenceList = getCurrentPreferences();
            boolean isNew = true;
            TreeItem<WindowWorkspace> target = null;
            // Matching is by exact, case-sensitive name. On a match the shared workspace object
            // gets the current window layout, so its WORKSPACES entry changes too; for example,
            // saving "Trading" when "Trading" exists replaces its preferences and adds no new
            // entry.
            for (TreeItem<WindowWorkspace> item : workspaceRoot.getChildren()) {
                if (item.getValue().getName().equals(name)) {
                    item.getValue().setPreferences(windowPreferenceList);
                    target = item;
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                WindowWorkspace windowWorkspace = new WindowWorkspace();
                windowWorkspace.setName(name);
                windowWorkspace.setPreferences(windowPreferenceList);
                PersonalityConfig.WORKSPACES.add(windowWorkspace);
                target = new TreeItem<>(windowWorkspace);
                workspaceRoot.getChildren().add(target);
            }
            // Runs on both the overwrite and the new paths, so the stored data matches memory
            // after every successful save.
            persist();
            // Selecting fires the selection listener, which rewrites the name field and clears the
            // message. The success text is set afterwards so it is not wiped.
            workspaceTV.getSelectionModel().select(target);
            message.setText(resourceBundle.getString("success"));
        }

    }

    private void openWorkspace() {
        message.setText(null);
        TreeItem<WindowWorkspace> selected = workspaceTV.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getValue() != null) {
            //关掉除了MainScreenController和当前窗口之外的所有窗口
            for (FXMLDialog fxmlDialog : PersonalityConfig.openFxmlDialogs) {
                // The controller checks keep the main screen and this workspace dialog open.
                if (!(fxmlDialog.getController() instanceof MainScreenController) &&
                        fxmlDialog.getController() != this) {
                    //先执行closeWindow，再关闭窗口
                    fxmlDialog.getController().closeWindow();
                    fxmlDialog.close();
                }
            }
            //打开选中工作空间中的各个窗口
            for (WindowPreference windowPreference : selected.getValue().getPreferences()) {
                // Each window is queued through the FX-thread helper rather than shown inline, so
                // the windows open after the close loop has finished.
                FXUtil.runLaterOnApplicationThread(() -> {
                    showWindow(windowPreference);
                });
            }
        } else {
            message.setText(resourceBundle.getString("noItemSelected"));
        }
    }

    private void initTreeView() {
        //初始化工作空间
        for (WindowWorkspace ww : PersonalityConfig.WORKSPACES) {
            // The tree is filled once from the shared list when start runs.
            workspaceRoot.getChildren().add(new TreeItem<>(ww));
        }
        workspaceRoot.setExpanded(true);
        workspaceTV.setRoot(workspaceRoot);
        //隐藏root
        workspaceTV.setShowRoot(false);
        /*
         * 树节点显示工作空间名称
         */
        workspaceTV.setCellFactory(new Callback<TreeView<WindowWorkspace>, TreeCell<WindowWorkspace>>() {
            @Override
            public TreeCell<WindowWorkspace> call(TreeView<WindowWorkspace> treeView) {
                return new TreeCell<WindowWorkspace>() {
                    @Override
                    protected void updateItem(WindowWorkspace item, boolean empty) {
                        super.updateItem(item, empty);
                        // A null item is treated like an empty cell, so it shows no text.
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
        workspaceTV.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<WindowWorkspace>>) (observable, oldValue, newValue) -> {
            // Any selection change clears the status message, including the change caused by
            // clearSelection after a delete.
            message.setText(null);
            if (newValue != null) {
                workspaceName.setText(newValue.getValue().getName());
            } else {
                workspaceName.clear();
            }
        });
    }
}
