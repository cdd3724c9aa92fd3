/*
 * Loads and saves the base-trading strategy parameters for the exchange, underlying, contract and
 * expiration currently chosen in the combo boxes. Each server call runs as a background task, and
 * its result is applied in the task's completion callbacks. getStrategyParam queries the stored
 * strategy; when one exists it restores the portfolio selection and parameters, and when none
 * exists it loads defaults and calls saveStrategyParam to create one. saveStrategyParam sends the
 * hungDepth and tradedCntTotal spinner values as JSON and keeps the returned id in the shared
 * strategyId field. genColumnKey builds the table column key from the same selection.
 */
package com.dalvadex.client.controller.tgraph;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.dalvadex.client.model.TStructureColumnGroup;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.strategy.TemplateBaseTrading;

import java.io.Serializable;
import java.util.Arrays;

import javafx.concurrent.Task;

public class TgraphController extends TgraphBaseController {

    @Override
    protected void getStrategyParam() {
        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying = (underlyingPD != null) ? underlyingPD.getProductId() : null;
        // With no underlying selected, a null id is passed to isTradeUnderlying; if the user is a
        // risk user or the underlying is not tradable, nothing is loaded.
        if (userDataManager.isRisk() || (!userDataManager.isTradeUnderlying(underlying))) {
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
                StrategyDto sd = getValue();
                if (sd != null) {
                    try {
                        // tableLoading is raised while the widgets are repopulated and is cleared
                        // in the finally block, so it is reset even if one of these steps throws.
                        tableLoading.compareAndSet(false, true);
                        strategyId = sd.getStrategyId();

                        //策略状态改变
                        onStrategyStatusChange(strategyId, strategyHelper.getStrategyInfo(strategyId).isIsRunning());

                        //投资组合
                        portfolio.getSelectionModel().select(-1);
                        // A portfolio id of 0 means none is stored. The selection is cleared first
                        // so that an id matching no item (orElse(null)) leaves nothing selected
                        // rather than the previous choice.
                        if (sd.getPortfolioId() != 0) {
                            portfolio.getSelectionModel().select(portfolio.getItems().stream().filter(k -> k.getId() == sd.getPortfolioId()).findFirst().orElse(null));
                        } else {
                            selectDefaultPortfolio();
                        }

                        //策略参数
                        TemplateBaseTrading tbt = null;
                        // A parse failure is printed and reported to the user; the defaults are
                        // then loaded as when no strategy is stored.
                        try {
                            tbt = mapper.readValue(sd.getParamStr(), new TypeReference<TemplateBaseTrading>() {
                            });
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                            alert(resourceBundle.getString("OperationFailed"));
                        }
                        if (tbt != null) {
                            reloadStrategyParam(tbt);
                        } else {
                            reloadStrategyParam();
                        }
                        bindStrategy();

                        strategyManager.stop(strategyId);
                        //查成交明细
                        initTransactionDetails();
                    } finally {
                        tableLoading.set(false);
                    }
                } else {
                    // With no stored strategy, id 0 marks none; defaults are loaded and saved at
                    // once, and saveStrategyParam then sets strategyId from the server's answer.
                    strategyId = 0;
                    reloadStrategyParam();
                    saveStrategyParam();

                    //查成交明细
                    initTransactionDetails();
                }
            }

            @Override
            protected StrategyDto call() {
                return strategyManager.queryStrategy(StrategyType.BASE_TRADING,
                        exchangeCB.getSelectionModel().getSelectedItem(),
                        underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                        contractCB.getSelectionModel().getSelectedItem(),
                        expirationCB.getSelectionModel().getSelectedItem());
            }
        };
        processEngine.runAsyncOnBackground(task);

    }

    @Override
    public void initCloumnGroupConfig(boolean isTrade) {
        columnVisibleConfig.clear();
        if (isTrade) {
            columnGroupConfig = TStructureColumnGroup.BASE_TRADING_GROUP;
        } else {
            columnGroupConfig = TStructureColumnGroup.UNTRADE_BASE_TRADING_GROUP;
        }
    }

    @Override
    protected void saveStrategyParam() {
        ProductDataDto underlyingPD = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying = (underlyingPD != null) ? underlyingPD.getProductId() : null;
        if (userDataManager.isRisk() || (!userDataManager.isTradeUnderlying(underlying))) {
            return;
        }
        // Parameters failing tradeParamCheck(false) are not sent at all.
        if (!tradeParamCheck(false)) {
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
                // The value is true only when saveParam returned a positive id; any other result
                // is reported as unauthorized.
                if (getValue()) {
                    onStrategyStatusChange(strategyId, strategyHelper.getStrategyInfo(strategyId).isIsRunning());
                    bindStrategy();
                    // After a successful save, EE strategy parameters are fetched only while
                    // eeStrategyId is 0 or below.
                    if (eeStrategyId <= 0) {
                        getEEStrategyParam();
                    }
                } else {
                    alert(TgraphController.resourceBundle.getString("user.unauthorized"));
                }
            }

            @Override
            protected Boolean call() {
                StrategyDto strategyDto = new StrategyDto();
                strategyDto.setContract(contractCB.getSelectionModel().getSelectedItem());
                strategyDto.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
                strategyDto.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
                strategyDto.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
                strategyDto.setStrategyType(StrategyType.BASE_TRADING);
                strategyDto.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
                TemplateBaseTrading tbt = new TemplateBaseTrading();
                tbt.setHungDepth(spinnerSavedValue.get(hungDepth));
                tbt.setTradedCntTotal(spinnerSavedValue.get(tradedCntTotal));
                String paramStr = null;
                try {
                    // If serialization fails, the trace is printed and paramStr stays null, which
                    // is still sent with the DTO.
                    paramStr = mapper.writeValueAsString(tbt);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                strategyDto.setParamStr(paramStr);
                // strategyId is assigned here on the background thread and read later in succeeded
                // on the UI thread.
                strategyId = strategyManager.saveParam(strategyDto);
                return strategyId > 0 ? true : false;
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    @Override
    protected void initByJtableCreate(boolean underlyingChange) {
        super.initByJtableCreate(underlyingChange);
    }

    @Override
    protected String genColumnKey() {
        // Guava's Joiner throws on a null part, so every combo box needs a selection; for example,
        // exchange X, product P, contract C and expiration E give X_P_C_E_ followed by the
        // strategy type value.
        return Joiner.on("_").join(Arrays.<Serializable>asList(exchangeCB.getSelectionModel().getSelectedItem(),
                underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                contractCB.getSelectionModel().getSelectedItem(),
                expirationCB.getSelectionModel().getSelectedItem(), StrategyType.BASE_TRADING.value()));
    }
}
