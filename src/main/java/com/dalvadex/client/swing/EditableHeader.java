/*
 * Turns a table header into one whose column cells can host an editor component. The constructor
 * swaps every column for an EditableHeaderTableColumn copy and installs a mouse listener; a click
 * runs editColumnAt, which adds the editor over that cell and registers the header as its
 * CellEditorListener, and removeEditor undoes both when editing stops or is cancelled. columnMoved
 * and columnMarginChanged only record a drag or resize and cancel any open editor; the mouse
 * release then reports the finished gesture to the listeners and clears the record.
 */
package com.dalvadex.client.swing;

import com.dalvadex.client.util.JHeadColumnListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * Table header whose columns can carry an editor of their own, such as a check box or spinner that
 * sets a value for every row. A click on an editable column header opens its editor in place of the
 * header cell; the editor closes itself when it stops editing. Column listeners hear when the user
 * has finished dragging a column to a new place or resizing one.
 */
public class EditableHeader extends JTableHeader implements CellEditorListener {

    private final List<JHeadColumnListener> columnListeners = new ArrayList<>();

    /**
     * The editor now open, or null; at most one header editor is open at a time.
     */
    private TableCellEditor cellEditor;

    private Component editorComponent;

    /**
     * View index where the current drag began, or -1 when no drag is in progress; dragTo holds the
     * latest index reached.
     */
    private int dragFrom = -1;

    private int dragTo = -1;

    /**
     * Set while the user resizes a column and cleared when the mouse is released.
     */
    private boolean resized;

