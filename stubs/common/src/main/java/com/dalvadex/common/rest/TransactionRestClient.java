// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// transactions (trade details, portfolio moves) and delta settings.
package com.dalvadex.common.rest;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.constant.DeltaSettingType;
import com.dalvadex.common.model.dto.DeltaSettingDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.model.rest.RestResponse;

public class TransactionRestClient extends AbstractRestClient {

    public TransactionRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    public DeltaSettingDto getDeltaSettings(int userId, DeltaSettingType type, String exchange, String underlying, String contract,
            int expiration) {
        return call("/transaction/getDeltaSettings", new ParameterizedTypeReference<DeltaSettingDto>() {}, userId, type, exchange,
                underlying, contract, expiration);
    }

    public RestResponse changeTradePortfolio(String execId, int portfolioId, Side side, int userId) {
        return call("/transaction/changeTradePortfolio", new ParameterizedTypeReference<RestResponse>() {}, execId, portfolioId, side, userId);
    }

    public List<TransactionDetailDto> findDetailList(int userId) {
        return call("/transaction/findDetailList", new ParameterizedTypeReference<List<TransactionDetailDto>>() {}, userId);
    }

    public RestResponse saveDeltaSettings(DeltaSettingDto deltaSetting) {
        return call("/transaction/saveDeltaSettings", new ParameterizedTypeReference<RestResponse>() {}, deltaSetting);
    }
}
