// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// saved volatility curves (JSON {"BID"|"ASK"|"MID": {strike: vol}} per user, underlying, expiration
// and side).
package com.dalvadex.common.rest;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.VolatilityType;

public class VolatilityRestClient extends AbstractRestClient {

    public VolatilityRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    public void volUpdate(VolatilityType type, int userId, String underlying, String expiration, PutOrCall putOrCall, String volatility) {
        call("/volatility/volUpdate", new ParameterizedTypeReference<Void>() {}, type, userId, underlying, expiration, putOrCall, volatility);
    }

    /**
     * Empty when nothing was saved for these keys.
     */
    public String volQuery(VolatilityType type, int userId, String underlying, int expiration, short putOrCall) {
        return call("/volatility/volQuery", new ParameterizedTypeReference<String>() {}, type, userId, underlying, expiration, putOrCall);
    }
}
