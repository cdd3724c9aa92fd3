// Stand-in for the maker's library com.dalvadex.common: the kinds of entries in the server's system
// log.
package com.dalvadex.common.model.constant;

public enum SystemLogType {

    ERROR
}
