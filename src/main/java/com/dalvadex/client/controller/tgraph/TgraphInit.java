/*
 * Drives one option-chain tab: cascading JavaFX combo boxes (exchange, underlying, contract,
 * expiration) choose the contract, and a Swing table shows one TStructure row per strike with call
 * and put legs. Choosing an expiration is the main load path. It restores the saved gear, lets the
 * subclass build the table, subscribes quotes for both legs, loads strategy parameters, binds
 * positions, and then either restores the stored PM pricing or creates a default one. Quote,
 * electronic-eye and RFQ strategies are started, stopped and saved through abstract hooks that
 * subclasses implement. State is shared through spinnerSavedValue, which holds each spinner's
 * committed value, and through static renderer maps keyed by the table's identity hash.
 */
package com.dalvadex.client.controller.tgraph;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.DeltaSettingController;
import com.dalvadex.client.controller.PositionTVController;
import com.dalvadex.client.controller.TimeSettingController;
import com.dalvadex.client.controller.TransactionDetailTVController;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.convert.ConverterFactory;
import com.dalvadex.client.model.convert.MaturityDateConverter;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.ProductDataConverter;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.DeltaSettingProperty;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.model.view.TradeRelationProperty;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.swing.renderer.StrikeRenderer;
import com.dalvadex.client.swing.renderer.TradedCntRenderer;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.constants.StrategyOptionField;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.DeltaSettingType;
import com.dalvadex.common.model.constant.PricingPriceType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.constant.TimeSettingType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.strategy.RfqTrading;
import com.dalvadex.common.model.strategy.TemplateBaseTrading;
import com.dalvadex.common.service.product.InstrumentManager;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseEvent;

import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

/**
 * Holds the selection, spinner, strategy-toggle and delta-setting logic for a tab. Subclasses
 * supply table building, strategy persistence and start/stop through the abstract methods below,
 * and the fields come from TgraphColumnSet.
 */
public abstract class TgraphInit extends TgraphColumnSet {

    public abstract void initAtmPrevSettleStrike();
    public abstract void underlying2LastPxChange(String underlying2, double px);
    protected abstract void startStrategy();
    protected abstract void stopStrategy();
    protected abstract void saveStrategyParam();
    /**
     * Called with no fields by onDeltaSettingsApply as a gate before any QUOTE-type setting is
     * written to the rows; a false result aborts the whole apply, including the final table
     * refresh.
     */
    protected abstract boolean saveStrategyOptionParamCheck(StrategyOptionField... fields);
    protected abstract void saveRfqStrategyParam();
    protected abstract void saveEEStrategyParam();
    protected abstract void buildTgraph(boolean underlyingChange);
    protected abstract void clearTable();
    /**
     * onDeltaSettingsApply passes a null row here, once with call true and once with call false,
     * after it has already written the new values into every visible row's properties.
     */
    protected abstract void saveStrategyOption(TStructure ts, boolean call, StrategyOptionField... fields);
    protected abstract void saveEEStrategyOption(TStructure ts, boolean call, StrategyOptionField... fields);
    protected abstract void saveRfqStrategyOption(TStructure ts, boolean call, StrategyOptionField... fields);
    protected abstract void initTableView();
    protected abstract void startEEStrategy();
    protected abstract void stopEEStrategy();
    protected abstract void startRfqStrategy();
    protected abstract void stopRfqStrategy();
    protected abstract void getStrategyParam();
    protected abstract void getEEStrategyParam();
    protected abstract void getRfqStrategyParam();
    protected abstract void initCloumnGroupConfig(boolean tradeView);
    protected abstract void refreshTable();

    /**
     * Set by the underlying listener to true when the new underlying differs from the previous
     * one, including the first selection. The next expiration selection passes it to buildTgraph
     * and then resets it, so later expiration changes under the same underlying pass false.
     */
    private boolean underlyingChange;

    @Override
    protected void initData() {
        initBaseData();
        initRunningGroup();
        initButton();
        initLabel();
        initComboBox();
        // Each listed spinner gets bounds and an on-change action from its ConfigField limit; a
        // spinner with no mapping or no limit stays uninitialised.
        initSpinner(pmInterestRateTF, pmWeight, pmSpread, pmOffset, pmTick, gear, hungDepth, tradedCntTotal, rfqQuantity, rfqIntervalSec, rfqRandomSec);
        initTableView();
        // Risk users open in the no-trade view. Selecting an underlying later switches the view
        // according to that underlying's trade permission.
        if (userDataManager.isRisk()) {
            changeNoTradeView();
        }
    }

    @Override
    protected void initTabBackground() {
        // The anonymous binding depends on every flag in runningGroup at the moment it is built,
        // plus tab selection. It is recomputed when any of them changes.
        tab.styleProperty().bind(new StringBinding() {
            {
                for (BooleanProperty status : runningGroup) {
                    super.bind(status);
                }
                super.bind(tab.selectedProperty());
            }

            @Override
            protected String computeValue() {
                // The result depends only on whether any flag is true: a selected tab shows the
                // solid green style with white text, an unselected one the lighter style with
                // black text, and no running strategy gives an empty style.
                for (BooleanProperty status : runningGroup) {
                    if (tab.isSelected()) {
                        if (status.get()) {
                            return "-fx-background-color: green;" + "-fx-text-fill:white;"
                                    + "-fx-text-base-color: white;";
                        }
                    } else {
                        if (status.get()) {
                            return "-fx-background-color: #98F898;" + "-fx-text-fill:black;"
                                    + "-fx-text-base-color: black;";
                        }
                    }
                }
                return "";
            }
        });
    }

    private void initLabel() {

        // Shows the bid and ask traded totals as "bid/ask", for example "3/5", and recomputes when
        // either count changes.
        tradedCntTotalLabel.textProperty().bind(new StringBinding() {
            {
                super.bind(tradedBidCntTotal, tradedAskCntTotal);
            }

            @Override
            protected String computeValue() {
                // Called as a side effect of computing the text, so the label's warning colour is
                // refreshed whenever either count changes.
                tradedCntTotalStyleShow();
                return String.format("%s/%s", tradedBidCntTotal.get(), tradedAskCntTotal.get());
            }
        });
    }

    /**
     * Colours the total label against the committed tradedCntTotal limit. With a limit of 10,
     * counts 10/2 turn it red and 9/2 leave it lightgray, because either side reaching the limit
     * counts. There is no saved value when that spinner was never initialised, and then the style
     * is cleared.
     */
    private void tradedCntTotalStyleShow() {
        AtomicDouble tradedCntTotalLimitD = spinnerSavedValue.get(tradedCntTotal);
        if (tradedCntTotalLimitD == null) {
            tradedCntTotalLabel.setStyle(null);
            return;
        }
        double tradedCntTotalLimit = tradedCntTotalLimitD.get();
        if (tradedBidCntTotal.get() >= tradedCntTotalLimit || tradedAskCntTotal.get() >= tradedCntTotalLimit) {
            tradedCntTotalLabel.setStyle("-fx-background-color:red;-fx-text-fill:white");
        } else {
            tradedCntTotalLabel.setStyle("-fx-background-color:lightgray");
        }
    }

