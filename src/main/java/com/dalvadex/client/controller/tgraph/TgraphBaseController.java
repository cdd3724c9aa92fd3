/*
 * Drives an options chain table whose rows hold a strike with call and put sides, and links the
 * table's selections and edits to three server strategies: the main one, an EE one and an RFQ one.
 * Their ids (strategyId, eeStrategyId, rfqStrategyId) are the state these methods share. Query and
 * save methods set the ids; start, stop and option-save methods read them. Each server request
 * runs in an FRTask passed to processEngine.runAsyncOnBackground, and the UI is updated in
 * succeeded or failed. The EE strategy is saved as a child of the main one, so the main id must be
 * positive first. The strike nearest the underlying price is written to StrikeRenderer's static
 * maps, keyed by table identity, for highlighting.
 */
package com.dalvadex.client.controller.tgraph;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.ColumnSettingsController;
import com.dalvadex.client.controller.ColumnTemplateController;
import com.dalvadex.client.controller.SelectionController;
import com.dalvadex.client.controller.TransactionDetailTVController;
import com.dalvadex.client.model.SelectedContract;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.renderer.StrikeRenderer;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.common.constants.StrategyOptionField;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.dto.StrategyOptionDto;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.model.strategy.RfqTrading;
import com.dalvadex.common.service.product.InstrumentManager;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.stage.Modality;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for portfolio changes so that the portfolio selector and the traded dialog stay in step
 * with edits made elsewhere. The combo boxes, tgraphList, the table model and the strategy ids
 * used here are inherited.
 */
public abstract class TgraphBaseController extends TgraphTableInit implements PortfolioChangeListener {

    @Override
    protected void showingCommonTrading() {
        // Resolves the product from the selected cell, or from the superclass fallback, and opens
        // nothing when no product id results.
        String productId = getSelectProduct();
        if (StringUtils.isEmpty(productId)) {
            return;
        }
        // Zero is passed on unchanged to mean that no portfolio is selected.
        int portfolioId = 0;
        PortfolioProperty pp = portfolio.getSelectionModel().getSelectedItem();
        if (pp != null) {
            portfolioId = pp.getId();
        }

        showCommonTrading(productId, portfolioId, true);
    }

    @Override
    protected String getSelectProduct() {
        // The selected view column and row are converted to model indices, so the lookup still
        // finds the right strike and side after the table is sorted or its columns are moved.
        int modelCol = tgraphTV.convertColumnIndexToModel(tgraphTV.getSelectedColumn());
        PutOrCall putOrCall = tStructureJtableModel.getPutOrCallAt(modelCol);
        int modelRow = tgraphTV.convertRowIndexToModel(tgraphTV.getSelectedRow());
        TStructure tStructure = tStructureJtableModel.getRowAt(modelRow);

        // The cell is not on a call or put column, or no row resolved, so the product choice is
        // left to the superclass.
        if (tStructure == null || putOrCall == null || putOrCall == PutOrCall.NULL_VAL) {
            return super.getSelectProduct();
        }
        String productId;
        // Null and NULL_VAL are ruled out above, so any value other than CALL picks the put
        // product of the row.
        if (putOrCall == PutOrCall.CALL) {
            productId = tStructure.getCallProductId();
        } else {
            productId = tStructure.getPutProductId();
        }
        return productId;
    }

    @Override
    protected void showingQuickOrder() {
        // Resolves the cell the same way getSelectProduct does. There is no fallback here, though:
        // a quick order opens only for a cell on a call or put side of a real row.
        int modelCol = tgraphTV.convertColumnIndexToModel(tgraphTV.getSelectedColumn());
        PutOrCall putOrCall = tStructureJtableModel.getPutOrCallAt(modelCol);
        int modelRow = tgraphTV.convertRowIndexToModel(tgraphTV.getSelectedRow());
        TStructure tStructure = tStructureJtableModel.getRowAt(modelRow);
        if (tStructure == null || putOrCall == null || putOrCall == PutOrCall.NULL_VAL) {
            return;
        }

        int portfolioId = 0;
        PortfolioProperty pp = portfolio.getSelectionModel().getSelectedItem();
        if (pp != null) {
            portfolioId = pp.getId();
        }

        String productId;
        if (putOrCall == PutOrCall.CALL) {
            productId = tStructure.getCallProductId();
        } else {
            productId = tStructure.getPutProductId();
        }

        showQuickTrading(productId, portfolioId, true);
    }

