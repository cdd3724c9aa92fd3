// Stand-in for the maker's library com.dalvadex.common: checks of user input by regular expression.
package com.dalvadex.common.util;

import java.util.regex.Pattern;

public class RegExpUtils {

    /**
     * Letters, digits and underscores only.
     */
    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9_]+");

    public static boolean matchUserName(String userName) {
        return userName != null && USER_NAME.matcher(userName).matches();
    }
}
