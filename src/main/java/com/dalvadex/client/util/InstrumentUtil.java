package com.dalvadex.client.util;

import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

/**
 * Option lookups by the whole strike. InstrumentManager's lookup by strike takes it as a long, so
 * a strike such as 2.75 would be cut to 2.
 */
public class InstrumentUtil {

    /**
     * The uniqueProdId of the put or call on the underlying expiring that day at exactly this
     * strike; -1 when there is none.
     */
    public static int getInstrumentByUnderlyingMonthStrikePutOrCall(String underlying, int maturityDate, double strike, short putOrCall) {
        return InstrumentManager.getInstrumentByUnderlyingAndMonth(underlying, maturityDate).stream()
                .filter(p -> p.getStrikePrice() == strike && p.getPutOrCall() == putOrCall)
                .mapToInt(ProductDataDto::getUniqueProdId).findFirst().orElse(-1);
    }
}
