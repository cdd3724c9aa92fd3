// Stand-in for the maker's library com.dalvadex.common: holds the token of the logged-in client,
// which the REST clients send with every request.
package com.dalvadex.common.util;

public class AuthUtil {

    private static volatile String clientToken;

    public static void setClientToken(String token) {
        clientToken = token;
    }

    public static String getClientToken() {
        return clientToken;
    }
}
