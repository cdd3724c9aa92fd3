// Stand-in for the maker's library com.dalvadex.common: the state of one backend service.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class ServiceStatusDto {

    private String service;

    private String serviceType;

    private String address;

    private int status;

    /**
     * When the service was last seen up, in epoch milliseconds.
     */
    private long latestTime;
}
