/*
 * Runs the tabbed multi-window container for TgraphController windows. It gives the container its
 * window name, localized tab title and the dialog factory for new tabs, and it reads a saved JSON
 * string back into a list of TgraphWindowParam. As the SelectionListener, openSelection hands the
 * selection dialog two key sets, and selectionApply then opens, closes and reorders tabs to match
 * the list the dialog returns. Both key sets come from scanning the shared
 * PersonalityConfig.openFxmlDialogs list, so they cover every open dialog whose controller is a
 * TgraphBaseController, not only this container's tabs.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.tgraph.TgraphBaseController;
import com.dalvadex.client.controller.tgraph.TgraphController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.view.SelectionProperty;
import com.dalvadex.client.model.window.TgraphWindowParam;
import com.dalvadex.client.util.SelectionListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * 曲线  多屏 tab window 管理类
 */
public class TgraphManagerController extends ManagerController<TgraphController, TgraphWindowParam> implements SelectionListener {

    @Override
    public String name() {
        return StageWindow.TGRAPH_MANAGER.name();
    }


    @Override
    public String tabTitle() {
        return resourceBundle.getString("tgraph");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.tgraphDialog();
    }

    @Override
    public List<TgraphWindowParam> paramRead(String params) throws JsonProcessingException {
        // The anonymous TypeReference keeps the generic element type, so Jackson builds
        // TgraphWindowParam objects rather than maps; malformed JSON comes out as the declared
        // JsonProcessingException.
        return mapper.readValue(params, new TypeReference<List<TgraphWindowParam>>() {
        });
    }

    @Override
    public void additionShortcutKeys(KeyEvent e) {
        //no shortcut key
    }

    @Override
    public boolean isTabSelection() {
        // Marks this container as one that offers tab selection, which openSelection and
        // selectionApply carry out.
        return true;
    }

    @Override
    public void openSelection() {
        // The selection dialog is owned by this container's window and receives this controller as
        // its listener.
        FXMLDialog fxmlDialog = this.screens.selectionDialog();
        fxmlDialog.initOwner(this.dialog);
        // Computes the keys currently open and the keys held by other containers at the moment the
        // dialog opens, so later changes are not reflected until it is reopened.
        fxmlDialog.getController().open(null, this, selectedSelectionKeys(), disabledSelectionKeys());
        changePage(fxmlDialog, true);
    }

    @Override
    public void selectionApply(List<SelectionProperty> selection) {
        // Maps each non-empty selection key to its open dialog; if two dialogs share a key, the
        // later one in openFxmlDialogs wins. Whatever is still in the map after the next loop gets
        // closed.
        Map<String, FXMLDialog> current = new HashMap<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TgraphBaseController) {
                String key = ((TgraphBaseController) dialog.getController()).selectionKey();
                if (StringUtils.isNotEmpty(key)) {
                    current.put(key, dialog);
                }
            }
        }


        // A key that is not yet open gets a new tab unless it is marked disabled. A key that is
        // already open is removed from the map, so its window is kept.
        for (SelectionProperty sp : selection) {
            if (!current.containsKey(sp.getKey())) {
                if (!sp.isDisabled()) {
                    TgraphWindowParam param = new TgraphWindowParam();
                    param.set(sp.getExchange(), sp.getUnderlying(), sp.getContract(), sp.getExpiration());
                    newTab(param);
                }
            } else {
                //already exists
                current.remove(sp.getKey());
            }
        }

        //remove not in the selection
        for (FXMLDialog dialog : current.values()) {
            // Only TgraphController dialogs are closed. The tab is removed from the tab pane of
            // the manager that owns the dialog, which is not necessarily this one, and then the
            // window and dialog are closed.
            if (dialog.getController() instanceof TgraphController) {
                ((TgraphManagerController) dialog.getController().parentDialog.getController()).tabPane.getTabs().remove(dialog.getController().tab);
                dialog.getController().closeWindow();
                dialog.close();
            }
        }


        List<String> selectionKeys = selection.stream().map(SelectionProperty::getKey).collect(Collectors.toList());
        // Orders tabs by their key's position in the selection; tabs that are not active get
        // Integer.MAX_VALUE and go last. For example, with keys [A, B, C] and tabs C, inactive, A,
        // the values 2, MAX and 0 sort to A, C, inactive.
        Collections.sort(tabPane.getTabs(), (o1, o2) -> {
            int io1;
            if (isActiveTab(o1)) {
                String selectionKey = ((TgraphController) o1.getUserData()).selectionKey();
                // indexOf returns -1 for a key absent from the selection, which sorts that tab
                // ahead of all others.
                io1 = selectionKeys.indexOf(selectionKey);
            } else {
                io1 = Integer.MAX_VALUE;
            }
            int io2;
            if (isActiveTab(o2)) {
                String selectionKey = ((TgraphController) o2.getUserData()).selectionKey();
                io2 = selectionKeys.indexOf(selectionKey);
            } else {
                io2 = Integer.MAX_VALUE;
            }
            return Integer.compare(io1, io2);
        });
    }

    /**
     * selected items
     */
    @Override
    public Set<String> selectedSelectionKeys() {
        // A HashSet, so the keys are unordered and duplicates across dialogs collapse into one.
        Set<String> selected = new HashSet<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TgraphBaseController) {
                String key = ((TgraphBaseController) dialog.getController()).selectionKey();
                if (StringUtils.isNotEmpty(key)) {
                    selected.add(key);
                }
            }
        }

        return selected;
    }

    /**
     * disabled items not in this controller
     */
    @Override
    public Set<String> disabledSelectionKeys() {
        Set<String> disabled = new HashSet<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            // The reference comparison with this.dialog leaves out windows parented by this
            // container, so only keys open in other containers are reported.
            if (dialog.getController() instanceof TgraphBaseController && dialog.getController().getParentDialog() != this.dialog) {
                String key = ((TgraphBaseController) dialog.getController()).selectionKey();
                if (StringUtils.isNotEmpty(key)) {
                    disabled.add(key);
                }
            }
        }

        return disabled;
    }

}
