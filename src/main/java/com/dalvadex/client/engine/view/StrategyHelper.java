/*
 * Caches observable per-strategy trading state in three concurrent maps. Each entry is created
 * lazily on first access, so UI code and incoming messages share one property object per key.
 * updateTradedRelation writes StrategyOptionDto data: traded counts go to the parent strategy when
 * there is one, and option settings go to the strategy itself. updateStrategyInfo copies the
 * running flag from StrategyInfoDto. No method removes entries.
 */
package com.dalvadex.client.engine.view;

import com.dalvadex.client.model.view.StrategyInfoProperty;
import com.dalvadex.client.model.view.TradeRelationProperty;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.dto.StrategyInfoDto;
import com.dalvadex.common.model.dto.StrategyOptionDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StrategyHelper {

    private static final Logger logger = LoggerFactory.getLogger(StrategyHelper.class);

    /**
     * Keyed by strategyId, an underscore and side.value(). Each strategy therefore holds separate
     * BUY and SELL totals.
     */
    private final Map<String, IntegerProperty> tradedCntTotalMap = new ConcurrentHashMap<>();
    /**
     * Keyed by strategyId, an underscore and productId. For example, strategy 12 with product "P1"
     * gives "12_P1".
     */
    private final Map<String, TradeRelationProperty> tradeRelationMap = new ConcurrentHashMap<>();
    private final Map<Integer, StrategyInfoProperty> strategyInfoMap = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent returns the existing property, or atomically creates one starting at 0. A
     * listener attached before any update therefore sees every later set.
     */
    public IntegerProperty getTradedCntTotal(int strategyId, Side side) {
        String key = strategyId + "_" + side.value();
        return tradedCntTotalMap.computeIfAbsent(key, k -> new SimpleIntegerProperty());
    }

    public TradeRelationProperty getTradedRelation(int strategyId, String productId) {
        String key = strategyId + "_" + productId;
        return tradeRelationMap.computeIfAbsent(key, k -> new TradeRelationProperty());
    }

    /**
     * The anonymous subclass's instance initializer sets the id while the property is created, so
     * a newly cached entry already carries its strategy id.
     */
    public StrategyInfoProperty getStrategyInfo(int strategyId) {
        return strategyInfoMap.computeIfAbsent(strategyId, k -> new StrategyInfoProperty() {
            {
                setStrategyId(strategyId);
            }
        });
    }

    /**
     * A parentId above 0 sends traded counts to the parent strategy; otherwise they go to this
     * strategy. Example: strategyId 7 with parentId 3 updates the totals for 3 and relation (3,
     * product), while the settings below go to (7, product). With parentId 0, both writes land on
     * (7, product).
     */
    public void updateTradedRelation(StrategyOptionDto strategyOption) {
        if (strategyOption.getParentId() > 0) {
            updateCommon(strategyOption.getParentId(), strategyOption);
        } else {
            updateCommon(strategyOption.getStrategyId(), strategyOption);
        }

        // The per-option settings are always stored under the option's own strategy id, whatever
        // parentId is.
        TradeRelationProperty self = getTradedRelation(strategyOption.getStrategyId(), strategyOption.getProductId());
        self.setHungProtect(strategyOption.isHungProtect());
        self.setBidMMQty(strategyOption.getBidQty());
        self.setAskMMQty(strategyOption.getAskQty());
        self.setBidMMEnable(strategyOption.isBidEnable());
        self.setAskMMEnable(strategyOption.isAskEnable());
        self.setTick(strategyOption.getTick());
        self.setRfqEnable(strategyOption.isRfqEnable());
        self.setSpread(strategyOption.getSpread());
        self.setOffset(strategyOption.getOffset());
        self.setRspRfqEnable(strategyOption.isRspRfqEnable());
        self.setMarketRfqCount(strategyOption.getMarketRfqCount());
        self.setRspRfqCount(strategyOption.getRspRfqCount());
        self.setFdQty(strategyOption.getFdQty());
        self.setTradedCntLimit(strategyOption.getTradedCntLimit());
        self.setRfqCnt(strategyOption.getRfqCount());
        self.setExQt(strategyOption.isExQt());
        self.setExSprTk(strategyOption.getExSprTk());
        self.setOpTick(strategyOption.getOpTk());
        self.setOpBidEnable(strategyOption.isOpBidEnable());
        self.setOpAskEnable(strategyOption.isOpAskEnable());
        self.setPegEnable(strategyOption.isPegEnable());
        self.setPegRatio(strategyOption.getPegRatio());
        self.setPegOffsetTk(strategyOption.getPegOffsetTk());
        self.setPegRangeTk(strategyOption.getPegRangeTk());
    }

    /**
     * Sets the buy and sell traded totals for strategyId, then the per-product traded, canceled
     * and close-position values. Any missing entries are created first.
     */
    private void updateCommon(int strategyId, StrategyOptionDto strategyOption) {
        IntegerProperty tradedBidCntTotal = getTradedCntTotal(strategyId, Side.BUY);
        tradedBidCntTotal.set(strategyOption.getBidTradedCountTotal());

        IntegerProperty tradedAskCntTotal = getTradedCntTotal(strategyId, Side.SELL);
        tradedAskCntTotal.set(strategyOption.getAskTradedCountTotal());

        TradeRelationProperty property = getTradedRelation(strategyId, strategyOption.getProductId());
        property.setMmBidTradedCnt(strategyOption.getBidTradedCount());
        property.setMmAskTradedCnt(strategyOption.getAskTradedCount());
        property.setClosePosition(strategyOption.isClosePosition());
        property.setMmCanceledCnt(strategyOption.getCanceledCount());
    }

    /**
     * The first message for a strategy creates its info entry. Later messages update only the
     * running flag.
     */
    public void updateStrategyInfo(StrategyInfoDto strategyInfoDto) {
        StrategyInfoProperty strategyInfoProperty = this.getStrategyInfo(strategyInfoDto.getStrategyId());
        strategyInfoProperty.setIsRunning(strategyInfoDto.isRunning());
    }
}
