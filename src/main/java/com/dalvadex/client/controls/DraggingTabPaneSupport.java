package com.dalvadex.client.controls;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;

/**
 * Lets the user reorder the tabs of a tab pane by dragging a tab header onto another one. Fixed
 * tabs are neither moved nor used as drop targets, so they keep their places. The move is a
 * permutation of the tab list: no tab is removed, and the selection stays where it is.
 */
public class DraggingTabPaneSupport {

    private Tab draggingTab;

    public void addSupport(TabPane tabPane, Set<Tab> fixedTabs) {
        tabPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> draggingTab = tabAt(tabPane, e));
        tabPane.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            Tab source = draggingTab;
            draggingTab = null;
            Tab target = tabAt(tabPane, e);
            if (source == null || target == null || source == target
                    || fixedTabs.contains(source) || fixedTabs.contains(target)) {
                return;
            }
            ObservableList<Tab> tabs = tabPane.getTabs();
            // Dropped on a tab to its right, the dragged tab goes after it; to its left, before it.
            boolean toRight = tabs.indexOf(source) < tabs.indexOf(target);
            List<Tab> order = new ArrayList<>(tabs);
            order.remove(source);
            order.add(order.indexOf(target) + (toRight ? 1 : 0), source);
            FXCollections.sort(tabs, Comparator.comparingInt(order::indexOf));
        });
    }

    /**
     * The tab of this pane whose header lies under the mouse, or null.
     */
    private Tab tabAt(TabPane tabPane, MouseEvent e) {
        for (Node header : tabPane.lookupAll(".tab")) {
            Object tab = header.getProperties().get(Tab.class);
            if (tab instanceof Tab && tabPane.getTabs().contains(tab)
                    && header.localToScene(header.getBoundsInLocal()).contains(e.getSceneX(), e.getSceneY())) {
                return (Tab) tab;
            }
        }
        return null;
    }
}
