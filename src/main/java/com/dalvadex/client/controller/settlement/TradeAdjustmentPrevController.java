/*
 * Applies the shared trade-adjustment flow to the previous trading day. It starts with no
 * transactions, gets its record date from eodManager.getPrevTradingDay, and settles through
 * settleByPrevRecordDate. It is allowed to proceed only outside settlement time. Positions come
 * from the previous day's map, keyed by portfolio and then by contract string. Prices use each
 * product's prior settle price. A save passes recordDate, and a successful save clears both
 * adjustment lists.
 */
package com.dalvadex.client.controller.settlement;

import com.dalvadex.client.model.eod.TradeAdjustmentProperty;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeAdjustmentPrevController extends BaseTradeAdjustmentController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TradeAdjustmentPrevController.class);

    @Override
    List<TransactionDetailDto> getTransaction() {
        // Returns a new, empty list each time.
        return new ArrayList<>();
    }

    @Override
    boolean settlementCheck() {
        // This is the inverse of the current-day check, so a previous-day adjustment is refused
        // during settlement time.
        return !eodManager.isSettleTime();
    }

    @Override
    int getRecordDate() {
        return eodManager.getPrevTradingDay();
    }

    @Override
    boolean settle() {
        return eodManager.settleByPrevRecordDate();
    }

    @Override
    List<PositionDto> getPosition() {
        Map<Integer, Map<String, PositionDto>> positionById = positionManager.getPrevTradingDayPosition();
        for (TradeAdjustmentProperty transactionDetail : tradeAdjustmentList) {
            // The inner key is the contract string itself, so rows are merged without an
            // InstrumentManager lookup, and a contract with no instrument is still included. New
            // entries are created as in the current-day controller.
            PositionDto positionDto = positionById
                    .computeIfAbsent(transactionDetail.getPortfolioId(), k -> new HashMap<>())
                    .computeIfAbsent(transactionDetail.getContract(), k -> {
                        PositionDto position = new PositionDto();
                        position.setProductId(transactionDetail.getContract());
                        position.setRecordDate(recordDate);
                        position.setUserId(transactionDetail.getUserId());
                        position.setPortfolioId(transactionDetail.getPortfolioId());
                        return position;
                    });
            // A positive net adds to the long quantities. Zero or a negative net is subtracted
            // from the short quantities, so -2 adds 2 to short.
            if (transactionDetail.getNetPosition() > 0) {
                positionDto.setLongPosition(positionDto.getLongPosition() + transactionDetail.getNetPosition());
                positionDto.setLongPositionToday(positionDto.getLongPositionToday() + transactionDetail.getNetPosition());
            } else {
                positionDto.setShortPosition(positionDto.getShortPosition() - transactionDetail.getNetPosition());
                positionDto.setShortPositionToday(positionDto.getShortPositionToday() - transactionDetail.getNetPosition());
            }
            // Net is recomputed from the totals, so long 4 and short 6 give -2.
            positionDto.setNetPosition(positionDto.getLongPosition() - positionDto.getShortPosition());
        }
        List<PositionDto> result = new ArrayList<>();
        for (Map<String, PositionDto> value : positionById.values()) {
            result.addAll(value.values());
        }
        return result;
    }

    @Override
    void saveAdjSuccess() {
        // Both lists are cleared after a successful save, so the rows are not submitted again.
        tradeAdjustmentList.clear();
        tradeADiffList.clear();
    }

    @Override
    Map<String, Integer> getPositionMap() {
        // Sums net by product id across all portfolios of the previous-day map, so +3 and +2 give
        // 5.
        Map<Integer, Map<String, PositionDto>> positionById = positionManager.getPrevTradingDayPosition();
        Map<String, Integer> position = new HashMap<>();
        for (Map<String, PositionDto> positionDtoMap : positionById.values()) {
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
        // The prior settle price is used, with NaN or Double.MAX_VALUE replaced by 0.
        double settle = productDataDto.getPriorSettlPx();
        if (Double.isNaN(settle) || settle == Double.MAX_VALUE) {
            settle = 0;
        }
        return settle;
    }

    @Override
    boolean saveTradeAdjustment(List<TransactionDetailDto> transactionList) {
        // Saves under the previous record date instead of 0.
        return positionManager.saveTradeAdjustment(recordDate, transactionList);
    }
}
