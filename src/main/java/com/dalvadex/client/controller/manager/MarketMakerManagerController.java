/*
 * Hosts market-maker dialogs as tabs and adds the Selection tab. That tab opens a picker seeded
 * with the keys of every open TgraphBaseController dialog in the application, with keys held by
 * other windows marked disabled. The picker's result comes back through selectionApply(). It opens
 * tabs for newly picked keys, closes market-maker dialogs whose keys were dropped, and reorders
 * this window's tabs to follow the picked order.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.tgraph.MarketMakerController;
import com.dalvadex.client.controller.tgraph.TgraphBaseController;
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

public class MarketMakerManagerController extends ManagerController<MarketMakerController, TgraphWindowParam> implements SelectionListener {

    @Override
    public String name() {
        return StageWindow.MARKET_MAKER_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("MarketMaker");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.marketMakerDialog();
    }

    @Override
    public List<TgraphWindowParam> paramRead(String json) throws JsonProcessingException {
        // The TypeReference keeps the element type so each entry becomes a TgraphWindowParam.
        return mapper.readValue(json, new TypeReference<List<TgraphWindowParam>>() {
        });
    }


    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }


    /**
     * Turns on the Selection tab, whose clicks are routed to openSelection().
     */
    @Override
    public boolean isTabSelection() {
        return true;
    }

    @Override
    public void openSelection() {
        // The picker is owned by this window and receives this object as its SelectionListener, so
        // its result returns through selectionApply().
        FXMLDialog fxmlDialog = this.screens.selectionDialog();
        fxmlDialog.initOwner(dialog);
        fxmlDialog.getController().open(null, this, this.selectedSelectionKeys(), this.disabledSelectionKeys());
        this.changePage(fxmlDialog, true);
    }

    @Override
    public void selectionApply(List<SelectionProperty> selection) {
        // Maps each non-empty key to its dialog across all open dialogs in the application, not
        // only this window's tabs.
        Map<String, FXMLDialog> current = new HashMap<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TgraphBaseController) {
                String key = ((TgraphBaseController) dialog.getController()).selectionKey();
                if (StringUtils.isNotEmpty(key)) {
                    current.put(key, dialog);
                }
            }
        }
        // A key that is not open and not disabled gets a new tab. A key that is already open is
        // kept and taken out of the map, so the map ends up holding dialogs that are open but no
        // longer picked.
        for (SelectionProperty sp : selection) {
            if (!current.containsKey(sp.getKey())) {
                if (!sp.isDisabled()) {
                    TgraphWindowParam param = new TgraphWindowParam();
                    param.set(sp.getExchange(), sp.getUnderlying(), sp.getContract(), sp.getExpiration());
                    this.newTab(param);
                }

            } else {
                current.remove(sp.getKey());
            }
        }

        // Only MarketMakerController dialogs are closed. Each one's tab is removed from whichever
        // manager window is its parent, then its controller and dialog are closed. Other
        // TgraphBaseController dialogs left in the map stay open.
        for (FXMLDialog dialog : current.values()) {
            if (dialog.getController() instanceof MarketMakerController) {
                ((MarketMakerManagerController) dialog.getController().parentDialog.getController()).tabPane.getTabs().remove(dialog.getController().tab);
                dialog.getController().closeWindow();
                dialog.close();
            }
        }

        final List<String> selectionKeys = selection.stream().map(SelectionProperty::getKey).collect(Collectors.toList());
        // Ranks tabs by the position of their key in the selection, and fixed tabs rank
        // Integer.MAX_VALUE so they stay last. For example, selection [k1, k2] with tabs [k2, k1,
        // +, Selection] gives ranks 1, 0, MAX, MAX and the order [k1, k2, +, Selection]. A content
        // tab whose key is absent gets -1 and moves to the front.
        Collections.sort(this.tabPane.getTabs(), (o1, o2) -> {
            int io1;
            if (isActiveTab(o1)) {
                String selectionKey1 = ((MarketMakerController) o1.getUserData()).selectionKey();
                io1 = selectionKeys.indexOf(selectionKey1);
            } else {
                io1 = Integer.MAX_VALUE;
            }
            int io2;

            if (isActiveTab(o2)) {
                String selectionKey2 = ((MarketMakerController) o2.getUserData()).selectionKey();
                io2 = selectionKeys.indexOf(selectionKey2);
            } else {
                io2 = Integer.MAX_VALUE;
            }

            return Integer.compare(io1, io2);
        });
    }

    @Override
    public Set<String> selectedSelectionKeys() {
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

    @Override
    public Set<String> disabledSelectionKeys() {
        Set<String> disabled = new HashSet<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TgraphBaseController) {
                if (dialog.getController().getParentDialog() != this.dialog) {
                    String key = ((TgraphBaseController) dialog.getController()).selectionKey();
                    if (StringUtils.isNotEmpty(key)) {
                        disabled.add(key);
                    }
                }

            }

        }
        return disabled;
    }
}
