// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// service monitor.
package com.dalvadex.common.rest;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.model.dto.ServiceStatusDto;

public class MonitorRestClient extends AbstractRestClient {

    public MonitorRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    /**
     * Asks the server to compare exchange and system positions; differences come back as pushed
     * PositionDifferenceNotify messages.
     */
    public void queryPositionDiff() {
        call("/monitor/queryPositionDiff", new ParameterizedTypeReference<Void>() {});
    }

    public List<ServiceStatusDto> queryAllStatus() {
        return call("/monitor/queryAllStatus", new ParameterizedTypeReference<List<ServiceStatusDto>>() {});
    }
}
