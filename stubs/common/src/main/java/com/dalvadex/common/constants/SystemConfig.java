// Stand-in for the maker's library com.dalvadex.common: the system settings the server hands to
// the client (trade and client parts).
package com.dalvadex.common.constants;

import lombok.Data;

@Data
public class SystemConfig {

    private Trade trade;

    private Client client;

    @Data
    public static class Trade {

        /**
         * Comma-separated contracts.
         */
        private String instruments;

        private String account;

        /**
         * A messages.AccountType constant name.
         */
        private String accountType;
    }

    @Data
    public static class Client {

        private int monitorUserOperationMinute;
    }
}
