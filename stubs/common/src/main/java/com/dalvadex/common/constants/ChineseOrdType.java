// Stand-in for the maker's library com.dalvadex.common: the Chinese order-type table, per
// exchange, that OrderTypeConfig loads.
package com.dalvadex.common.constants;

import java.util.List;

import lombok.Data;

@Data
public class ChineseOrdType {

    private List<Exchange> exchanges;

    /**
     * The order types one exchange offers, optionally for one security type only.
     */
    @Data
    public static class Exchange {

        private String micCode;

        private String securityType;

        private List<ValidValue> validValues;

        /**
         * One order type: its id is a value of messages.ChineseOrdType; ordType and timeInForce
         * hold the one-character wire codes of messages.OrdType and messages.TimeInForce.
         */
        @Data
        public static class ValidValue {

            private Short id;

            private String val;

            private String valEn;

            private String ordType;

            private String timeInForce;

            private Integer maxPriceLevels;

            private Double minQty;

            /**
             * 1 marks the exchange's default order type.
             */
            private Integer def;
        }
    }
}
