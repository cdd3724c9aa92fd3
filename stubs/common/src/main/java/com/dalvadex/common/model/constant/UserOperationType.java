// Stand-in for the maker's library com.dalvadex.common: the kinds of user operations the server
// logs.
package com.dalvadex.common.model.constant;

public enum UserOperationType {

    MENUCLICK
}
