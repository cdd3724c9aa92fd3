// Stand-in for the maker's library com.dalvadex.common: one delta range [lower, upper] of the
// delta-range strategy settings.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class DeltaSettingItem {

    private double lower;

    private double upper;
}
