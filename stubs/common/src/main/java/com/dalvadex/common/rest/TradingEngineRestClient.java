// Stand-in for the maker's library com.dalvadex.common: the REST client of the trading engine
// (strategies, today's positions, account positions, risk orders).
package com.dalvadex.common.rest;

import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.PositionAccountDto;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.RiskOrder;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.dto.StrategyOptionDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.model.rest.RestResponseObject;

public class TradingEngineRestClient extends AbstractRestClient {

    public TradingEngineRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    /**
     * Portfolio id to unique product id to position.
     */
    public Map<Integer, Map<Integer, PositionDto>> getTodayTradePosition() {
        return call("/engine/getTodayTradePosition", new ParameterizedTypeReference<Map<Integer, Map<Integer, PositionDto>>>() {});
    }

    public List<String> queryUnderlying(int portfolioId, int userId) {
        return call("/engine/queryUnderlying", new ParameterizedTypeReference<List<String>>() {}, portfolioId, userId);
    }

    public StrategyDto queryStrategy(int userId, StrategyType strategyType, String exchange, String underlying, String contract,
            int expiration) {
        return call("/engine/queryStrategyByContract", new ParameterizedTypeReference<StrategyDto>() {}, userId, strategyType, exchange,
                underlying, contract, expiration);
    }

    public StrategyDto queryStrategy(int userId, StrategyType strategyType, int portfolioId) {
        return call("/engine/queryStrategyByPortfolio", new ParameterizedTypeReference<StrategyDto>() {}, userId, strategyType, portfolioId);
    }

    public RestResponseObject<Integer> saveStrategy(StrategyDto strategy) {
        return call("/engine/saveStrategy", new ParameterizedTypeReference<RestResponseObject<Integer>>() {}, strategy);
    }

    public RestResponse saveStrategyOption(StrategyOptionDto strategyOption) {
        return call("/engine/saveStrategyOption", new ParameterizedTypeReference<RestResponse>() {}, strategyOption);
    }

    public RestResponse saveBatchStrategyOption(List<StrategyOptionDto> strategyOptions) {
        return call("/engine/saveBatchStrategyOption", new ParameterizedTypeReference<RestResponse>() {}, strategyOptions);
    }

    public RestResponseObject<Boolean> portfolioCanDelete(int portfolioId) {
        return call("/engine/portfolioCanDelete", new ParameterizedTypeReference<RestResponseObject<Boolean>>() {}, portfolioId);
    }

    public RestResponseObject<Integer> start(int strategyId, int userId) {
        return call("/engine/start", new ParameterizedTypeReference<RestResponseObject<Integer>>() {}, strategyId, userId);
    }

    public RestResponseObject<Integer> stop(int strategyId, int userId) {
        return call("/engine/stop", new ParameterizedTypeReference<RestResponseObject<Integer>>() {}, strategyId, userId);
    }

    public RestResponseObject<Integer> refreshTradedCount(int strategyId, int userId) {
        return call("/engine/refreshTradedCount", new ParameterizedTypeReference<RestResponseObject<Integer>>() {}, strategyId, userId);
    }

    public List<PositionAccountDto> getPositionAccount() {
        return call("/engine/getPositionAccount", new ParameterizedTypeReference<List<PositionAccountDto>>() {});
    }

    /**
     * On failure the data lists the indexes of the refused orders and the message is a bundle key.
     */
    public RestResponseObject<List<Integer>> sendRiskOrder(List<RiskOrder> orders, int userId) {
        return call("/engine/sendRiskOrder", new ParameterizedTypeReference<RestResponseObject<List<Integer>>>() {}, orders, userId);
    }
}
