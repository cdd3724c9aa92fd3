/*
 * Serves the current trading day to the shared trade-adjustment screen: transactions come from
 * orderManager, the record date from GlobalConfig, settlement and its time check from eodManager,
 * and prices from each product's settle price. getPosition adds the pending adjustment rows into
 * the live position map, which is keyed by portfolio and then by unique product id, and returns
 * every position as one list. getPositionMap totals net positions per product id across
 * portfolios. onSettlePrice asks for a date, checks it, and fetches settle prices in a background
 * task while its button is disabled. A save passes 0 as the date, and a successful save
 * reinitialises the order transaction details.
 */
package com.dalvadex.client.controller.settlement;

import com.dalvadex.client.model.eod.TradeAdjustmentProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.constant.ExchangeConstants;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import org.springframework.util.CollectionUtils;

public class TradeAdjustmentController extends BaseTradeAdjustmentController {

    @FXML
    private Button getSettlePrice;

    @FXML
    public void onSettlePrice() {
        // The record date is a yyyyMMdd integer: the year is recordDate / 10000, the month is the
        // two middle digits and the day is the last two digits. The result is the dialog's default
        // date.
        Object[] result = showSettlePriceDateInputAlert(resourceBundle.getString("GetSettlePrice"), resourceBundle.getString("TradingDay3"), LocalDate.of(recordDate / 10000, (recordDate / 100) % 100, recordDate % 100), parentDialog);
        // result[0] is the confirm flag and result[1] is the chosen value, which may be a
        // LocalDate or an Integer. getDate stays 0 when neither type matches, and that is rejected
        // below.
        int getDate = 0;
        if ((boolean) result[0]) {
            if (result[1] != null) {
                if (result[1] instanceof LocalDate) {
                    LocalDate time = (LocalDate) result[1];
                    // Only a LocalDate is checked for a weekend. An Integer value goes through
                    // without this check.
                    if (time.getDayOfWeek() == DayOfWeek.SUNDAY || time.getDayOfWeek() == DayOfWeek.SATURDAY) {
                        showSystemAlert2(resourceBundle.getString("Settlement"), resourceBundle.getString("NotTradingDay"), parentDialog);
                        return;
                    }
                    // The date is encoded the same way as recordDate, so the comparison below
                    // works on plain integers.
                    getDate = Integer.valueOf(time.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
                } else if (result[1] instanceof Integer) {
                    getDate = (int) result[1];
                }
            }
            if (getDate == 0) {
                showSystemAlert2(resourceBundle.getString("Settlement"), resourceBundle.getString("noTradingDay"), parentDialog);
                return;
            }
            // A date on or after the record date is allowed only during settlement time. Earlier
            // dates can be fetched at any time.
            if (getDate >= recordDate && !eodManager.isSettleTime()) {
                showSystemAlert2(resourceBundle.getString("Settlement"), resourceBundle.getString("NowIsNotSettlementTime"), parentDialog);
                return;
            }
            // The button is disabled to block repeated requests. Both failed() and succeeded()
            // enable it again.
            getSettlePrice.setDisable(true);
            // A copy that is effectively final, so the anonymous task can capture it.
            int finalGetDate = getDate;
            processEngine.runAsyncOnBackground(new FRTask<Set<MicCode>>() {
                @Override
                protected void failed() {
                    super.failed();
                    getSettlePrice.setDisable(false);
                    showSystemAlert2(resourceBundle.getString("GetSettlePrice"), resourceBundle.getString("GetSettlePxFail"), parentDialog);
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    getSettlePrice.setDisable(false);
                    Set<MicCode> micCodes = getValue();
                    // A null or empty set means every price was fetched, so no alert is shown.
                    if (!CollectionUtils.isEmpty(micCodes)) {
                        StringBuilder text = new StringBuilder();
                        for (MicCode micCode : micCodes) {
                            // Each returned MIC code is turned into an exchange name through the
                            // mapping. The names are separated by spaces and followed by the
                            // failure text.
                            text.append(ExchangeConstants.MICCODE_EXCHANGE_MAPPINGS.get(micCode)).append(" ");
                        }
                        text.append(resourceBundle.getString("GetSettlePxFail"));
                        showSystemAlert2(resourceBundle.getString("GetSettlePrice"), text.toString(), parentDialog);
                    }
                }

                @Override
                protected Set<MicCode> call() {
                    return eodManager.getAndSaveProductSettlePrice(finalGetDate);
                }
            });
        }
    }

    @Override
    List<TransactionDetailDto> getTransaction() {
        return orderManager.getTransaction();
    }

    @Override
    boolean settlementCheck() {
        return eodManager.isSettleTime();
    }

    @Override
    int getRecordDate() {
        return GlobalConfig.getRecordDate();
    }

    @Override
    boolean settle() {
        return eodManager.settle();
    }

    @Override
    List<PositionDto> getPosition() {
        // Adjustments are added into the map returned by positionManager. Missing portfolio or
        // product entries are inserted into that same map. The key is the contract's unique product
        // id, so a row whose contract InstrumentManager doesn't know is skipped.
        Map<Integer, Map<Integer, PositionDto>> positionById = positionManager.getPositionMap();
        for (TradeAdjustmentProperty transactionDetail : tradeAdjustmentList) {
            ProductDataDto productDataDto = InstrumentManager.getInstrument(transactionDetail.getContract());
            if (productDataDto == null) {
                continue;
            }
            // The missing portfolio map and position are created on demand. A new position starts
            // with zero quantities and has its productId set to the contract string.
            PositionDto positionDto = positionById
                    .computeIfAbsent(transactionDetail.getPortfolioId(), k -> new HashMap<>())
                    .computeIfAbsent(productDataDto.getUniqueProdId(), k -> {
                        PositionDto position = new PositionDto();
                        position.setProductId(transactionDetail.getContract());
                        position.setRecordDate(recordDate);
                        position.setUserId(transactionDetail.getUserId());
                        position.setPortfolioId(transactionDetail.getPortfolioId());
                        return position;
                    });
            // A positive net adds to the long quantities. A zero or negative net is subtracted
            // from the short quantities, so -3 on a short of 2 gives 5, and 0 changes nothing.
            if (transactionDetail.getNetPosition() > 0) {
                positionDto.setLongPosition(positionDto.getLongPosition() + transactionDetail.getNetPosition());
                positionDto.setLongPositionToday(positionDto.getLongPositionToday() + transactionDetail.getNetPosition());
            } else {
                positionDto.setShortPosition(positionDto.getShortPosition() - transactionDetail.getNetPosition());
                positionDto.setShortPositionToday(positionDto.getShortPositionToday() - transactionDetail.getNetPosition());
            }
            // Net is recomputed from the totals, so long 5 and short 2 give 3.
            positionDto.setNetPosition(positionDto.getLongPosition() - positionDto.getShortPosition());
        }
        List<PositionDto> result = new ArrayList<>();
        for (Map<Integer, PositionDto> value : positionById.values()) {
            result.addAll(value.values());
        }
        return result;
    }

    @Override
    void saveAdjSuccess() {
        orderManager.initTransactionDetail();
    }

    @Override
    Map<String, Integer> getPositionMap() {
        // Reads the same map as getPosition, so pending adjustments already added there are
        // counted. Two portfolios holding +4 and -1 of one product give 3.
        Map<Integer, Map<Integer, PositionDto>> positionById = positionManager.getPositionMap();
        Map<String, Integer> position = new HashMap<>();
        for (Map<Integer, PositionDto> positionDtoMap : positionById.values()) {
            for (PositionDto positionDto : positionDtoMap.values()) {
                position.put(positionDto.getProductId(), position.getOrDefault(positionDto.getProductId(), 0) + positionDto.getNetPosition());
            }
        }
        return position;
    }

    @Override
    double getSettlPrice(ProductDataDto productDataDto) {
        if (productDataDto == null) {
            return 0;
        }
        double settle = productDataDto.getSettlPrice();
        // NaN or Double.MAX_VALUE counts as no price and becomes 0, the same result as a null
        // product.
        if (Double.isNaN(settle) || settle == Double.MAX_VALUE) {
            settle = 0;
        }
        return settle;
    }

    @Override
    boolean saveTradeAdjustment(List<TransactionDetailDto> transactionList) {
        // Passes 0 as the date argument, whereas the previous-day controller passes recordDate.
        return positionManager.saveTradeAdjustment(0, transactionList);
    }
}
