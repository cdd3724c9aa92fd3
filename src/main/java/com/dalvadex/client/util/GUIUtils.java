/*
 * Fits table columns to their content from a row context menu or on direct call, and shrinks them
 * to their minimum width. The static block finds the column header's protected
 * resizeColumnToFitContent by reflection once; the fit methods find each visible top-level
 * column's header node in the rendered table and call it on that. Because headers are found by the
 * ".column-header" style class among the table's nodes, fitting only has an effect once the table
 * has been skinned and shown.
 */
package com.dalvadex.client.util;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;

import java.lang.reflect.Method;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.TableColumnHeader;

public class GUIUtils {

    private static Method columnToFitMethod, columnToFitTreeMethod;

    static {


        try {
            // The column header's fit method is protected, so it is looked up once here and made
            // accessible.
            columnToFitMethod =
                    TableColumnHeader.class.getDeclaredMethod("resizeColumnToFitContent", int.class);

            columnToFitMethod.setAccessible(true);


            columnToFitTreeMethod =
                    TableColumnHeader.class.getDeclaredMethod("resizeColumnToFitContent", int.class);

            columnToFitTreeMethod.setAccessible(true);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }


    public static void setAutoFitMenu(TableView<?> tableView) {
        // Replaces any row factory the table already had.
        tableView.setRowFactory(table -> {

            TableRow row = new TableRow();

            ContextMenu contextMenu = new ContextMenu();

            MenuItem autoFitColumnSizeMenuItem = new MenuItem(FxmlBeanConfiguration.resourceBundle.getString("autoFitColumnSize"));

            // The fit is handed to FXUtil.runLaterOnApplicationThread instead of being done inside
            // the menu handler.
            autoFitColumnSizeMenuItem.setOnAction(event -> FXUtil.runLaterOnApplicationThread(() -> autoFitTable(tableView)));


            contextMenu.getItems().addAll(autoFitColumnSizeMenuItem);

            // Empty filler rows get a null menu, so right-clicking below the data shows nothing.
            row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(contextMenu));

            return row;
        });

    }


    public static void autoFitTable(TableView tableView) {

        for (Object column : tableView.getColumns()) {

            // Hidden columns are skipped; only top-level columns are visited, not nested ones.
            if(!((TableColumn)column).isVisible()){
                continue;
            }
            try {
                // -1 is the row limit, meaning every row is measured; any failure from the
                // reflective call, such as a column with no header node yet, is swallowed and the
                // loop moves on.
                columnToFitMethod.invoke(columnHeader(tableView, column), -1);
            } catch (Exception ignored) {

            }
        }
    }


    public static void autoFitTreeTable(TreeTableView tableView) {

        for (Object column : tableView.getColumns()) {

            if(!((TreeTableColumn)column).isVisible()){
                continue;
            }
            try {
                columnToFitTreeMethod.invoke(columnHeader(tableView, column), -1);
            } catch (Exception ignored) {

            }
        }
    }

    public static void autoFitTableToMinWidth(TableView<?> tableView) {
        for(TableColumn<?,?> column: tableView.getColumns()){
            // Sets each top-level column to its minimum width, hidden columns included.
            column.setPrefWidth(column.getMinWidth());
        }
    }

    public static void autoFitTableToMinWidth(TreeTableView<?> tableView) {

        for(TreeTableColumn<?,?> column: tableView.getColumns()){
            column.setPrefWidth(column.getMinWidth());
        }
    }

    /**
     * The header node that shows this column of the table, or null before the table has a skin.
     */
    private static TableColumnHeader columnHeader(Control table, Object column) {
        // Matches by column identity among all header nodes in the table's scene graph.
        for (Node node : table.lookupAll(".column-header")) {
            if (node instanceof TableColumnHeader && ((TableColumnHeader) node).getTableColumn() == column) {
                return (TableColumnHeader) node;
            }
        }
        return null;
    }
}
