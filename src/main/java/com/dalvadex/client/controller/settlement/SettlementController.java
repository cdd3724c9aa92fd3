/*
 * Builds the settlement window from three fixed, unclosable tabs: two trade adjustment views and
 * the settlement price view, each loaded from screens. The first two tabs are titled with their
 * controller's record date formatted by RecordDateUtil.verseDate, read once in start. Each child
 * gets this window as its parent dialog, so its alerts and file choosers belong to it. open must
 * follow start, because it forwards the same arguments to the three child controllers that start
 * created.
 */
package com.dalvadex.client.controller.settlement;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.common.util.RecordDateUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class SettlementController extends BaseDialogController {

    @FXML
    public TabPane tabPane;

    private FXMLDialog tradeAdjustmentDialog;

    private FXMLDialog tradeAdjustmentPrevDialog;

    private FXMLDialog settlePriceDialog;

    @Override
    public void start() {
        super.start();
        tradeAdjustmentDialog = screens.tradeAdjustmentDialog();
        // The title is taken from the record date at start and is not refreshed when open runs
        // later.
        Tab tradeAdjustmentTab = new Tab(RecordDateUtil.verseDate(
            ((BaseTradeAdjustmentController)tradeAdjustmentDialog.getController()).getRecordDate()));
        tradeAdjustmentTab.setContent(tradeAdjustmentDialog.getRoot());
        tradeAdjustmentTab.setClosable(false);
        // Child controllers show alerts and file choosers over parentDialog, so this makes them
        // owned by this window.
        tradeAdjustmentDialog.getController().setParentDialog(dialog);

        tradeAdjustmentPrevDialog = screens.tradeAdjustmentPrevDialog();
        Tab tradeAdjustmentPrevTab = new Tab(RecordDateUtil.verseDate(
            ((BaseTradeAdjustmentController)tradeAdjustmentPrevDialog.getController()).getRecordDate()));
        tradeAdjustmentPrevTab.setContent(tradeAdjustmentPrevDialog.getRoot());
        tradeAdjustmentPrevTab.setClosable(false);
        tradeAdjustmentPrevDialog.getController().setParentDialog(dialog);

        settlePriceDialog = screens.settlePriceDialog();
        Tab settlePriceTab = new Tab();
        settlePriceTab.setContent(settlePriceDialog.getRoot());
        settlePriceTab.setClosable(false);
        settlePriceTab.setText(resourceBundle.getString("SettlePrice"));
        settlePriceDialog.getController().setParentDialog(dialog);

        // Tab order is current adjustment, previous adjustment, then settle price.
        tabPane.getTabs().addAll(tradeAdjustmentTab, tradeAdjustmentPrevTab, settlePriceTab);
    }

    @Override
    public <T> void open(StringBuilder stringBuilder, T... param) {
        super.open(stringBuilder, param);
        tradeAdjustmentDialog.getController().open(stringBuilder, param);

        tradeAdjustmentPrevDialog.getController().open(stringBuilder, param);

        settlePriceDialog.getController().open(stringBuilder, param);
    }
}
