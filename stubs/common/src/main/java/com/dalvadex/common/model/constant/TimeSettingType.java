// Stand-in for the maker's library com.dalvadex.common: the timed actions a time setting schedules.
package com.dalvadex.common.model.constant;

public enum TimeSettingType {

    STOP_ORDER,
    AUTO_FITTING,
    POSITION_SNAPSHOT
}