    /**
     * Replaces the model's columns with EditableHeaderTableColumns, keeping their settings.
     */
    public EditableHeader(TableColumnModel columnModel) {
        super(columnModel);
        // The columns are copied out first, then all removed, then re-added in the same order, so
        // the new columns keep their positions.
        List<TableColumn> columns = Collections.list(columnModel.getColumns());
        for (TableColumn column : columns) {
            columnModel.removeColumn(column);
        }
        for (TableColumn column : columns) {
            EditableHeaderTableColumn editableColumn = new EditableHeaderTableColumn(column.getModelIndex());
            editableColumn.setHeaderValue(column.getHeaderValue());
            editableColumn.setHeaderRenderer(column.getHeaderRenderer());
            editableColumn.setCellRenderer(column.getCellRenderer());
            editableColumn.setCellEditor(column.getCellEditor());
            editableColumn.setMinWidth(column.getMinWidth());
            editableColumn.setMaxWidth(column.getMaxWidth());
            editableColumn.setPreferredWidth(column.getPreferredWidth());
            editableColumn.setWidth(column.getWidth());
            editableColumn.setResizable(column.getResizable());
            columnModel.addColumn(editableColumn);
        }
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                editColumnAt(columnAtPoint(e.getPoint()), e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Reports a drag once, at release, from its first start to its final place; e.g.
                // dragging view column 1 past two others gives moves 1 to 2 and 2 to 3, so
                // listeners get dragEnd(1, 3).
                if (dragFrom >= 0) {
                    int from = dragFrom;
                    int to = dragTo;
                    dragFrom = -1;
                    dragTo = -1;
                    for (JHeadColumnListener listener : columnListeners) {
                        listener.dragEnd(from, to);
                    }
                }
                if (resized) {
                    resized = false;
                    for (JHeadColumnListener listener : columnListeners) {
                        listener.marginChanged();
                    }
                }
            }
        });
    }

    public void addColumnListener(JHeadColumnListener listener) {
        columnListeners.add(listener);
    }

    /**
     * Opens the header editor of the column at this view index, if it has one. The click goes on to
     * the editor's button, or puts the caret in its text field.
     */
    private void editColumnAt(int index, MouseEvent e) {
        // A click outside any column gives -1. An open editor must first stop; if stopCellEditing
        // refuses, the click is dropped and the old editor stays.
        if (index < 0 || (cellEditor != null && !cellEditor.stopCellEditing())) {
            return;
        }
        TableColumn column = getColumnModel().getColumn(index);
        if (!(column instanceof EditableHeaderTableColumn)) {
            return;
        }
        EditableHeaderTableColumn editableColumn = (EditableHeaderTableColumn) column;
        TableCellEditor editor = editableColumn.getHeaderEditor();
        if (!editableColumn.isHeaderEditable() || editor == null || !editor.isCellEditable(e)) {
            return;
        }
        // Row -1 marks the header; the editor starts from the column's header value.
        editorComponent = editor.getTableCellEditorComponent(getTable(), column.getHeaderValue(), false, -1, index);
        cellEditor = editor;
        editor.addCellEditorListener(this);
        // The bounds are taken once, at opening, which is why moves and resizes cancel the editor
        // rather than leave it over the wrong cell.
        editorComponent.setBounds(getHeaderRect(index));
        add(editorComponent);
        editorComponent.validate();
        repaint();

        // Click coordinates are in header space, so they are shifted by the editor's origin to
        // find what lies under the pointer.
        Component clicked = SwingUtilities.getDeepestComponentAt(editorComponent,
                e.getX() - editorComponent.getX(), e.getY() - editorComponent.getY());
        Component target = clicked instanceof AbstractButton || clicked instanceof JTextComponent
                ? clicked : firstInput(editorComponent);
        if (target != null) {
            target.requestFocusInWindow();
            // Only a button the click actually landed on is pressed, so one click both opens a
            // check box editor and toggles it; a button found by firstInput just gets focus.
            if (target == clicked && clicked instanceof AbstractButton) {
                ((AbstractButton) clicked).doClick();
            }
        }
    }

    /**
     * Depth-first search that checks the component before its children, in child order, and
     * returns the first button or text component, or null.
     */
    private static Component firstInput(Component component) {
        if (component instanceof AbstractButton || component instanceof JTextComponent) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component input = firstInput(child);
                if (input != null) {
                    return input;
                }
            }
        }
        return null;
    }

    private void removeEditor() {
        if (cellEditor != null) {
            // Unregistering first keeps a later stop or cancel on this editor from reaching this
            // header again.
            cellEditor.removeCellEditorListener(this);
            cellEditor = null;
        }
        if (editorComponent != null) {
            remove(editorComponent);
            editorComponent = null;
        }
        repaint();
    }

    @Override
    public void editingStopped(ChangeEvent e) {
        removeEditor();
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        removeEditor();
    }

    /**
     * Remembers where a dragged column started and where it is now; moves to the same place do not
     * count.
     */
    @Override
    public void columnMoved(TableColumnModelEvent e) {
        super.columnMoved(e);
        if (e.getFromIndex() != e.getToIndex()) {
            if (cellEditor != null) {
                cellEditor.cancelCellEditing();
            }
            if (dragFrom < 0) {
                dragFrom = e.getFromIndex();
            }
            dragTo = e.getToIndex();
        }
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
        super.columnMarginChanged(e);
        // getResizingColumn is null unless a column is being resized from the header, so width
        // changes made in code do not set resized.
        if (getResizingColumn() != null) {
            if (cellEditor != null) {
                cellEditor.cancelCellEditing();
            }
            resized = true;
        }
    }

    /**
     * A table column whose header may hold an editor.
     */
    public static class EditableHeaderTableColumn extends TableColumn {

        /**
         * An editor opens only when this flag is true and headerEditor is set; the flag starts
         * false.
         */
        private boolean headerEditable;

        private TableCellEditor headerEditor;

        public EditableHeaderTableColumn(int modelIndex) {
            super(modelIndex);
        }

        public boolean isHeaderEditable() {
            return headerEditable;
        }

        public void setHeaderEditable(boolean headerEditable) {
            this.headerEditable = headerEditable;
        }

        public TableCellEditor getHeaderEditor() {
            return headerEditor;
        }

        public void setHeaderEditor(TableCellEditor headerEditor) {
            this.headerEditor = headerEditor;
        }
    }
}
