// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// pricing parameters, marks and auto-fitting limits.
package com.dalvadex.common.rest;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.model.dto.AutoFittingLimitDto;
import com.dalvadex.common.model.dto.MarkDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.rest.RestResponse;

public class PricingRestClient extends AbstractRestClient {

    public PricingRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    public List<AutoFittingLimitDto> autoFittingLimitQuery(int userId) {
        return call("/pricing/autoFittingLimitQuery", new ParameterizedTypeReference<List<AutoFittingLimitDto>>() {}, userId);
    }

    public List<PricingDto> pricingQuery(int userId) {
        return call("/pricing/pricingQuery", new ParameterizedTypeReference<List<PricingDto>>() {}, userId);
    }

    public List<MarkDto> markQuery(int userId) {
        return call("/pricing/markQuery", new ParameterizedTypeReference<List<MarkDto>>() {}, userId);
    }

    public RestResponse savePricing(PricingDto pricing, boolean forcedUpdate) {
        return call("/pricing/savePricing", new ParameterizedTypeReference<RestResponse>() {}, pricing, forcedUpdate);
    }

    public RestResponse saveAutoFittingLimit(AutoFittingLimitDto limit) {
        return call("/pricing/saveAutoFittingLimit", new ParameterizedTypeReference<RestResponse>() {}, limit);
    }

    public RestResponse saveMark(MarkDto mark) {
        return call("/pricing/saveMark", new ParameterizedTypeReference<RestResponse>() {}, mark);
    }

    public void wingModelSnapshot(int userId, String exchange, String underlying, String contract, int expiration) {
        call("/pricing/wingModelSnapshot", new ParameterizedTypeReference<Void>() {}, userId, exchange, underlying, contract, expiration);
    }
}
