// Stand-in for the maker's library com.dalvadex.common: one row of an exchange's market-making
// obligation for options: for the contracts of a contract period (0: every period) whose option
// price lies from lowerPrice up to (not including) upperPrice (no upper bound when 0), the widest
// bid-ask spread allowed, in price units, and the smallest order size, for continuous quotes and for
// answers to requests for quote. The obligation window edits the int and double fields by
// reflection; ObligationManager lists them in this order.
package com.dalvadex.common.service.manager;

import lombok.Data;

@Data
public class ObligationExchangeOption {

    private int contractPeriodType;

    private double lowerPrice;

    private double upperPrice;

    private double quoteWidth;

    private int quoteQty;

    private double rspWidth;

    private int rspQty;

    /**
     * Whether the row applies to a contract of that period at that price.
     */
    boolean covers(Object contractPeriod, double price) {
        boolean period = contractPeriodType == 0
                || (contractPeriod != null && String.valueOf(contractPeriodType).equals(contractPeriod.toString().trim()));
        return period && price >= lowerPrice && (upperPrice <= 0 || price < upperPrice);
    }
}
