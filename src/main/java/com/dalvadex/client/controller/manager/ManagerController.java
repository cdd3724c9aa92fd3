/*
 * Hosts several instances of one kind of dialog as tabs in a single window. A fixed "+" tab
 * creates a new instance. When isTabSelection() is true, a fixed Selection tab opens a picker
 * instead of staying selected. start() builds the first tab, the fixed tabs and the listeners;
 * open() then fills that first tab and appends more from a JSON list, and getParam() writes the
 * list back in tab order. Content tabs are recognised by carrying their controller as user data,
 * which getParam() and closeWindow() depend on.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dalvadex.client.controller.HedgeController;
import com.dalvadex.client.controller.VolatilityController;
import com.dalvadex.client.controller.tgraph.TgraphBaseController;
import com.dalvadex.client.controls.DraggingTabPaneSupport;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.model.window.WindowParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * T is the controller type of each tab's dialog, and Y is the per-tab parameter type kept in the
 * saved JSON list.
 */
public abstract class ManagerController<T extends BaseDialogController, Y extends WindowParam> extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PositionManagerController.class);
    @FXML
    public TabPane tabPane;
    /**
     * True between a Ctrl press and its release, or until the window loses focus. While it is
     * true, N and B switch tabs.
     */
    protected boolean controlPressing;
    private static final String ADD_TEXT = "+";

    /**
     * Fixed tab placed after all content tabs; selecting it creates a new content tab.
     */
    private final Tab ADD_TAB = new Tab(ADD_TEXT);

    /**
     * Stays null unless isTabSelection() returned true when start() ran.
     */
    private Tab SELECTION_TAB;

    /**
     * Subclasses return true to get the Selection tab. The extra fixed tab shifts every tab-count
     * calculation below by one.
     */
    public boolean isTabSelection(){
        return false;
    }


    public void openSelection(){}

    /**
     * Controller of the first tab, set in start(); open() fills it, so start() must run before
     * open().
     */
    protected T controller = null;

    @Override
    public void start() {
        super.start();

        FXMLDialog dialogTab = tabDialog();
        Tab tab = new Tab(tabTitle());

        tab.setContent(dialogTab.getRoot());
        if(this.isTabSelection()) {
            SELECTION_TAB = new Tab(resourceBundle.getString("Selection"));
        }

        DraggingTabPaneSupport support = new DraggingTabPaneSupport();
        support.addSupport(tabPane, new HashSet<Tab>(){{
            this.add(ADD_TAB);
            this.add(SELECTION_TAB);
        }});

        tabPane.getTabs().add(tab);

        // Registered before the fixed tabs are added, so adding them fires it too. With [first,
        // +], or [first, +, Selection], the count equals the threshold and the first tab becomes
        // unclosable, which keeps one content tab open. Once a second content tab exists, every
        // content tab is made closable again.
        tabPane.getTabs().addListener((ListChangeListener) (c) -> {
            if (c.next()) {
                int firstClosableCheck = this.isTabSelection() ? 3 : 2;
                if (tabPane.getTabs().size() <= firstClosableCheck) {

                    tabPane.getTabs().get(0).setClosable(false);
                } else {
                    for (Tab tabPaneTab : tabPane.getTabs()) {
                        if (tabPaneTab != ADD_TAB && tabPaneTab != SELECTION_TAB) {
                            tabPaneTab.setClosable(true);
                        }
                    }

                }
            }
        });

        // Unchecked cast: the dialog returned by tabDialog() must have a controller of type T.
        controller = (T) dialogTab.getController();

        controller.setTab(tab);
        controller.setParentDialog(dialog);

        // The user data marks this as a content tab for getParam() and closeWindow().
        tab.setUserData(controller);

        addCloseTabAction(tab, controller);

        ADD_TAB.setClosable(false);
        tabPane.getTabs().add(ADD_TAB);
        if(this.isTabSelection()) {
            SELECTION_TAB.setClosable(false);
            tabPane.getTabs().add(SELECTION_TAB);
        }


        // Selecting "+" calls newTab(), which inserts and selects the new tab, so the selection
        // never rests on "+". Selecting Selection puts the selection back on the previous tab
        // before opening the picker.
        tabPane.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (observable, oldValue, newValue) -> {

            if (newValue == ADD_TAB) {
                newTab();
            }else if(this.isTabSelection() &&  newValue == SELECTION_TAB){
                tabPane.getSelectionModel().select(oldValue);
                this.openSelection();
            }
        });


        dialog.getScene().setOnKeyPressed(e -> {
            // Index of the last content tab, the wrap target for both directions. For example, [A,
            // B, +, Selection] gives 4 - 3 = 1.
            final int lastIndex = this.isTabSelection() ? tabPane.getTabs().size() - 3 : tabPane.getTabs().size() - 2;;
            if (e.getCode() == KeyCode.CONTROL) { //触发键
                controlPressing = true;
            } else if (e.getCode() == KeyCode.N && controlPressing) { //下一个键
                if (tabPane.getSelectionModel().getSelectedIndex() == lastIndex) {
                    //最后一个了的话，跳到第一个
                    tabPane.getSelectionModel().select(0);
                } else {
                    tabPane.getSelectionModel().selectNext();
                }
            } else if (e.getCode() == KeyCode.B && controlPressing) {//上一个键
                if (tabPane.getSelectionModel().getSelectedIndex() == 0) {
                    //第一个的话，跳到最后一个
                    tabPane.getSelectionModel().select(lastIndex);
                } else {
                    tabPane.getSelectionModel().selectPrevious();
                }
            } else {
                // Any other key, including N or B without Ctrl, goes to the subclass hook.
                this.additionShortcutKeys(e);
            }

        });
        dialog.getScene().setOnKeyReleased(e -> {
            if (e.getCode() == KeyCode.CONTROL) { //触发键
                controlPressing = false;
            }
        });
        //失去焦点时，主动控制触发键不被生效
        dialog.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue) {
                controlPressing = false;
            }
        });

    }

    /**
     * False only for the two fixed tabs.
     */
    protected boolean isActiveTab(Tab tab) {
        return tab != ADD_TAB && tab != SELECTION_TAB;
    }


    /**
     * Position just before "+". For example, [A, +] gives 1 and [A, B, +, Selection] gives 2, so
     * new tabs go after the existing content tabs.
     */
    protected int newIndex() {
        return  this.isTabSelection() ? tabPane.getTabs().size() - 2 : tabPane.getTabs().size() - 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);

        // Set when there is no usable saved list, so the first tab opens with defaults.
        boolean initDefault = false;
        // param[0] is cast to String and taken as the JSON list that getParam() produces.
        if (param != null && param.length > 0 && param[0] != null && !StringUtils.isEmpty(((String) param[0]))) {
            List<Y> windowParams = null;
            try {
                // A parse failure is only logged; windowParams stays null and the default path
                // below runs.
                windowParams = paramRead(param[0].toString());
            } catch (JsonProcessingException e) {
                LOGGER.warn("param read failed:", e);
            }
            if (!CollectionUtils.isEmpty(windowParams)) {
                // Element 0 goes into the tab made in start(), which opens with defaults when it is
                // null. Each later non-null element gets its own tab, and that tab is selected, so
                // the last restored tab ends up selected.
                for (int i = 0; i < windowParams.size(); i++) {
                    Y windowParam = windowParams.get(i);
                    if (i == 0 && windowParam == null) {
                        controller.open(null);
                    } else if (windowParam != null) {
                        if (i == 0) {
                            controller.open(null, new WindowParam[]{windowParam});
                        } else {
                            newTab(windowParam);
                        }
                    }
                }

            } else {
                initDefault = true;
            }
        } else {
            initDefault = true;
        }

        if (initDefault) {
            controller.open(null);
        }
    }

    /**
     * Reached from the "+" tab; the new controller is opened without parameters.
     */
    protected void newTab() {
        int index = newIndex();
        tabPane.getTabs().add(index, createTab(null));
        tabPane.getSelectionModel().select(index);
    }

    /**
     * Appends a tab built from the given parameters just before "+" and selects it.
     */
    protected void newTab(final Y... param) {
        int index = newIndex();
        tabPane.getTabs().add(index, createTab(param));
        tabPane.getSelectionModel().select(index);

    }

    /**
     * The caller chooses the position, which must lie between 0 and the current tab count.
     */
    protected void newTab(final int index, final Y... param) {
        tabPane.getTabs().add(index, createTab(param));
        tabPane.getSelectionModel().select(index);
    }

    /**
     * Repeats the wiring that start() does for the first tab, and also opens the controller
     * straight away with param.
     */
    private Tab createTab(final Y... param) {

        FXMLDialog dialogTab = tabDialog();
        Tab tab = new Tab(tabTitle());
        tab.setContent(dialogTab.getRoot());
        T controller = (T) dialogTab.getController();
        controller.setTab(tab);
        controller.setParentDialog(dialog);
        controller.open(null, param);

        tab.setUserData(controller);


        addCloseTabAction(tab, controller);
        return tab;
    }

    /**
     * Tgraph, volatility and hedge tabs ask for confirmation first; when showAlert returns false,
     * the close request is consumed and the tab stays. Any other tab closes without asking, and
     * its controller's closeWindow() runs.
     */
    private void addCloseTabAction(Tab tab, T controller) {
        tab.setOnCloseRequest(event -> {
            if ((controller instanceof TgraphBaseController || controller instanceof VolatilityController || controller instanceof HedgeController) && !showAlert(resourceBundle.getString("closeTab"), resourceBundle.getString("closeConfirm"), controller.parentDialog)) {
                event.consume();
            } else {
                controller.closeWindow();
            }
        });
    }

    /**
     * Writes one entry per content tab, in current tab order, so open() restores the tabs in the
     * same order with the first entry in the first tab. Returns null if Jackson cannot write the
     * list.
     */
    @Override
    public String getParam() {

        List<WindowParam> paramList = new ArrayList<>();

        for (Tab tab : tabPane.getTabs()) {
            T controller = (T) tab.getUserData();
            if (controller != null) {
                WindowParam param = controller.getParamEntity();
                paramList.add(param);
            }
        }
        try {
            return mapper.writeValueAsString(paramList);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * After the window's own close, closes each content tab's controller; the fixed tabs have no
     * user data and are skipped.
     */
    @Override
    public void closeWindow() {
        super.closeWindow();
        for (Tab tab : tabPane.getTabs()) {
            T controller = (T) tab.getUserData();
            if (controller != null) {
                controller.closeWindow();
            }
        }
    }


    /**
     * Title used for every content tab, including the first.
     */
    public abstract String tabTitle();

    /**
     * Called once per tab; the tab shows the returned dialog's root and keeps its controller.
     */
    public abstract FXMLDialog tabDialog();

    /**
     * Turns the JSON written by getParam() back into one entry per tab; entries may be null.
     */
    public abstract List<Y> paramRead(String json) throws JsonProcessingException;

    /**
     * Receives every key press other than Ctrl and Ctrl+N or Ctrl+B.
     */
    public abstract void additionShortcutKeys(KeyEvent keyEvent);


}
