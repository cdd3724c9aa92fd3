/*
 * Adds a custom column chooser to a JavaFX TableView or TreeTableView. It looks through the table
 * skin for the header row's show-hide-columns button and has that button open a ContextMenu built
 * by createContextMenu. The menu holds Select All and Deselect All labels, a separator, and one
 * CheckBox per top-level column. While the menu is showing, each CheckBox is bidirectionally bound
 * to its column's visibleProperty. A column whose userData is Boolean false is left out of the
 * menu and of the bulk actions. The optional listener is called after any change made through the
 * menu.
 */
package com.dalvadex.client.util;

import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.TableViewSkinBase;
import javafx.scene.control.skin.TreeTableViewSkin;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseEvent;

import org.apache.commons.lang3.StringUtils;

public class TableViewUtils {
    /**
     * Shared bundle that supplies the "selectAll" and "deselectAll" label texts, read once when
     * the class loads.
     */
    private static ResourceBundle resourceBundle = FxmlBeanConfiguration.resourceBundle;

    /**
     * Turns on the table's menu button before hooking it, since the button node has to be present
     * in the header row for setCustomContextMenu to find it.
     */
    public static void addCustomTableMenu(TableView table, TableViewMenuChangeListener listener) {
        table.setTableMenuButtonVisible(true);
        setCustomContextMenu(table, listener);
    }

    public static void addCustomTableMenu(TreeTableView table, TableViewMenuChangeListener listener) {
        table.setTableMenuButtonVisible(true);
        setCustomContextMenu(table, listener);
    }

    /**
     * The table must already have a skin, so call this only after the table has been shown. A null
     * skin has no children to search and fails at the cast-and-getChildren step.
     */
    private static void setCustomContextMenu(Control table, TableViewMenuChangeListener listener) {
        Object skin = null;
        if (table instanceof TableView) {
            skin = (TableViewSkin)(((TableView)table).getSkin());
        } else if (table instanceof TreeTableView) {
            skin = (TreeTableViewSkin)(((TreeTableView)table).getSkin());
        }

        ObservableList<Node> children = ((TableViewSkinBase)skin).getChildren();
        for (int i = 0; i < children.size(); i++) {
            Node node = children.get(i);
            // Only TableHeaderRow children are searched; the column button sits among the header
            // row's own children.
            if (node instanceof TableHeaderRow){
                TableHeaderRow tableHeaderRow = (TableHeaderRow) node;
                // Fixes the header's preferred height at its current laid-out height.
                double defaultHeight = tableHeaderRow.getHeight();
                tableHeaderRow.setPrefHeight(defaultHeight);
                for (Node child : ((TableHeaderRow) node).getChildren() ) {
                    if (child.getStyleClass().contains("show-hide-columns-button")) {
                        //显示表格列的菜单
                        ContextMenu columnPopupMenu = createContextMenu(table, listener);
                        // Consumes the press so the event goes no further along its dispatch
                        // chain, and shows the custom menu anchored below the button.
                        child.setOnMousePressed(me -> {
                           columnPopupMenu.show(child, Side.BOTTOM, 0 , 0);
                           me.consume();
                        });
                    }
                }
            }
        }
    }

    /**
     * Gets only the top-level columns. Nested child columns get no entry of their own, and on a
     * column group setVisible applies to the whole group.
     */
    private static ContextMenu createContextMenu(Control table, TableViewMenuChangeListener listener) {
        List<TableColumnBase<?, ?>> columns = null;
        if (table instanceof TableView) {
            columns = ((TableView)table).getColumns();
        } else if (table instanceof TreeTableView) {
            columns = ((TreeTableView)table).getColumns();
        }

        ContextMenu cm = new ContextMenu();
        // 全选
        Label selectAll = new Label(resourceBundle.getString("selectAll"));
        // Copied into an effectively final local so the anonymous handlers below can capture it.
        List<TableColumnBase<?, ?>> finalColumns = columns;
        selectAll.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                for (Object obj : finalColumns) {
                    Object userData = ((TableColumnBase<?, ?>) obj).getUserData();
                    // A Boolean false in userData marks a column as fixed, so the bulk actions
                    // never change it. Any other userData, including null, lets the column be
                    // toggled.
                    if (userData instanceof Boolean && !(Boolean) userData) {
                        continue;
                    }

                    ((TableColumnBase<?, ?>) obj).setVisible(true);
                }

                // The listener is optional; a null listener skips notification.
                if (listener != null) {
                    listener.changed();
                }
            }
        });

        CustomMenuItem cmi = new CustomMenuItem(selectAll);
        // Keeps the menu open after a click so several toggles can be made in one opening.
        cmi.setHideOnClick(false);
        cm.getItems().add(cmi);

        // 全反选
        Label deselectAll = new Label(resourceBundle.getString("deselectAll"));
        deselectAll.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                for (Object obj : finalColumns) {
                    Object userData = ((TableColumnBase<?, ?>) obj).getUserData();
                    if (userData instanceof Boolean && !(Boolean) userData) {
                        continue;
                    }

                    ((TableColumnBase<?, ?>) obj).setVisible(false);
                }
                if (listener != null) {
                    listener.changed();
                }
            }
        });
        cmi = new CustomMenuItem(deselectAll);
        cmi.setHideOnClick(false);
        cm.getItems().add(cmi);

        // 分割线
        cm.getItems().add(new SeparatorMenuItem());

        // Links each CheckBox to its column so the showing listener can bind and unbind the pairs
        // later.
        Map<CheckBox, TableColumnBase> checkBox2Column = new HashMap<>();
        for (Object obj : columns) {
            TableColumnBase<?, ?> tableColumn = (TableColumnBase<?, ?>) obj;
            Object userData = tableColumn.getUserData();
            if (userData instanceof Boolean && !(Boolean) userData) {
                continue;
            }

            String text = tableColumn.getText();

            // When a column has no header text, for example a graphic-only header, a String
            // userData is used as the checkbox label instead.
            if (StringUtils.isEmpty(text) && userData instanceof String) {
                text = (String) userData;
            }

            CheckBox cb = new CheckBox(text);
            // The click handler fires after the press has already toggled the CheckBox. The bound
            // visibleProperty therefore has the new value when the listener runs.
            cb.setOnMouseClicked(event -> {
                if (listener != null) {
                    listener.changed();
                }
            });
            checkBox2Column.put(cb, tableColumn);

            cmi = new CustomMenuItem(cb);
            cmi.setHideOnClick(false);
            cm.getItems().add(cmi);
        }
        // 使checkBox的选择状态与表格列的显示隐藏状态同步
        cm.showingProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                for (Map.Entry<CheckBox, TableColumnBase> entry : checkBox2Column.entrySet()) {
                    CheckBox cb = entry.getKey();
                    TableColumnBase<?, ?> tableColumn = entry.getValue();
                    // On binding, the CheckBox's selected state is set to the column's current
                    // visibility. This makes the menu reflect changes made elsewhere since it was
                    // last open.
                    cb.selectedProperty().bindBidirectional(tableColumn.visibleProperty());
                }
            } else {
                for (Map.Entry<CheckBox, TableColumnBase> entry : checkBox2Column.entrySet()) {
                    CheckBox cb = entry.getKey();
                    TableColumnBase<?, ?> tableColumn = entry.getValue();
                    // Unbinding on hide leaves both properties at their current values and stops
                    // further syncing.
                    cb.selectedProperty().unbindBidirectional(tableColumn.visibleProperty());
                }
            }

        });
        return cm;
    }
}
