/*
 * Runs the tabbed multi-window container for VolatilityController windows. Besides the name,
 * title, dialog factory and JSON parameter reader, it maps control-key combinations to fitting and
 * marking commands on the selected tab's controller. As the SelectionListener, openSelection hands
 * the selection dialog the open keys and the keys held by other containers, and selectionApply
 * then opens, closes and reorders tabs to match the returned list. The key sets come from scanning
 * the shared PersonalityConfig.openFxmlDialogs list, so they include volatility windows parented
 * by any container.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.VolatilityController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.view.SelectionProperty;
import com.dalvadex.client.model.window.VolatilityWindowParam;
import com.dalvadex.client.util.SelectionListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * 波动率 多屏 tab window 管理类
 * */
public class VolatilityManagerController extends ManagerController<VolatilityController, VolatilityWindowParam> implements SelectionListener {

    @Override
    public String name() {
        return StageWindow.VOLATILITY_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("Volatility");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.volatilityDialog();
    }

    @Override
    public List<VolatilityWindowParam> paramRead(String params) throws JsonProcessingException {
        // Jackson needs the TypeReference to build VolatilityWindowParam elements instead of
        // generic maps; parse errors propagate as JsonProcessingException.
        return mapper.readValue(params, new TypeReference<List<VolatilityWindowParam>>() {
        });
    }

    @Override
    public void additionShortcutKeys(KeyEvent e) {
        // Commands always go to the controller stored as user data on the currently selected tab,
        // so the tab's user data must be a VolatilityController.
        VolatilityController nowController = (VolatilityController) tabPane.getSelectionModel().getSelectedItem().getUserData();
        // Each branch acts only while the inherited controlPressing flag is set, and the first
        // matching key wins: U saves and R discards a fitting.
        if (e.getCode() == KeyCode.U && controlPressing) {
            nowController.fittingSave();
        } else if (e.getCode() == KeyCode.R && controlPressing) {
            nowController.fittingDiscard();
        } else if (e.getCode() == KeyCode.J && controlPressing) {
            // J and K call fittingInterest and fitting with both flags false.
            nowController.fittingInterest(false, false);
        } else if (e.getCode() == KeyCode.K && controlPressing) {
            nowController.fitting(false, false);
        } else if (e.getCode() == KeyCode.DIGIT1 && controlPressing) {
            // The digit keys 1 to 3 pass the matching number to mark; other digits are ignored.
            nowController.mark(1);
        } else if (e.getCode() == KeyCode.DIGIT2 && controlPressing) {
            nowController.mark(2);
        } else if (e.getCode() == KeyCode.DIGIT3 && controlPressing) {
            nowController.mark(3);
        }
    }


    @Override
    public boolean isTabSelection() {
        // Enables tab selection for this container, carried out by openSelection and
        // selectionApply.
        return true;
    }

    @Override
    public void openSelection() {
        FXMLDialog fxmlDialog = this.screens.selectionDialog();
        fxmlDialog.initOwner(this.dialog);
        // The selected and disabled key sets are computed once, when the dialog opens.
        fxmlDialog.getController().open(null, this, selectedSelectionKeys(), disabledSelectionKeys());
        changePage(fxmlDialog, true);
    }


    @Override
    public void selectionApply(List<SelectionProperty> selection) {
        // Maps each non-empty key of every open VolatilityController dialog to its dialog; a later
        // dialog with a duplicate key replaces the earlier entry. The entries left after the next
        // loop are the ones to close.
        Map<String, FXMLDialog> current = new HashMap<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof VolatilityController) {
                String key = ((VolatilityController) dialog.getController()).selectionKey();
                if (StringUtils.isNotEmpty(key)) {
                    current.put(key, dialog);
                }
            }
        }

        // Each key not already open gets a new tab built from its exchange, underlying, contract
        // and expiration. Keys that are already open are removed from the map so their windows
        // stay.
        for (SelectionProperty sp : selection) {
            if (!current.containsKey(sp.getKey())) {
                VolatilityWindowParam param = new VolatilityWindowParam();
                param.set(sp.getExchange(), sp.getUnderlying(), sp.getContract(), sp.getExpiration());
                newTab(param);
            } else {
                //already exists
                current.remove(sp.getKey());
            }
        }
        //remove not in the selection
        for (FXMLDialog dialog : current.values()) {
            if (dialog.getController() instanceof VolatilityController) {
                ((VolatilityManagerController) dialog.getController().parentDialog.getController()).tabPane.getTabs().remove(dialog.getController().tab);
                dialog.getController().closeWindow();
                dialog.close();
            }
        }
        List<String> selectionKeys = selection.stream().map(SelectionProperty::getKey).collect(Collectors.toList());
        // Sorts tabs by the index of their key in the selection; inactive tabs get
        // Integer.MAX_VALUE and go last. With keys [X, Y] and tabs Y, X, the indices 1 and 0
        // reorder them to X, Y.
        Collections.sort(tabPane.getTabs(), (o1, o2) -> {
            int io1;
            if (isActiveTab(o1)) {
                String selectionKey = ((VolatilityController) o1.getUserData()).selectionKey();
                io1 = selectionKeys.indexOf(selectionKey);
            } else {
                io1 = Integer.MAX_VALUE;
            }
            int io2;
            if (isActiveTab(o2)) {
                String selectionKey = ((VolatilityController) o2.getUserData()).selectionKey();
                // A key missing from the selection gives -1 and sorts first.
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
        // Collects into a HashSet, so order is lost and duplicate keys count once.
        Set<String> selected = new HashSet<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof VolatilityController) {
                String key = ((VolatilityController) dialog.getController()).selectionKey();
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
        Set<String> selected = new HashSet<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            // The identity check against this.dialog skips windows parented by this container,
            // leaving only keys taken elsewhere.
            if (dialog.getController() instanceof VolatilityController && dialog.getController().getParentDialog() != this.dialog) {
                String key = ((VolatilityController) dialog.getController()).selectionKey();
                if (StringUtils.isNotEmpty(key)) {
                    selected.add(key);
                }
            }
        }

        return selected;
    }
}
