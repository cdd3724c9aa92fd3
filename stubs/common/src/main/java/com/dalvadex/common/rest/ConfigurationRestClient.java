// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// configuration (field limits, mappings, obligations, system settings, trade times).
package com.dalvadex.common.rest;

import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.constants.SystemConfig;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.model.rest.RestResponse;

public class ConfigurationRestClient extends AbstractRestClient {

    public ConfigurationRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    public List<ConfigFieldLimitDto> getAllConfigFieldLimits() {
        return call("/config/getAllConfigFieldLimits", new ParameterizedTypeReference<List<ConfigFieldLimitDto>>() {});
    }

    public Map<String, String> findOption2FutureMapping() {
        return call("/config/findOption2FutureMapping", new ParameterizedTypeReference<Map<String, String>>() {});
    }

    public int findCanceledCountLimit() {
        return call("/config/findCanceledCountLimit", new ParameterizedTypeReference<Integer>() {});
    }

    public List<MarketMarkingObligationDto> getAllMMObligation() {
        return call("/config/getAllMMObligation", new ParameterizedTypeReference<List<MarketMarkingObligationDto>>() {});
    }

    public String getSystemVersion() {
        return call("/config/getSystemVersion", new ParameterizedTypeReference<String>() {});
    }

    public SystemConfig.Trade tradeConfig() {
        return call("/config/tradeConfig", new ParameterizedTypeReference<SystemConfig.Trade>() {});
    }

    public SystemConfig.Client clientConfig() {
        return call("/config/clientConfig", new ParameterizedTypeReference<SystemConfig.Client>() {});
    }

    public Map<String, List<String[]>> getUnderlyingTradeTime() {
        return call("/config/getUnderlyingTradeTime", new ParameterizedTypeReference<Map<String, List<String[]>>>() {});
    }

    public RestResponse saveObligation(MarketMarkingObligationDto obligation) {
        return call("/config/saveObligation", new ParameterizedTypeReference<RestResponse>() {}, obligation);
    }

    public RestResponse removeObligation(int userId, String exchange, String underlying, String profile) {
        return call("/config/removeObligation", new ParameterizedTypeReference<RestResponse>() {}, userId, exchange, underlying, profile);
    }

    public List<String> checkAuctionTradeTime() {
        return call("/config/checkAuctionTradeTime", new ParameterizedTypeReference<List<String>>() {});
    }

    public Map<String, int[][]> getAuctionTradeTime() {
        return call("/config/getAuctionTradeTime", new ParameterizedTypeReference<Map<String, int[][]>>() {});
    }

    public String getDceSettleDataDownloadLink() {
        return call("/config/getDceSettleDataDownloadLink", new ParameterizedTypeReference<String>() {});
    }

    public boolean marketDataIsReplay() {
        return call("/config/marketDataIsReplay", new ParameterizedTypeReference<Boolean>() {});
    }

    public String getDefaultStopOrderTime() {
        return call("/config/getDefaultStopOrderTime", new ParameterizedTypeReference<String>() {});
    }
}