    protected void initRunningGroup() {
        // rfqStrategyRunning is not added here, so a running RFQ strategy neither locks the
        // contract selectors nor colours the tab.
        runningGroup.add(strategyRunning);
        runningGroup.add(eeStrategyRunning);
    }

    protected void initButton() {

        // While this strategy runs, the portfolio and all four contract selectors are locked. On
        // stop they unlock only if no other member of runningGroup is still running, so stopping
        // one strategy cannot free the selection under another.
        strategyRunning.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue) {
                boolean unDisable = true;
                for (BooleanProperty bp : runningGroup) {
                    if (bp.get()) {
                        unDisable = false;
                        break;
                    }
                }
                if (unDisable) {
                    portfolio.setDisable(false);
                    exchangeCB.setDisable(false);
                    underlyingCB.setDisable(false);
                    contractCB.setDisable(false);
                    expirationCB.setDisable(false);
                }
                // The quote button style is reset even when the selectors stay locked because the
                // other strategy still runs.
                quoteOnOff.setStyle("");
            } else {
                portfolio.setDisable(true);
                exchangeCB.setDisable(true);
                underlyingCB.setDisable(true);
                contractCB.setDisable(true);
                expirationCB.setDisable(true);
                quoteOnOff.setStyle("-fx-background-color: green;" + "-fx-text-fill:white;"
                        + "-fx-text-base-color: white;");
            }
        });

        // Same locking rule as the quote strategy listener; only the button whose style changes
        // differs.
        eeStrategyRunning.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue) {
                boolean unDisable = true;
                for (BooleanProperty bp : runningGroup) {
                    if (bp.get()) {
                        unDisable = false;
                        break;
                    }
                }
                if (unDisable) {
                    portfolio.setDisable(false);
                    exchangeCB.setDisable(false);
                    underlyingCB.setDisable(false);
                    contractCB.setDisable(false);
                    expirationCB.setDisable(false);
                }
                eeOnOff.setStyle("");
            } else {
                portfolio.setDisable(true);
                exchangeCB.setDisable(true);
                underlyingCB.setDisable(true);
                contractCB.setDisable(true);
                expirationCB.setDisable(true);
                eeOnOff.setStyle("-fx-background-color: green;" + "-fx-text-fill:white;"
                        + "-fx-text-base-color: white;");
            }
        });

        // The RFQ flag locks only its own parameter controls and leaves the contract and portfolio
        // selectors untouched.
        rfqStrategyRunning.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                rfqQuantity.setDisable(true);
                rfqIntervalSec.setDisable(true);
                rfqRandomSec.setDisable(true);
                rfqAuto.setDisable(true);
                rfqOnOff.setStyle("-fx-background-color: green;" + "-fx-text-fill:white;"
                        + "-fx-text-base-color: white;");
            } else {
                rfqQuantity.setDisable(false);
                rfqIntervalSec.setDisable(false);
                rfqRandomSec.setDisable(false);
                rfqAuto.setDisable(false);
                rfqOnOff.setStyle("");
            }
        });

        // The running state is read from strategyHelper for the loaded strategy id, not from
        // strategyRunning, and the click toggles it. An id of zero or less means no strategy is
        // loaded for this selection.
        quoteOnOff.setOnMouseClicked(event -> {
            if (!tradeParamCheck(true)) return;
            if (strategyId <= 0) {
                alert("fail");
                return;
            }
            if (strategyHelper.getStrategyInfo(this.strategyId).isIsRunning()) {
                stopStrategy();
            } else {
                startStrategy();
            }
        });

        eeOnOff.setOnMouseClicked(event -> {
            if (!tradeParamCheck(true)) return;
            if (eeStrategyId <= 0) {
                alert("fail");
                return;
            }

            if (strategyHelper.getStrategyInfo(this.eeStrategyId).isIsRunning()) {
                stopEEStrategy();
            } else {
                startEEStrategy();
            }
        });

        rfqOnOff.setOnMouseClicked(event -> {
            if (!tradeParamCheck(true)) return;
            if (rfqStrategyId <= 0) {
                alert("fail");
                return;
            }

            if (strategyHelper.getStrategyInfo(this.rfqStrategyId).isIsRunning()) {
                stopRfqStrategy();
            } else {
                startRfqStrategy();
            }
        });

        // Saves on click only. reloadRfqStrategyParam changes the box with setSelected, which
        // fires no mouse event, so loading parameters does not save them back.
        rfqAuto.setOnMouseClicked(event -> saveRfqStrategyParam());

        tradedCntRefresh.setOnMouseClicked(event -> refreshTradedCnt());

        // tradeParamCheck guarantees all four selectors have a selection, so reading the
        // underlying's product id here cannot hit a missing selection. The dialog controller
        // receives this controller and the four selection keys.
        deltaSettings.setOnMouseClicked(e -> {
            if (!tradeParamCheck(true)) return;
            deltaSettingsDialog = showDeltaSettings(parentDialog);
            ((DeltaSettingController) deltaSettingsDialog.getController()).init(this,
                    exchangeCB.getSelectionModel().getSelectedItem(),
                    underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                    contractCB.getSelectionModel().getSelectedItem(),
                    expirationCB.getSelectionModel().getSelectedItem());
        });

        timeSettings.setOnMouseClicked(e -> {
            if (!tradeParamCheck(true)) return;
            timeSettingsDialog = showTimeSettings(parentDialog);
            ((TimeSettingController) timeSettingsDialog.getController()).init(
                    exchangeCB.getSelectionModel().getSelectedItem(),
                    underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                    contractCB.getSelectionModel().getSelectedItem(),
                    expirationCB.getSelectionModel().getSelectedItem());
        });
    }

    /**
     * Buckets the absolute delta of one leg by interval and clamps to the last level. Example:
     * interval 0.1 with 5 levels and put delta -0.37 gives floor(3.7) = 3, so level 3; delta 0.95
     * gives 9, clamped to 4. A NaN delta returns null. An empty map clamps to -1, and any level
     * missing from the map also yields null.
     */
    protected DeltaSettingProperty findDeltaSetting(TStructure ts, Map<Integer, DeltaSettingProperty> deltaSettingsMap, double interval, boolean call) {
        int levels = deltaSettingsMap.size();
        double delta = Math.abs(call ? ts.callDeltaProperty().get() : ts.putDeltaProperty().get());
        if (Double.isNaN(delta)) return null;
        int idx = (int) Math.floor(delta / interval);
        idx = (idx >= levels) ? (levels - 1) : idx;
        return deltaSettingsMap.get(idx);
    }

    /**
     * Copies the matched level's quote values into one leg's market-making properties, only for
     * fields present in the set. Nothing is persisted here; the caller saves afterwards.
     */
    protected void deltaSettingQuote(TStructure ts, Map<Integer, DeltaSettingProperty> deltaSettingsMap, double interval, Set<StrategyOptionField> fields, boolean call) {
        DeltaSettingProperty deltaSettings = findDeltaSetting(ts, deltaSettingsMap, interval, call);
        if (deltaSettings == null) return;
        if (fields.contains(StrategyOptionField.BID_ENABLE)) {
            if (call) {
                ts.callBidMMEnableProperty().set(deltaSettings.isqBid());
            } else {
                ts.putBidMMEnableProperty().set(deltaSettings.isqBid());
            }
        }

        if (fields.contains(StrategyOptionField.ASK_ENABLE)) {
            if (call) {
                ts.callAskMMEnableProperty().set(deltaSettings.isqAsk());
            } else {
                ts.putAskMMEnableProperty().set(deltaSettings.isqAsk());
            }
        }

        if (fields.contains(StrategyOptionField.BID_QTY)) {
            if (call) {
                ts.callBidMMQtyProperty().set(deltaSettings.getqBidQty());
            } else {
                ts.putBidMMQtyProperty().set(deltaSettings.getqBidQty());
            }
        }

        if (fields.contains(StrategyOptionField.ASK_QTY)) {
            if (call) {
                ts.callAskMMQtyProperty().set(deltaSettings.getqAskQty());
            } else {
                ts.putAskMMQtyProperty().set(deltaSettings.getqAskQty());
            }
        }

        if (fields.contains(StrategyOptionField.SPREAD)) {
            if (call) {
                ts.callQuoteSpreadProperty().set(deltaSettings.getqSprTick());
            } else {
                ts.putQuoteSpreadProperty().set(deltaSettings.getqSprTick());
            }
        }

        if (fields.contains(StrategyOptionField.FD_QTY)) {
            if (call) {
                ts.callFdQtyProperty().set(deltaSettings.getqFdQty());
            } else {
                ts.putFdQtyProperty().set(deltaSettings.getqFdQty());
            }
        }

        if (fields.contains(StrategyOptionField.TICK)) {
            if (call) {
                ts.callQuoteTickProperty().set(deltaSettings.getqTick());
            } else {
                ts.putQuoteTickProperty().set(deltaSettings.getqTick());
            }
        }

        if (fields.contains(StrategyOptionField.HUNG_PROTECT)) {
            if (call) {
                ts.callHungProtectProperty().set(deltaSettings.isqProtect());
            } else {
                ts.putHungProtectProperty().set(deltaSettings.isqProtect());
            }
        }
    }

    /**
     * Same level lookup as the quote variant, but writes the electronic-eye properties. It handles
     * only the enable, quantity, spread and FD_QTY fields; TICK and HUNG_PROTECT have no effect on
     * this path.
     */
    private void deltaSettingEE(TStructure ts, Map<Integer, DeltaSettingProperty> deltaSettingsMap, double interval, Set<StrategyOptionField> fields, boolean call) {
        DeltaSettingProperty deltaSettings = findDeltaSetting(ts, deltaSettingsMap, interval, call);
        if (deltaSettings == null) return;
        if (fields.contains(StrategyOptionField.BID_ENABLE)) {
            if (call) {
                ts.callBidEEEnableProperty().set(deltaSettings.iseBid());
            } else {
                ts.putBidEEEnableProperty().set(deltaSettings.iseBid());
            }
        }

        if (fields.contains(StrategyOptionField.ASK_ENABLE)) {
            if (call) {
                ts.callAskEEEnableProperty().set(deltaSettings.iseAsk());
            } else {
                ts.putAskEEEnableProperty().set(deltaSettings.iseAsk());
            }
        }

        if (fields.contains(StrategyOptionField.BID_QTY)) {
            if (call) {
                ts.callBidEEQtyProperty().set(deltaSettings.geteBidQty());
            } else {
                ts.putBidEEQtyProperty().set(deltaSettings.geteBidQty());
            }
        }

        if (fields.contains(StrategyOptionField.ASK_QTY)) {
            if (call) {
                ts.callAskEEQtyProperty().set(deltaSettings.geteAskQty());
            } else {
                ts.putAskEEQtyProperty().set(deltaSettings.geteAskQty());
            }
        }

        if (fields.contains(StrategyOptionField.SPREAD)) {
            if (call) {
                ts.callEESpreadProperty().set(deltaSettings.geteSprTick());
            } else {
                ts.putEESpreadProperty().set(deltaSettings.geteSprTick());
            }
        }

        if (fields.contains(StrategyOptionField.FD_QTY)) {
            if (call) {
                ts.callEEFdQtyProperty().set(deltaSettings.geteFdQty());
            } else {
                ts.putEEFdQtyProperty().set(deltaSettings.geteFdQty());
            }
        }
    }

    /**
     * Writes only the RFQ enable, close-position and traded-count-limit values of the matched
     * level into one leg.
     */
    private void deltaSettingTrade(TStructure ts, Map<Integer, DeltaSettingProperty> deltaSettingsMap, double interval, Set<StrategyOptionField> fields, boolean call) {
        DeltaSettingProperty deltaSettings = findDeltaSetting(ts, deltaSettingsMap, interval, call);
        if (deltaSettings == null) return;
        if (fields.contains(StrategyOptionField.RFQ_ENABLE)) {
            if (call) {
                ts.callRfqEnableProperty().set(deltaSettings.isRfq());
            } else {
                ts.putRfqEnableProperty().set(deltaSettings.isRfq());
            }
        }

        if (fields.contains(StrategyOptionField.CLOSE_POSITION)) {
            if (call) {
                ts.callClosePositionProperty().set(deltaSettings.isTrdClose());
            } else {
                ts.putClosePositionProperty().set(deltaSettings.isTrdClose());
            }
        }

        if (fields.contains(StrategyOptionField.TRADED_CNT)) {
            if (call) {
                ts.callTradedCntLimitProperty().set(deltaSettings.getTrdCntLimit());
            } else {
                ts.putTradedCntLimitProperty().set(deltaSettings.getTrdCntLimit());
            }
        }
    }

    /**
     * Applies a delta-bucketed setting table to the rows, then saves through the strategy that
     * owns those fields. Rows are walked by view index and mapped to model rows, so rows hidden by
     * the gear filter keep their old values. A null or empty field set does nothing.
     */
    public void onDeltaSettingsApply(Map<Integer, DeltaSettingProperty> deltaSettingsMap, double interval, DeltaSettingType type, Set<StrategyOptionField> fields) {
        if (fields == null || fields.isEmpty()) return;
        StrategyOptionField[] optionFields = fields.toArray(new StrategyOptionField[]{});
        if (type == DeltaSettingType.QUOTE) {
            if (!saveStrategyOptionParamCheck()) return;
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                // convertRowIndexToModel is needed because the view may be filtered or sorted
                // differently from the model's row order.
                TStructure ts = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                deltaSettingQuote(ts, deltaSettingsMap, interval, fields, true);
                deltaSettingQuote(ts, deltaSettingsMap, interval, fields, false);
            }
            if (optionFields.length > 0) {
                saveStrategyOption(null, true, optionFields);
                saveStrategyOption(null, false, optionFields);
            }
        } else if (type == DeltaSettingType.ELECTRONIC_EYE) {
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure ts = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                deltaSettingEE(ts, deltaSettingsMap, interval, fields, true);
                deltaSettingEE(ts, deltaSettingsMap, interval, fields, false);
            }
            if (optionFields.length > 0) {
                saveEEStrategyOption(null, true, optionFields);
                saveEEStrategyOption(null, false, optionFields);
            }
        } else if (type == DeltaSettingType.TRADE) {//同步的CLOSE_POSITION，TRADED_CNT信息
            for (int i = 0; i < tgraphTV.getRowCount(); i++) {
                TStructure ts = ((TStructureJtableModel) tgraphTV.getModel()).getRowAt(tgraphTV.convertRowIndexToModel(i));
                deltaSettingTrade(ts, deltaSettingsMap, interval, fields, true);
                deltaSettingTrade(ts, deltaSettingsMap, interval, fields, false);
            }
            // Close-position and traded-count limits belong to the main strategy and are saved
            // through it, while RFQ_ENABLE is saved separately through the RFQ strategy below.
            // Other fields in a TRADE apply are written to rows only.
            StrategyOptionField[] baseOptionFields = fields.stream().filter(k -> k == StrategyOptionField.CLOSE_POSITION || k == StrategyOptionField.TRADED_CNT).collect(Collectors.toList()).toArray(new StrategyOptionField[]{});
            if (baseOptionFields.length > 0) {
                saveStrategyOption(null, true, baseOptionFields);
                saveStrategyOption(null, false, baseOptionFields);
            }
            if (fields.contains(StrategyOptionField.RFQ_ENABLE)) {
                saveRfqStrategyOption(null, true, StrategyOptionField.RFQ_ENABLE);
                saveRfqStrategyOption(null, false, StrategyOptionField.RFQ_ENABLE);
            }
        }
        refreshTable();
    }

    /**
     * Asks the backend, on a background task, to recount traded quantities for the loaded
     * strategy. A false result or a thrown exception shows the fail message. With no strategy id
     * nothing is sent and no message appears.
     */
    private void refreshTradedCnt() {
        logger.info("refresh traded cnt");
        if (!tradeParamCheck(true)) return;
        if (strategyId > 0) {
            Task<Boolean> task = new FRTask<Boolean>() {
                @Override
                protected void failed() {
                    super.failed();
                    alert(resourceBundle.getString("fail"));
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (!getValue()) {
                        alert(resourceBundle.getString("fail"));
                    }
                }

                @Override
                protected Boolean call() {
                    return strategyManager.refreshTradedCount(strategyId);
                }
            };
            processEngine.runAsyncOnBackground(task);

        }
    }

    /**
     * The sorted exchange list is one shared list, used by both the main and the PM
     * price-reference exchange boxes. fieldBinding maps only the five PM spinners, which is what
     * resetSpinner uses to find their initial values.
     */
    private void initBaseData() {
        this.exchangeList.addAll(InstrumentManager.getOptionExchanges());
        this.exchangeList.sort(Comparator.naturalOrder());
        fieldBinding.put(pmInterestRateTF, ConfigField.PM_INTEREST_RATE);
        fieldBinding.put(pmWeight, ConfigField.PM_WEIGHT);
        fieldBinding.put(pmSpread, ConfigField.PM_SPREAD);
        fieldBinding.put(pmOffset, ConfigField.PM_OFFSET);
        fieldBinding.put(pmTick, ConfigField.PM_TICK);
    }

    protected void initComboBox() {
        // exchange change event
        exchangeCB.setItems(exchangeList);
        exchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        exchangeCB.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // Every selection change first empties the next box in the chain, so the lower levels
            // are rebuilt from the new parent choice.
            underlyingCB.getItems().clear();
            if (newValue != null) {
                underlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByExchange(newValue));
                underlyingCB.show();
                underlyingCB.hide();
            }
        });

        underlyingCB.setItems(FXCollections.observableArrayList());
        underlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        // underlying change event
        underlyingCB.getSelectionModel().selectedItemProperty().addListener((ChangeListener<ProductDataDto>) (observable, oldValue, newValue) -> {
            contractCB.getItems().clear();
            if (newValue != null) {
                if (columnSettingsDialog != null) columnSettingsDialog.close();
                Set<String> contracts = InstrumentManager.getUnderlying2ByUnderlying(newValue.getProductId());
                contractCB.getItems().addAll(contracts);
                contractCB.getItems().sort(Comparator.naturalOrder());
                contractCB.show();
                contractCB.hide();
                //报价机，right用户，隐藏交易参数
                if (userDataManager.isTradeUnderlying(newValue.getProductId())) {
                    changeTradeView();
                } else {
                    changeNoTradeView();
                }
            }
            // Example: going from underlying A to B, or from nothing to A, sets the flag to true;
            // selecting A again after A keeps it false.
            underlyingChange = (oldValue == null || !oldValue.equals(newValue));
        });

        contractCB.setItems(FXCollections.observableArrayList());
        contractCB.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            expirationCB.getItems().clear();
            if (newValue != null) {
                expirationCB.getItems().addAll(InstrumentManager.getOptionExpirationByUnderlying2(newValue));
                expirationCB.getItems().sort(Comparator.naturalOrder());
            }
            //判断是否只有一个
            if (expirationCB.getItems() != null && expirationCB.getItems().size() == 1) {
                expirationCB.getSelectionModel().select(0);
            }
            //刷新tab标签
            tab.setText(newValue);
        });

        expirationCB.setItems(FXCollections.observableArrayList());
        expirationCB.setConverter(new MaturityDateConverter());
        expirationCB.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Integer>) (observable, oldValue, newValue) -> {
            // A null expiration, as happens when the contract list is rebuilt or a selection is
            // rejected, clears the tab instead of loading.
            if (newValue == null) {
                clear();
                return;
            }
            boolean isLimit = controllerDispatcher.tgraphContractLimitCheck(this, contractCB.getSelectionModel().getSelectedItem(), newValue);
            // The same contract and expiration are already open in another tab. The deselect is
            // deferred with runLater rather than done inside this selection listener, and the
            // resulting null selection re-enters this listener and runs clear().
            if (isLimit) {
                alert(resourceBundle.getString("selectedInOtherTab"));
                Platform.runLater(() -> expirationCB.getSelectionModel().select(-1));
                return;
            }

            ProductDataDto productDataDto = InstrumentManager.getInstrument(contractCB.getSelectionModel().getSelectedItem());
            // For IDX-type instruments the tab title shows the contract and the expiration joined
            // by a dash instead of the contract alone.
            if (productDataDto != null && productDataDto.isIDX()) {
                tab.setText(String.format("%s-%s", contractCB.getSelectionModel().getSelectedItem(), newValue));
            }
            pricingManager.getTheoVols(
                    underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                    contractCB.getSelectionModel().getSelectedItem(),
                    expirationCB.getSelectionModel().getSelectedItem());
            PricingDto pricingDto = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.PM);
            //恢复tgraph参数
            Integer savedGear = (Integer) PersonalityConfig.TGRAPH_CONTRACT_PARAMS.computeIfAbsent(contractParamKey(), k -> new HashMap<>()).get(gear.getId());
            int gearVal = savedGear != null ? savedGear : (int) (baseManager.getConfigFieldLimit(ConfigField.GEAR).getInitialValue());
            resetSpinnerValue(gear, gearVal);
            // Columns are set up before buildTgraph so the rebuilt table uses the current column
            // configuration. The change flag is cleared right after building.
            initColumns();
            this.buildTgraph(underlyingChange);
            underlyingChange = false;
            //打开订阅
            for (TStructure ts : tgraphList) {
                marketDataHelper.subscribeTopOfBook(ts.getCallProductId());
                marketDataHelper.subscribeTopOfBook(ts.getPutProductId());
            }
            getStrategyOnLoad();
            //订阅持仓
            builderPositionView();
            // Order matters: selecting the price-reference exchange fills the underlying box in
            // its listener, so the underlying can then be found by product id. Selecting that
            // underlying fills the contract box, and the stored contract is selected only if the
            // instrument still exists.
            if (pricingDto != null) {
                resetSpinnerValue(pmInterestRateTF, pricingDto.getInterestRate());
                resetSpinnerValue(pmWeight, pricingDto.getPcWeight());
                resetSpinnerValue(pmSpread, pricingDto.getPcSpread());
                resetSpinnerValue(pmOffset, pricingDto.getPcOffset());
                resetSpinnerValue(pmTick, pricingDto.getPmTick());
                pmPCExchangeCB.getSelectionModel().select(pricingDto.getPcExchange());
                pmPCUnderlyingCB.getSelectionModel().select(pmPCUnderlyingCB.getItems().stream().filter(k -> k.getProductId().equals(pricingDto.getPcUnderlying())).findFirst().orElse(null));
                if (InstrumentManager.getInstrument(pricingDto.getPcContract()) != null) {
                    pmPCContractCB.getSelectionModel().select(pricingDto.getPcContract());
                } else {
                    pmPCContractCB.getSelectionModel().clearSelection();
                }
            } else {
                // With no stored PM pricing, the price-reference boxes default to this tab's own
                // selection, the PM spinners go back to their config initial values, and the
                // resulting pricing is saved as a new PM record.
                pmPCExchangeCB.getSelectionModel().select(exchangeCB.getSelectionModel().getSelectedItem());
                pmPCUnderlyingCB.getSelectionModel().select(underlyingCB.getSelectionModel().getSelectedItem());
                pmPCContractCB.getSelectionModel().select(contractCB.getSelectionModel().getSelectedItem());
                resetSpinner(pmInterestRateTF, pmWeight, pmSpread, pmOffset, pmTick);
                updatePm();
            }

            //创建默认止盈止损时间设定
            if (exchangeCB.getSelectionModel().getSelectedIndex() > -1
                    && underlyingCB.getSelectionModel().getSelectedIndex() > -1
                    && contractCB.getSelectionModel().getSelectedIndex() > -1
                    && expirationCB.getSelectionModel().getSelectedIndex() > -1) {
                timeSettingManager.checkAndCreateDefault(TimeSettingType.STOP_ORDER,
                        exchangeCB.getSelectionModel().getSelectedItem(),
                        underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                        contractCB.getSelectionModel().getSelectedItem(),
                        expirationCB.getSelectionModel().getSelectedItem());
                // Once all four selectors have a selection, a default stop-order time setting is
                // ensured for this key and the same four keys are stored in param.
                param.set(
                        exchangeCB.getSelectionModel().getSelectedItem(),
                        underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                        contractCB.getSelectionModel().getSelectedItem(),
                        expirationCB.getSelectionModel().getSelectedItem());
            }

        });

        pmPCExchangeCB.setItems(exchangeList);
        pmPCExchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        // The price-reference chain lists underlyings of the chosen futures exchange, which is not
        // necessarily the option exchange list.
        pmPCExchangeCB.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            pmPCUnderlyingCB.getItems().clear();
            if (newValue != null) {
                pmPCUnderlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByFutureExchange(newValue));
            }
        });

        pmPCUnderlyingCB.setItems(FXCollections.observableArrayList());
        pmPCUnderlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        pmPCUnderlyingCB.getSelectionModel().selectedItemProperty().addListener((ChangeListener<ProductDataDto>) (observable, oldValue, newValue) -> {
            pmPCContractCB.getItems().clear();
            if (newValue != null) {
                pmPCContractCB.getItems().addAll(InstrumentManager.getFutrueByUnderlying(newValue.getProductId()));
                pmPCContractCB.getItems().sort(Comparator.naturalOrder());
            }
        });

        pmPCContractCB.setItems(FXCollections.observableArrayList());
        // The market data panel shows only the chosen price-reference contract: it is emptied,
        // then that one product is added.
        pmPCContractCB.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                marketDataTVController.clean();
                marketDataTVController.addProduct(newValue);
            }
        });

        portfolio.setItems(userDataManager.getPortfolioPropertyList());
        portfolio.setConverter(new PortfolioConverter());
        portfolio.getSelectionModel().selectedItemProperty().addListener((ChangeListener<PortfolioProperty>) (observable, oldValue, newValue) -> {

            // Leaving a portfolio tears down its position table before the new one is built.
            if (oldValue != null) {
                ((PositionTVController) positionTVDialog.getController()).destroyTV();
            }
            if (newValue != null) {
                // Strategy parameters are saved under the new portfolio and the trade list
                // reloaded only when no table load is in progress.
                if (!tableLoading.get()) {
                    saveStrategyOnPortfolioChange();
                    initTransactionDetails();
                }
                // Every row's call and put position properties are replaced with the new
                // portfolio's positions and rebound, so the table shows that portfolio.
                if (tgraphList.size() > 0) {
                    for (TStructure ts : tgraphList) {
                        ts.setCallPositionProp(positionManager.getPositionProperty(userDataManager.getUserId(), newValue.getId(), ts.getCallProductId()));
                        ts.setPutPositionProp(positionManager.getPositionProperty(userDataManager.getUserId(), newValue.getId(), ts.getPutProductId()));
                        ts.bindCallPosition();
                        ts.bindPutPosition();
                    }
                }
                builderPositionView();
            }
        });
    }

    /**
     * Builds the PM pricing from the committed spinner values, saves it, then notifies the
     * dispatcher with the same object.
     */
    private void updatePm() {
        PricingDto pm = getPm();
        pricingManager.savePricing(pm, PricingType.PM, false);
        controllerDispatcher.onPMUpdate(this, pm);
    }

    /**
     * Values come from spinnerSavedValue rather than the spinner editors, so text still being
     * typed is not included. All leg and reference price types are fixed to BID.
     */
    private PricingDto getPm() {
        PricingDto pm = new PricingDto();
        pm.setUserId(processEngine.getUserId());
        pm.setType(PricingType.PM);
        pm.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
        pm.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
        pm.setContract(contractCB.getSelectionModel().getSelectedItem());
        pm.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
        pm.setCallPriceType(PricingPriceType.BID);
        pm.setPutPriceType(PricingPriceType.BID);

        pm.setInterestRate(spinnerSavedValue.get(pmInterestRateTF).doubleValue());
        pm.setPcExchange(pmPCExchangeCB.getSelectionModel().getSelectedItem());
        pm.setPcUnderlying(pmPCUnderlyingCB.getSelectionModel().getSelectedItem().getProductId());
        pm.setPcContract(pmPCContractCB.getSelectionModel().getSelectedItem());
        pm.setPcWeight(spinnerSavedValue.get(pmWeight).doubleValue());
        pm.setPcSpread(spinnerSavedValue.get(pmSpread).doubleValue());
        pm.setPcOffset(spinnerSavedValue.get(pmOffset).intValue());
        pm.setPmTick(spinnerSavedValue.get(pmTick).intValue());
        pm.setPcCallPriceType(PricingPriceType.BID);
        pm.setPcPutPriceType(PricingPriceType.BID);

        return pm;
    }

    /**
     * Loads the quote, electronic-eye and RFQ parameters for the current selection, in that order.
     */
    protected void getStrategyOnLoad() {
        getStrategyParam();
        getEEStrategyParam();
        getRfqStrategyParam();
    }

    /**
     * Only the quote and electronic-eye parameters are saved on a portfolio change; RFQ parameters
     * are not part of this call.
     */
    protected void saveStrategyOnPortfolioChange() {
        saveStrategyParam();
        saveEEStrategyParam();
    }


    /**
     * Each spinner is matched by identity to its ConfigField, which supplies min, max, initial
     * value, step and digits, and gets a change callback routed by spinner.
     */
    protected void initSpinner(Spinner<Double>... spinners) {
        for (Spinner<Double> spinner : spinners) {
            ConfigField configField = null;
            if (spinner == pmWeight) {
                configField = ConfigField.PM_WEIGHT;
            } else if (spinner == pmSpread) {
                configField = ConfigField.PM_SPREAD;
            } else if (spinner == pmInterestRateTF) {
                configField = ConfigField.PM_INTEREST_RATE;
            } else if (spinner == pmOffset) {
                configField = ConfigField.PM_OFFSET;
            } else if (spinner == pmTick) {
                configField = ConfigField.PM_TICK;
            } else if (spinner == gear) {
                configField = ConfigField.GEAR;
            } else if (spinner == hungDepth) {
                configField = ConfigField.HUNG_DEPTH;
            } else if (spinner == tradedCntTotal) {
                configField = ConfigField.TRADED_CNT_TOTAL;
            } else if (spinner == rfqQuantity) {
                configField = ConfigField.RFQ_QUANTITY;
            } else if (spinner == rfqIntervalSec) {
                configField = ConfigField.RFQ_INTERVAL_SEC;
            } else if (spinner == rfqRandomSec) {
                configField = ConfigField.RFQ_RANDOM_SEC;
            }
            if (configField != null) {
                ConfigFieldLimitDto fieldLimit = baseManager.getConfigFieldLimit(configField);
                if (fieldLimit != null) {
                    SpinnerUtil.initSpinner(spinnerSavedValue, spinner,
                            fieldLimit.getMin(),
                            fieldLimit.getMax(),
                            fieldLimit.getInitialValue(),
                            fieldLimit.getStep(),
                            fieldLimit.getDigits(),
                            (oldVal, newVal) -> {
                                // Setting an equal value does nothing, so resetting a spinner to
                                // its current value triggers no save.
                                if (oldVal != null && oldVal.equals(newVal)) {
                                    return;
                                }
                                // Hung depth and the traded-count total are saved through the
                                // quote strategy. A new total also recolours the total label and
                                // every cached traded-count cell against the new limit.
                                if (spinner == hungDepth || spinner == tradedCntTotal) {
                                    saveStrategyParam();
                                    if (spinner == tradedCntTotal) {
                                        tradedCntTotalStyleShow();
                                        tradedCntAllStyleShow(newVal.intValue());
                                    }
                                } else if (spinner == rfqQuantity || spinner == rfqIntervalSec || spinner == rfqRandomSec) {
                                    saveRfqStrategyParam();
                                } else if (spinner == gear) {
                                    gearShow();
                                } else if (spinner == pmTick || spinner == pmOffset) {
                                    if (!baseParamCheck(true)) return;
                                    updatePm();
                                }
                            });
                }
            }
        }
    }

    /**
     * Stores the new limit in the renderer's static map for this table and recolours every cached
     * traded-count cell component. The flag passed to makeTrdCntStyle is whether the cell's column
     * id equals the key built for MM_TRADED_CNT with flag true. Keying by the table's identity
     * hash gives each tab its own entries.
     */
    void tradedCntAllStyleShow(int tradedCntTotalLimit) {
        if (tgraphTV == null) return;
        int tableKey = System.identityHashCode(tgraphTV);
        TradedCntRenderer.tradedCntTotalLimits.put(tableKey, tradedCntTotalLimit);
        Table<Integer, String, Component> cellTable = TradedCntRenderer.cells.computeIfAbsent(tableKey, k -> HashBasedTable.create());
        Set<Integer> keys = cellTable.rowKeySet();
        for (Integer modelRow : keys) {
            Map<String, Component> cells = cellTable.row(modelRow);
            TStructure ts = tStructureJtableModel.getRowAt(modelRow);
            for (Map.Entry<String, Component> entry : cells.entrySet()) {
                String columnId = entry.getKey();
                Component tc = entry.getValue();
                Color style = TradedCntRenderer.makeTrdCntStyle(tableKey, ts,
                        TradedCntRenderer.genCellColumnKey(TStructureColumn.MM_TRADED_CNT.getColumnKey(), true).equals(columnId));
                TradedCntRenderer.setStyle(tc, style);
            }
        }
    }

    /**
     * Limits the table to the ATM strike plus gear rows on each side and stores the gear under
     * this selection's key. The filter is removed when the gear is 0 or the ATM strike is missing,
     * zero, NaN or infinite.
     */
    void gearShow() {
        if (expirationCB.getSelectionModel().getSelectedIndex() < 0
                || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                || contractCB.getSelectionModel().getSelectedIndex() < 0
                || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        // Selection is cleared first because the filter changes which view rows exist.
        tgraphTV.clearSelection();
        // Example: gear 2, twelve rows, ATM at row 5 gives rows 3 to 7. If no row's strike equals
        // the ATM strike, index stays -1 and rows 0 to 1 are kept together with the ATM key.
        int val = spinnerSavedValue.get(gear).intValue();
        int tableKey = System.identityHashCode(tgraphTV);
        Double atmPrevSettleStrike = StrikeRenderer.atmPrevSettleStrikes.get(tableKey);
        if (atmPrevSettleStrike == null || Double.isNaN(atmPrevSettleStrike)
                || Double.isInfinite(atmPrevSettleStrike) || atmPrevSettleStrike == 0 || val == 0) {//不显示
            if (tgraphTV.getRowSorter() != null) {
                // The filter is installed later on the Swing event thread, since the table is a
                // Swing component.
                SwingUtilities.invokeLater(() -> ((TableRowSorter) tgraphTV.getRowSorter()).setRowFilter(null));
            }
        } else {
            int index = -1;
            Set<Long> sets = new HashSet<>();
            // Strikes are compared as longs of strike * PRICE_MULTIPLE, truncated, on both sides, so
            // identical doubles always match. The ATM strike is in the set even when no row has
            // it.
            sets.add((long) (atmPrevSettleStrike * PRICE_MULTIPLE));
            for (int i = 0; i < tgraphList.size(); i++) {
                TStructure ts = tgraphList.get(i);
                // The ATM row is found by exact double equality with the stored strike.
                if (ts.getStrike() == atmPrevSettleStrike) {
                    index = i;
                    break;
                }
            }
            int start = Math.max(0, index - val);
            int end = Math.min(tgraphList.size() - 1, index + val);
            //index(-3, 3) = -3 -2 -1 0 1 2 3
            for (int i = start; i <= end; i++) {
                sets.add((long) (tgraphList.get(i).getStrike() * PRICE_MULTIPLE));
            }

            // The filter reads the strike from the first model column mapped to STRIKE.
            final int strikeColumnIndex = ((TStructureJtableModel) tgraphTV.getModel()).getColumnIndex(TStructureColumn.STRIKE)[0];
            //设置筛选器
            RowFilter<TStructureJtableModel, TStructure> filter = new RowFilter<TStructureJtableModel, TStructure>() {
                @Override
                public boolean include(Entry entry) {
                    double strike = (double) entry.getValue(strikeColumnIndex);
                    return sets.contains((long) (strike * PRICE_MULTIPLE));
                }
            };
            if (tgraphTV.getRowSorter() != null) {
                SwingUtilities.invokeLater(() -> ((TableRowSorter) tgraphTV.getRowSorter()).setRowFilter(filter));
            }
        }
        //记录
        Map<String, Object> param = PersonalityConfig.TGRAPH_CONTRACT_PARAMS.computeIfAbsent(contractParamKey(), k -> new HashMap<>());
        param.put(gear.getId(), val);
    }

    /**
     * The joined key, for example exchange A, product B, contract C and expiration 1, reads
     * "A_B_C_1". Guava's Joiner rejects null parts, so all four selectors must have a selection,
     * and the underlying must be selected for its product id to be read.
     */
    public String contractParamKey() {
        return Joiner.on("_").join(Arrays.asList(
                exchangeCB.getSelectionModel().getSelectedItem(),
                underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                contractCB.getSelectionModel().getSelectedItem(),
                expirationCB.getSelectionModel().getSelectedItem()));
    }

    /**
     * Enables every trading control, then rebuilds the visible column set for the trade layout and
     * reloads the table columns from it.
     */
    protected void changeTradeView() {
        quoteOnOff.setDisable(false);
        eeOnOff.setDisable(false);
        portfolio.setDisable(false);
        hungDepth.setDisable(false);
        tradedCntRefresh.setDisable(false);
        tradedCntTotal.setDisable(false);
        rfqOnOff.setDisable(false);
        rfqAuto.setDisable(false);
        rfqQuantity.setDisable(false);
        rfqIntervalSec.setDisable(false);
        rfqRandomSec.setDisable(false);
        deltaSettings.setDisable(false);
        timeSettings.setDisable(false);
        initCloumn(true);
        reloadColumn(columnVisibleConfig);//刷新配置
    }

    /**
     * Disables every trading control, then rebuilds the visible column set for the non-trade
     * layout and reloads it.
     */
    protected void changeNoTradeView() {
        quoteOnOff.setDisable(true);
        eeOnOff.setDisable(true);
        portfolio.setDisable(true);
        hungDepth.setDisable(true);
        tradedCntRefresh.setDisable(true);
        tradedCntTotal.setDisable(true);
        rfqOnOff.setDisable(true);
        rfqAuto.setDisable(true);
        rfqQuantity.setDisable(true);
        rfqIntervalSec.setDisable(true);
        rfqRandomSec.setDisable(true);
        deltaSettings.setDisable(true);
        timeSettings.setDisable(true);
        initCloumn(false);
        reloadColumn(columnVisibleConfig);//刷新配置
    }

    /**
     * The subclass fills columnGroupConfig for the chosen layout, and every column it lists is
     * marked visible. The list is then sorted by enum ordinal, so display order follows
     * TStructureColumn's declaration order rather than group order; a column listed in two groups
     * is added twice to the list but once to the map.
     */
    private void initCloumn(boolean tradeView) {
        initCloumnGroupConfig(tradeView);
        columnVisibleList.clear();
        columnVisibleConfig.clear();
        for (List<TStructureColumn> value : columnGroupConfig.values()) {
            for (TStructureColumn structureColumn : value) {
                columnVisibleConfig.put(structureColumn, true);
            }
            columnVisibleList.addAll(value);
        }
        columnVisibleList.sort(Comparator.comparingInt(Enum::ordinal));
    }

    protected void initTransactionDetails() {
        PortfolioProperty pp = portfolio.getSelectionModel().getSelectedItem();
        if (pp == null) return;
        // Trades are loaded only for positive portfolio ids, filtered to the current contract.
        if (pp.getId() > 0) {
            TransactionDetailTVController controller = (TransactionDetailTVController) tradedDialog.getController();
            controller.initOptionTradeByPortfolio(pp.getId(), this.contractCB.getSelectionModel().getSelectedItem());
        }
    }

    /**
     * With no portfolio selected the position table is torn down; otherwise it is rebuilt with the
     * column sort saved for the position window. The id is read now and the table work runs later
     * on the FX thread.
     */
    private void builderPositionView() {
        if (portfolio.getSelectionModel().getSelectedItem() == null) {
            Platform.runLater(() -> ((PositionTVController) positionTVDialog.getController()).destroyTV());
            return;
        }
        int portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
        Platform.runLater(() -> ((PositionTVController) positionTVDialog.getController()).buildTV(userDataManager.getUserId(), portfolioId, param.getChildrenColumnSort().get(StageWindow.POSITION_TV.name())));
    }

    /**
     * Rebinds the bid and ask traded totals and every row's call and put trade relations to the
     * quote strategy. With no loaded strategy id nothing changes.
     */
    void bindStrategy() {
        if (strategyId <= 0) return;

        tradedBidCntTotal.unbind();
        tradedBidCntTotal.bind(strategyHelper.getTradedCntTotal(strategyId, Side.BUY));
        tradedAskCntTotal.unbind();
        tradedAskCntTotal.bind(strategyHelper.getTradedCntTotal(strategyId, Side.SELL));

        for (TStructure ts : tgraphList) {
            TradeRelationProperty callTrp = strategyHelper.getTradedRelation(strategyId, ts.getCallProductId());
            ts.setCallTradeRelation(callTrp);
            ts.bindCall();
            TradeRelationProperty putTrp = strategyHelper.getTradedRelation(strategyId, ts.getPutProductId());
            ts.setPutTradeRelation(putTrp);
            ts.bindPut();
        }
    }

    /**
     * Attaches the electronic-eye strategy's trade relations to each leg and rebinds the legs, the
     * same way the quote strategy binding does.
     */
    void bindEEStrategy() {
        if (eeStrategyId <= 0) return;

        for (TStructure ts : tgraphList) {
            TradeRelationProperty eeCallTrp = strategyHelper.getTradedRelation(eeStrategyId, ts.getCallProductId());
            ts.setCallEERelation(eeCallTrp);
            ts.bindCall();
            TradeRelationProperty eePutTrp = strategyHelper.getTradedRelation(eeStrategyId, ts.getPutProductId());
            ts.setPutEERelation(eePutTrp);
            ts.bindPut();
        }
    }

    /**
     * Sets the RFQ relations on each leg without calling the row bind methods.
     */
    void bindRfqStrategy() {
        if (rfqStrategyId <= 0) return;
        for (TStructure ts : tgraphList) {
            TradeRelationProperty callTrp = strategyHelper.getTradedRelation(rfqStrategyId, ts.getCallProductId());
            ts.setCallRfqRelation(callTrp);
            TradeRelationProperty putTrp = strategyHelper.getTradedRelation(rfqStrategyId, ts.getPutProductId());
            ts.setPutRfqRelation(putTrp);
        }
    }

    /**
     * With no template, hung depth and traded-count total go back to their config initial values;
     * otherwise only the first template is used. The renderer's limit for this table is updated
     * too, so cell colours match the spinner.
     */
    protected void reloadStrategyParam(TemplateBaseTrading... tbts) {
        int tableKey = System.identityHashCode(tgraphTV);
        if (tbts.length == 0) {
            resetSpinnerValue(hungDepth, baseManager.getConfigFieldLimit(ConfigField.HUNG_DEPTH).getInitialValue());
            resetSpinnerValue(tradedCntTotal, baseManager.getConfigFieldLimit(ConfigField.TRADED_CNT_TOTAL).getInitialValue());
            TradedCntRenderer.tradedCntTotalLimits.put(tableKey, (int) baseManager.getConfigFieldLimit(ConfigField.TRADED_CNT_TOTAL).getInitialValue());
        } else {
            TemplateBaseTrading tbt = tbts[0];
            resetSpinnerValue(hungDepth, tbt.getHungDepth());
            resetSpinnerValue(tradedCntTotal, tbt.getTradedCntTotal());
            TradedCntRenderer.tradedCntTotalLimits.put(tableKey, tbt.getTradedCntTotal());
        }
    }

    /**
     * With no RFQ template the auto flag is cleared and the three spinners take config initial
     * values; otherwise the first template supplies all four.
     */
    protected void reloadRfqStrategyParam(RfqTrading... tbts) {

        if (tbts.length == 0) {
            rfqAuto.setSelected(false);
            resetSpinnerValue(rfqQuantity, baseManager.getConfigFieldLimit(ConfigField.RFQ_QUANTITY).getInitialValue());
            resetSpinnerValue(rfqIntervalSec, baseManager.getConfigFieldLimit(ConfigField.RFQ_INTERVAL_SEC).getInitialValue());
            resetSpinnerValue(rfqRandomSec, baseManager.getConfigFieldLimit(ConfigField.RFQ_RANDOM_SEC).getInitialValue());
        } else {
            RfqTrading tbt = tbts[0];
            rfqAuto.setSelected(tbt.isRfqAuto());
            resetSpinnerValue(rfqQuantity, tbt.getRfqQuantity());
            resetSpinnerValue(rfqIntervalSec, tbt.getRfqIntervalSec());
            resetSpinnerValue(rfqRandomSec, tbt.getRfqRandomSec());
        }
    }

    @SafeVarargs
    protected final void resetSpinner(Spinner<Double>... spinners) {
        for (Spinner<Double> spinner : spinners) {
            ConfigField configField = fieldBinding.get(spinner);
            ConfigFieldLimitDto fieldLimit;
            if (configField == null || (fieldLimit = baseManager.getConfigFieldLimit(configField)) == null) {
                resetSpinnerValue(spinner, 0d);
            } else {
                resetSpinnerValue(spinner, fieldLimit.getInitialValue());
            }
        }
    }

    @Override
    protected void resetSpinnerValue(Spinner<Double> spinner, double val) {
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        if (spinner.getValueFactory() != null)
            spinner.getValueFactory().setValue(val);
    }

    /**
     * Selects the default portfolio for the selected underlying's product id; with no underlying
     * nothing changes.
     */
    void selectDefaultPortfolio() {
        ProductDataDto productDataDto = underlyingCB.getSelectionModel().getSelectedItem();
        if (productDataDto != null) {
            portfolio.getSelectionModel().select(userDataManager.getDefaultPortfolioProperty(productDataDto.getProductId()));
        }
    }

    /**
     * Checks the four contract selectors, then the portfolio. Only the first failure is reported,
     * and its message is shown later on the FX thread.
     */
    protected boolean tradeParamCheck(boolean alert) {
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                || contractCB.getSelectionModel().getSelectedIndex() < 0
                || expirationCB.getSelectionModel().getSelectedIndex() < 0) {

            if (alert) {
                Platform.runLater(() -> alert(resourceBundle.getString("PleaseSelectContract")));
            }
            return false;
        }
        if (portfolio.getSelectionModel().getSelectedIndex() < 0) {
            if (alert) {
                Platform.runLater(() -> alert(resourceBundle.getString("PleaseSelectPortfolio")));
            }
            return false;
        }
        return true;
    }


    /**
     * Same contract check as tradeParamCheck but without requiring a portfolio, for actions such
     * as saving PM pricing.
     */
    protected boolean baseParamCheck(boolean alert) {
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                || contractCB.getSelectionModel().getSelectedIndex() < 0
                || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            if (alert) {
                Platform.runLater(() -> alert(resourceBundle.getString("PleaseSelectContract")));
            }
            return false;
        }
        return true;
    }
}