    @Override
    protected void stopStrategy() {
        // The same task pattern is used throughout. call() runs the server request in the
        // background, and succeeded and failed are the JavaFX Task callbacks on the application
        // thread. An exception shows the generic failure text. A false result from the strategy
        // manager is reported as unauthorized.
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
                    alert(resourceBundle.getString("user.unauthorized"));
                    return;
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.stop(strategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void startStrategy() {
        // A local trade-authorization check runs only when an underlying is selected. With no
        // underlying selected, the request goes straight to the strategy manager, and its boolean
        // result decides which alert appears.
        if (underlyingCB.getSelectionModel().getSelectedIndex() > -1) {
            // MarketMakerController instances are checked against the market-maker quote config.
            // Every other subclass is checked against the base trading quote config.
            final TradeConfigType tradeConfigType = this instanceof MarketMakerController ? TradeConfigType.MARKET_MAKER_QUOTE : TradeConfigType.BASE_TRADING_QUOTE;
            if (!userDataManager.isTradeAuth(underlyingCB.getSelectionModel().getSelectedItem().getProductId(), tradeConfigType)) {
                alert(resourceBundle.getString("user.unauthorized"));
                return;
            }
        }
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
                    alert(resourceBundle.getString("user.unauthorized"));
                    return;
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.start(strategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void stopEEStrategy() {
        // Stops the EE strategy by its own id. Unlike the main stop, a false result here shows the
        // generic failure text, not the unauthorized one.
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
                    return;
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.stop(eeStrategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void startEEStrategy() {
        if (underlyingCB.getSelectionModel().getSelectedIndex() > -1) {
            // Same guard as startStrategy, but with the EE config types. A refusal from the server
            // is shown as a plain failure.
            final TradeConfigType tradeConfigType = this instanceof MarketMakerController ? TradeConfigType.MARKET_MAKER_EE : TradeConfigType.BASE_TRADING_EE;
            if (!userDataManager.isTradeAuth(underlyingCB.getSelectionModel().getSelectedItem().getProductId(), tradeConfigType)) {
                alert(resourceBundle.getString("user.unauthorized"));
                return;
            }
        }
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
                    return;
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.start(eeStrategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void stopRfqStrategy() {
        // Stops the RFQ strategy. Both an exception and a false result show the generic failure
        // text.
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
                    return;
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.stop(rfqStrategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void startRfqStrategy() {
        // The RFQ start does no local authorization check, unlike the main and EE starts. An
        // exception shows OperationFailed, and a false result shows unauthorized.
        Task<Boolean> task = new FRTask<Boolean>() {
            @Override
            protected void failed() {
                super.failed();
                alert(resourceBundle.getString("OperationFailed"));
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (!getValue()) {
                    alert(resourceBundle.getString("user.unauthorized"));
                    return;
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.start(rfqStrategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {
        final PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        // Uses reference comparison, so it reacts only when the removed object is the exact
        // instance now selected. It then switches to the default portfolio of the selected
        // underlying. With no underlying selected, the selection is left as it is.
        if (portfolioSelected == portfolioProperty) {
            final ProductDataDto productDataDto = underlyingCB.getSelectionModel().getSelectedItem();
            if (productDataDto != null) {
                portfolio.getSelectionModel().select(userDataManager.getDefaultPortfolioProperty(productDataDto.getProductId()));
            }
        }
    }

    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        final PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        // Only a rename of the selected portfolio changes the prompt text. The traded dialog's
        // table is refreshed on every rename, whichever portfolio changed, and its controller is
        // assumed to be a TransactionDetailTVController.
        if (portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
        }

        ((TransactionDetailTVController) tradedDialog.getController()).refreshTable();
    }

    @Override
    public void initAtmPrevSettleStrike () {
        // Marks the strike nearest the selected contract's prior settlement price. The price is
        // rejected when it is NaN, not positive, or Double.MAX_VALUE, and the stored mark is then
        // left unchanged.
        if (contractCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        //find the ATM strike Px
        ProductDataDto underlying2 = InstrumentManager.getInstrument(contractCB.getSelectionModel().getSelectedItem());
        if (underlying2 == null || Double.isNaN(underlying2.getPriorSettlPx()) || underlying2.getPriorSettlPx() <= 0 || underlying2.getPriorSettlPx() == Double.MAX_VALUE) {
            return;
        }
        // Scans every row for the smallest distance to the settlement price, skipping NaN,
        // infinite and zero strikes. For example, a settle of 102.5 with strikes 95, 100 and 105
        // gives distances 7.5, 2.5 and 2.5. The strict less-than keeps the first tie, so 100 is
        // chosen.
        TStructure minTs = null;
        double min = Double.POSITIVE_INFINITY;
        for (TStructure ts : tgraphList) {
            if (Double.isNaN(ts.getStrike()) || Double.isInfinite(ts.getStrike()) || ts.getStrike() == 0) {
                continue;
            }
            double cal = Math.abs(ts.getStrike() - underlying2.getPriorSettlPx());
            if (cal < min) {
                minTs = ts;
                min = cal;
            }
        }

        if (minTs == null) {
            return;
        }
        // The table's identity hash is the key both here and in StrikeRenderer, so several open
        // tables each keep their own mark.
        int tableKey = System.identityHashCode(tgraphTV);
        StrikeRenderer.atmPrevSettleStrikes.put(tableKey, minTs.getStrike());
    }

    @Override
    public void underlying2LastPxChange(String productId, double lastPx) {
        // Ignores price ticks for any product other than the selected contract, and ignores all
        // ticks when no contract is selected.
        if (contractCB.getSelectionModel().getSelectedIndex() < 0 || !contractCB.getSelectionModel().getSelectedItem().equals(productId)) {
            return;
        }

        underlying2LastPxChange(lastPx);
    }

    @Override
    protected void underlying2LastPxChange(double price) {
        // NaN is taken as a request to recompute from the cached top of book. If that book's last
        // price is NaN too, every distance below is NaN, no comparison succeeds, minTs stays null,
        // and the method returns early.
        if (Double.isNaN(price)) {
            String productId = contractCB.getSelectionModel().getSelectedItem();
            if (StringUtils.isEmpty(productId)) {
                return;
            }
            //find the ATM lastPx
            TopOfBookDto topOfBookDto = marketDataManager.getTopOfBook(productId);
            if (topOfBookDto == null) {
                return;
            }
            price = topOfBookDto.getLastPx();
        }
        // Same nearest-strike search as for the settlement price. For example, a last price of 101
        // against strikes 100 and 102.5 gives distances 1 and 1.5, so 100 becomes the ATM strike.
        TStructure minTs = null;
        double min = Double.POSITIVE_INFINITY;
        for (TStructure ts : tgraphList) {
            if (Double.isNaN(ts.getStrike()) || Double.isInfinite(ts.getStrike()) || ts.getStrike() == 0) {
                continue;
            }
            double cal = Math.abs(ts.getStrike() - price);
            if (cal < min) {
                minTs = ts;
                min = cal;
            }
        }

        if (minTs == null) {
            return;
        }
        int tableKey = System.identityHashCode(tgraphTV);
        StrikeRenderer.atmStrikes.put(tableKey, minTs.getStrike());
        // Restyles every cell component already cached for this table so the new ATM mark shows at
        // once. computeIfAbsent puts an empty map in place when none exists, so the loop then
        // simply does nothing. The map keys are model rows, resolved back to their strikes.
        Map<Integer, Component> cells = StrikeRenderer.cells.computeIfAbsent(tableKey, k -> new ConcurrentHashMap<>());
        for (Map.Entry<Integer, Component> entry : cells.entrySet()) {
            Integer modelRow = entry.getKey();
            TStructure ts = tStructureJtableModel.getRowAt(modelRow);
            Component tc = entry.getValue();
            StrikeRenderer.setStyle(tableKey, tc, ts.getStrike());
        }
    }

    /**
     * Returns null unless a non-empty contract and a positive expiration are both selected, so
     * callers must check for null.
     */
    public SelectedContract getSelectContract() {
        String contract = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        SelectedContract sc = null;
        if (StringUtils.isNotEmpty(contract) && expiration != null && expiration > 0) {
            sc = new SelectedContract();
            sc.setContract(contract);
            sc.setExpiration(expiration);
        }
        return sc;
    }
    /**
     * Applies a pricing-model update only when all four selectors are set and the update's
     * exchange, underlying, contract and expiration all match them. Updates for any other chain
     * are dropped.
     */
    public void onPMUpdate (PricingDto pricingDto) {

        if (StringUtils.isEmpty(exchangeCB.getSelectionModel().getSelectedItem())
                || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                || StringUtils.isEmpty(contractCB.getSelectionModel().getSelectedItem())
                || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        if (!pricingDto.getExchange().equals(exchangeCB.getSelectionModel().getSelectedItem())
                || !pricingDto.getUnderlying().equals(underlyingCB.getSelectionModel().getSelectedItem().getProductId())
                || !pricingDto.getContract().equals(contractCB.getSelectionModel().getSelectedItem())
                || pricingDto.getExpiration() != expirationCB.getSelectionModel().getSelectedItem()
        ) {
            return;
        }
        // The spinners are reset directly. The combo-box selections below are deferred to the
        // application thread.
        resetSpinnerValue(pmInterestRateTF, pricingDto.getInterestRate());
        resetSpinnerValue(pmWeight, pricingDto.getPcWeight());
        resetSpinnerValue(pmSpread, pricingDto.getPcSpread());
        resetSpinnerValue(pmOffset, pricingDto.getPcOffset());
        resetSpinnerValue(pmTick, pricingDto.getPmTick());

        FXUtil.runLaterOnApplicationThread(() -> {
            pmPCExchangeCB.getSelectionModel().select(pricingDto.getPcExchange());
            // The underlying is matched by product id among the combo's items. When nothing
            // matches, null is selected, which clears the choice.
            pmPCUnderlyingCB.getSelectionModel().select(pmPCUnderlyingCB.getItems().stream().filter(k -> k.getProductId().equals(pricingDto.getPcUnderlying())).findFirst().orElse(null));
            // The contract is selected only if InstrumentManager knows it. Otherwise the selection
            // is cleared so that an earlier contract does not stay shown.
            if (InstrumentManager.getInstrument(pricingDto.getPcContract()) != null) {
                pmPCContractCB.getSelectionModel().select(pricingDto.getPcContract());
            } else {
                pmPCContractCB.getSelectionModel().clearSelection();
            }
        });

    }

    /**
     * Builds the main-strategy option record for one strike. Each ternary reads the call-side or
     * the put-side JavaFX property, so the values are taken as they stand when the method is
     * called. The varargs update fields are stored as a list, which is empty when no field is
     * passed.
     */
    protected StrategyOptionDto createStrategyOptionDto(TStructure tStructure, boolean isCall, StrategyOptionField... updateField) {
        StrategyOptionDto sod = new StrategyOptionDto();
        sod.setStrategyId(strategyId);
        sod.setUpdateField(Arrays.asList(updateField));
        sod.setProductId(isCall ? tStructure.getCallProductId() : tStructure.getPutProductId());
        sod.setBidEnable(isCall ? tStructure.callBidMMEnableProperty().get() : tStructure.putBidMMEnableProperty().get());
        sod.setAskEnable(isCall ? tStructure.callAskMMEnableProperty().get() : tStructure.putAskMMEnableProperty().get());
        sod.setBidQty(isCall ? tStructure.callBidMMQtyProperty().get() : tStructure.putBidMMQtyProperty().get());
        sod.setAskQty(isCall ? tStructure.callAskMMQtyProperty().get() : tStructure.putAskMMQtyProperty().get());
        sod.setHungProtect(isCall ? tStructure.callHungProtectProperty().get() : tStructure.putHungProtectProperty().get());
        sod.setClosePosition(isCall ? tStructure.callClosePositionProperty().get() : tStructure.putClosePositionProperty().get());
        sod.setTick(isCall ? tStructure.callQuoteTickProperty().get() : tStructure.putQuoteTickProperty().get());
        sod.setSpread(isCall ? tStructure.callQuoteSpreadProperty().get() : tStructure.putQuoteSpreadProperty().get());
        sod.setFdQty(isCall ? tStructure.callFdQtyProperty().get() : tStructure.putFdQtyProperty().get());
        sod.setOffset(isCall ? tStructure.callOffsetProperty().get() : tStructure.putOffsetProperty().get());
        sod.setTradedCntLimit(isCall ? tStructure.callTradedCntLimitProperty().get() : tStructure.putTradedCntLimitProperty().get());
        return sod;
    }

    /**
     * EE counterpart tied to eeStrategyId. It carries the EE enable, quantity, spread and FD
     * quantity. It has no tick, offset, hung-protect or traded-count limit, and it takes
     * close-position from the same property the main builder uses.
     */
    protected StrategyOptionDto createEEStrategyOptionDto(TStructure tStructure, boolean isCall, StrategyOptionField... updateField) {
        StrategyOptionDto sod = new StrategyOptionDto();
        sod.setStrategyId(eeStrategyId);
        sod.setUpdateField(Arrays.asList(updateField));
        sod.setProductId(isCall ? tStructure.getCallProductId() : tStructure.getPutProductId());
        sod.setBidEnable(isCall ? tStructure.callBidEEEnableProperty().get() : tStructure.putBidEEEnableProperty().get());
        sod.setAskEnable(isCall ? tStructure.callAskEEEnableProperty().get() : tStructure.putAskEEEnableProperty().get());
        sod.setBidQty(isCall ? tStructure.callBidEEQtyProperty().get() : tStructure.putBidEEQtyProperty().get());
        sod.setAskQty(isCall ? tStructure.callAskEEQtyProperty().get() : tStructure.putAskEEQtyProperty().get());
        sod.setClosePosition(isCall ? tStructure.callClosePositionProperty().get() : tStructure.putClosePositionProperty().get());
        sod.setSpread(isCall ? tStructure.callEESpreadProperty().get() : tStructure.putEESpreadProperty().get());
        sod.setFdQty(isCall ? tStructure.callEEFdQtyProperty().get() : tStructure.putEEFdQtyProperty().get());
        return sod;
    }

    /**
     * The RFQ record carries only the product and its RFQ enable flag.
     */
    protected StrategyOptionDto createRfqStrategyOptionDto(TStructure tStructure, boolean isCall, StrategyOptionField... updateField) {
        StrategyOptionDto sod = new StrategyOptionDto();
        sod.setStrategyId(rfqStrategyId);
        sod.setUpdateField(Arrays.asList(updateField));
        sod.setProductId(isCall ? tStructure.getCallProductId() : tStructure.getPutProductId());
        sod.setRfqEnable(isCall ? tStructure.callRfqEnableProperty().get() : tStructure.putRfqEnableProperty().get());
        return sod;
    }

    @Override
    @FXML
    protected void columnSetting() {
        // Closes any earlier settings dialog before a new one is made, so repeated clicks leave
        // only one open. The new dialog is window-modal over parentDialog.
        if (columnSettingsDialog != null) {
            columnSettingsDialog.close();
        }
        columnSettingsDialog = screens.columnSettingsDialog();
        columnSettingsDialog.initOwner(parentDialog);
        columnSettingsDialog.initModality(Modality.WINDOW_MODAL);
        ColumnSettingsController columnSettingsController = (ColumnSettingsController) columnSettingsDialog.getController();
        // The current group and visibility configs are passed along with this controller.
        columnSettingsController.init(columnGroupConfig, columnVisibleConfig, this);

        changePage(columnSettingsDialog, false);
    }

    @Override
    @FXML
    protected void columnTemplate() {
        // Same single-instance handling as columnSetting, but for the column-order template
        // dialog.
        if (columnTemplateDialog != null) {
            columnTemplateDialog.close();
        }
        columnTemplateDialog = screens.columnTemplateDialog();
        columnTemplateDialog.initOwner(parentDialog);
        columnTemplateDialog.initModality(Modality.WINDOW_MODAL);
        ColumnTemplateController columnTemplateController = (ColumnTemplateController) columnTemplateDialog.getController();
        columnTemplateController.init(columnOrderConfig, this);

        changePage(columnTemplateDialog, false);
    }

    @Override
    protected void getEEStrategyParam() {
        // Risk users, and users without trade rights on the selected underlying, never query or
        // create an EE strategy. A missing underlying is passed to the check as null.
        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        final String underlying = underlyingPD != null ? underlyingPD.getProductId() : null;
        if (userDataManager.isRisk() || !userDataManager.isTradeUnderlying(underlying)) {
            return;
        }

        // Finds the EE strategy for the current four-part selection. A match whose parent is
        // another main strategy leads to a new child being saved. A match with the right parent is
        // adopted. When there is no match, the id is reset and a new one is saved.
        Task<StrategyDto> task = new FRTask<StrategyDto>() {
            @Override
            protected void failed() {
                super.failed();
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                final StrategyDto sd = getValue();
                if (sd != null) {
                    if (sd.getParentId() != strategyId) {//不为当前自动化策略生成的期权策略
                        saveEEStrategyParam();
                        return;
                    }
                    // The adopted id is stored before onStrategyStatusChange so that the running
                    // flag is routed to the EE slot. The strategy is then bound and sent a stop.
                    eeStrategyId = sd.getStrategyId();
                    onStrategyStatusChange(eeStrategyId, strategyHelper.getStrategyInfo(eeStrategyId).isIsRunning());
                    bindEEStrategy();
                    strategyManager.stop(eeStrategyId);
                } else {
                    // Zero marks that no EE strategy exists until saveEEStrategyParam assigns a
                    // new id.
                    eeStrategyId = 0;
                    saveEEStrategyParam();
                }
            }

            @Override
            protected StrategyDto call() {
                // The query key is exchange, underlying product id, contract and expiration, the
                // same four values used by selectionKey.
                return strategyManager.queryStrategy(StrategyType.ELECTRONIC_EYE, exchangeCB.getSelectionModel().getSelectedItem(), underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                        contractCB.getSelectionModel().getSelectedItem(), expirationCB.getSelectionModel().getSelectedItem());
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void getRfqStrategyParam() {
        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        // Same user guard as the EE query.
        final String underlying = underlyingPD != null ? underlyingPD.getProductId() : null;
        if (userDataManager.isRisk() || !userDataManager.isTradeUnderlying(underlying)) {
            return;
        }
        Task<StrategyDto> task = new FRTask<StrategyDto>() {
            @Override
            protected void failed() {
                super.failed();
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                final StrategyDto sd = getValue();
                // An adopted RFQ strategy has its stored JSON parameters loaded back into the
                // form. If parsing fails, the defaults are loaded. The strategy is then bound and
                // sent a stop.
                if (sd != null) {
                    rfqStrategyId = sd.getStrategyId();
                    onStrategyStatusChange(rfqStrategyId, strategyHelper.getStrategyInfo(rfqStrategyId).isIsRunning());
                    RfqTrading rfq = null;
                    try {
                        rfq = mapper.readValue(sd.getParamStr(), new TypeReference<RfqTrading>() {
                        });
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    if (rfq != null) {
                        reloadRfqStrategyParam(rfq);
                    } else {
                        reloadRfqStrategyParam();
                    }
                    bindRfqStrategy();
                    strategyManager.stop(rfqStrategyId);
                } else {
                    // With no RFQ strategy on the server, a new one is created from the current
                    // spinner values.
                    rfqStrategyId = 0;
                    saveRfqStrategyParam();
                }
            }

            @Override
            protected StrategyDto call() {
                return strategyManager.queryStrategy(StrategyType.RFQ, exchangeCB.getSelectionModel().getSelectedItem(), underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                        contractCB.getSelectionModel().getSelectedItem(), expirationCB.getSelectionModel().getSelectedItem());
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void saveEEStrategyParam() {
        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        final String underlying = underlyingPD != null ? underlyingPD.getProductId() : null;
        // Risk users and users without trade rights on the underlying cannot create an EE
        // strategy.
        if (userDataManager.isRisk() || !userDataManager.isTradeUnderlying(underlying)) {
            return;
        }
        if (!tradeParamCheck(false)) {
            return;
        }
        // The EE strategy is saved as a child whose parentId is strategyId, so nothing is saved
        // until the main strategy has a positive id.
        if(strategyId <= 0) {
            return;
        }

        Task<Boolean> task = new FRTask<Boolean>() {
            @Override
            protected void failed() {
                super.failed();
                alert(resourceBundle.getString("OperationFailed"));
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // True only when saveParam returned a positive id, which call() has already stored
                // in eeStrategyId before this runs.
                if (getValue()) {
                    onStrategyStatusChange(eeStrategyId, strategyHelper.getStrategyInfo(eeStrategyId).isIsRunning());
                    bindEEStrategy();
                } else {
                    alert(resourceBundle.getString("user.unauthorized"));
                    return;
                }
            }

            @Override
            protected Boolean call() {
                // The child record copies the four selectors and the selected portfolio's id.
                StrategyDto strategyDto = new StrategyDto();
                strategyDto.setParentId(strategyId);
                strategyDto.setContract(contractCB.getSelectionModel().getSelectedItem());
                strategyDto.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
                strategyDto.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
                strategyDto.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
                strategyDto.setStrategyType(StrategyType.ELECTRONIC_EYE);
                strategyDto.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
                eeStrategyId = strategyManager.saveParam(strategyDto);
                return eeStrategyId > 0;
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void saveRfqStrategyParam() {
        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        final String underlying = underlyingPD != null ? underlyingPD.getProductId() : null;
        if (userDataManager.isRisk() || !userDataManager.isTradeUnderlying(underlying)) {
            return;
        }
        // All four selectors must be set, since call() reads every one of them to build the
        // record.
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                || contractCB.getSelectionModel().getSelectedIndex() < 0
                || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        // There is no failed override, and a false result is silent: the form is simply not bound.
        Task<Boolean> task = new FRTask<Boolean>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue()) {
                    onStrategyStatusChange(rfqStrategyId, strategyHelper.getStrategyInfo(rfqStrategyId).isIsRunning());
                    bindRfqStrategy();
                }
            }

            @Override
            protected Boolean call() {
                StrategyDto strategyDto = new StrategyDto();
                strategyDto.setContract(contractCB.getSelectionModel().getSelectedItem());
                strategyDto.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
                strategyDto.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
                strategyDto.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
                strategyDto.setStrategyType(StrategyType.RFQ);
                // The parameters come from spinnerSavedValue, the values last saved for each
                // spinner, not from the text in the editors.
                RfqTrading rfq = new RfqTrading();
                rfq.setRfqAuto(rfqAuto.isSelected());
                rfq.setRfqQuantity(spinnerSavedValue.get(rfqQuantity).intValue());
                rfq.setRfqIntervalSec(spinnerSavedValue.get(rfqIntervalSec).intValue());
                rfq.setRfqRandomSec(spinnerSavedValue.get(rfqRandomSec).intValue());

                try {
                    // If serialization fails, the error is printed and paramStr is left unset, but
                    // the save request is still sent.
                    strategyDto.setParamStr(mapper.writeValueAsString(rfq));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                // A positive id means success, and it becomes the RFQ id that later option saves
                // and starts use.
                rfqStrategyId = strategyManager.saveParam(strategyDto);
                return rfqStrategyId > 0;
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    public void saveStrategyOption(TStructure tStructure, boolean call, StrategyOptionField... updateField) {
        // Nothing is sent when the trade parameters fail their check or when there is no main
        // strategy.
        if (!saveStrategyOptionParamCheck(updateField)) {
            return;
        }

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
                    return;
                }
            }

            @Override
            protected Boolean call() {
                // A null row means that the change applies to every strike. For example, 12 rows
                // give one saveBatchOption call carrying 12 records. An empty list still sends an
                // empty batch.
                if (tStructure == null) {
                    List<StrategyOptionDto> list = new ArrayList<>();
                    for (TStructure tStructure : tgraphList) {
                        list.add(createStrategyOptionDto(tStructure, call, updateField));
                    }
                    return strategyManager.saveBatchOption(list);
                }
                return strategyManager.saveOption(createStrategyOptionDto(tStructure, call, updateField));
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected boolean saveStrategyOptionParamCheck(StrategyOptionField ... updateField) {
        // Passes true to tradeParamCheck only when the table is not loading. A missing main
        // strategy is reported through Platform.runLater so that the alert appears on the
        // application thread.
        if (!tradeParamCheck(tableLoading.get() ? false : true)) {
            return false;
        }
        if (strategyId == 0) {
            Platform.runLater(() -> {
                alert(resourceBundle.getString("PleaseSelectPortfolio"));
            });
            return false;
        }
        return true;
    }

    @Override
    protected void saveEEStrategyOption(TStructure tStructure, boolean isCall, StrategyOptionField... updateField) {
        // Same gate as the main option save, but it requires an EE strategy id.
        if (!tradeParamCheck(tableLoading.get() ? false : true)) {
            return;
        }
        if (eeStrategyId == 0) {
            Platform.runLater(() -> {
                alert(resourceBundle.getString("PleaseSelectPortfolio"));
            });
            return;
        }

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
                    return;
                }
            }

            @Override
            protected Boolean call() {
                if (tStructure == null) {
                    List<StrategyOptionDto> list = new ArrayList<>();
                    for (TStructure tStructure : tgraphList) {
                        list.add(createEEStrategyOptionDto(tStructure, isCall, updateField));
                    }
                    return strategyManager.saveBatchOption(list);
                }
                return strategyManager.saveOption(createEEStrategyOptionDto(tStructure, isCall, updateField));
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void saveRfqStrategyOption(TStructure tStructure, boolean isCall, StrategyOptionField... updateField) {
        // The RFQ option save always passes true to tradeParamCheck, whatever the table's loading
        // state.
        if (!tradeParamCheck(true)) {
            return;
        }
        if (rfqStrategyId == 0) {
            Platform.runLater(() -> {
                alert(resourceBundle.getString("PleaseSelectPortfolio"));
            });
            return;
        }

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
                    return;
                }
            }

            @Override
            protected Boolean call() {
                if (tStructure == null) {
                    List<StrategyOptionDto> list = new ArrayList<>();
                    for (TStructure tStructure : tgraphList) {
                        list.add(createRfqStrategyOptionDto(tStructure, isCall, updateField));
                    }
                    return strategyManager.saveBatchOption(list);
                }
                return strategyManager.saveOption(createRfqStrategyOptionDto(tStructure, isCall, updateField));
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    /**
     * Returns false unless all four selectors are set and equal the given exchange, underlying,
     * contract and expiration. On a match it returns true, even when nothing was running.
     */
    public boolean onStopStrategy(String exchange, String underlying, String contract, int expiration) {
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                || contractCB.getSelectionModel().getSelectedIndex() < 0
                || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return false;
        }

        if (!exchangeCB.getSelectionModel().getSelectedItem().equals(exchange)
                || !underlyingCB.getSelectionModel().getSelectedItem().getProductId().equals(underlying)
                || !contractCB.getSelectionModel().getSelectedItem().equals(contract)
                || expirationCB.getSelectionModel().getSelectedItem() != expiration) {
            return false;
        }
        // Only a running main strategy or a running EE strategy is stopped here. The RFQ strategy
        // is left untouched.
        if (strategyId > 0 && strategyHelper.getStrategyInfo(strategyId).isIsRunning()) {
            stopStrategy();
        }
        if (eeStrategyId > 0 && strategyHelper.getStrategyInfo(eeStrategyId).isIsRunning()) {
            stopEEStrategy();
        }
        return true;
    }

    /**
     * Ids must be positive, so an unset zero never matches. The id is compared with the main, EE
     * and RFQ ids in that order, and only the first slot that matches gets the running flag.
     */
    public void onStrategyStatusChange(int strategyId, boolean running) {
        if (this.strategyId > 0 && this.strategyId == strategyId) {
            strategyRunning.set(running);
        } else if (this.eeStrategyId > 0 && this.eeStrategyId == strategyId) {
            eeStrategyRunning.set(running);
        } else if (this.rfqStrategyId > 0 && this.rfqStrategyId == strategyId) {
            rfqStrategyRunning.set(running);
        }
    }

    /**
     * Returns null until all four selectors are set. Otherwise it builds the key through
     * SelectionController.genSelectionKey from the same four values that the strategy queries use.
     */
    public String selectionKey() {
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                || contractCB.getSelectionModel().getSelectedIndex() < 0
                || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return null;
        }
        return SelectionController.genSelectionKey(exchangeCB.getSelectionModel().getSelectedItem(), underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                contractCB.getSelectionModel().getSelectedItem(), expirationCB.getSelectionModel().getSelectedItem());
    }
}
