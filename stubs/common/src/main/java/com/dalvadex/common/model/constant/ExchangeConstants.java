// Stand-in for the maker's library com.dalvadex.common: the exchange codes of the MIC codes.
package com.dalvadex.common.model.constant;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.dalvadex.common.messages.MicCode;

public class ExchangeConstants {

    /**
     * MIC code to exchange code.
     */
    public static final Map<MicCode, String> MICCODE_EXCHANGE_MAPPINGS =
            new EnumMap<>(MicCode.class);

    /**
     * Exchange code, and the MIC code itself, to MIC code.
     */
    public static final Map<String, MicCode> EXCHANGE_MICCODE_ALL = new HashMap<>();

    static {
        MICCODE_EXCHANGE_MAPPINGS.put(MicCode.XDCE, "DCE");
        MICCODE_EXCHANGE_MAPPINGS.put(MicCode.XZCE, "CZCE");
        MICCODE_EXCHANGE_MAPPINGS.put(MicCode.XINE, "INE");
        MICCODE_EXCHANGE_MAPPINGS.put(MicCode.XSGE, "SHFE");
        MICCODE_EXCHANGE_MAPPINGS.put(MicCode.CCFX, "CFFEX");
        MICCODE_EXCHANGE_MAPPINGS.forEach((micCode, exchange) -> {
            EXCHANGE_MICCODE_ALL.put(exchange, micCode);
            EXCHANGE_MICCODE_ALL.put(micCode.name(), micCode);
        });
    }
}
