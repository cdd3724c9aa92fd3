// Stand-in for the maker's library com.dalvadex.common: an exchange's market-making obligation for
// one underlying and profile: the fixed int and double fields, and the option rows, held as JSON in
// obligation.
package com.dalvadex.common.model.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

@Data
public class MarketMarkingObligationDto {

    private String exchange;

    private String underlying;

    private String profile;

    private int numItm;

    private int numAtm;

    private int numOtm;

    private double rfqTimeMin;

    private String obligation;

    /**
     * The option rows read from obligation, of the class ObligationManager gives the exchange.
     */
    @JsonIgnore
    private List<Object> obligationExchangeOption;
}
