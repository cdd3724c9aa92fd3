// Stand-in for the maker's library com.dalvadex.common: the limits of a configurable field, for
// all, one exchange or one underlying (empty exchange and underlying mean all).
package com.dalvadex.common.model.dto;

import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.ConfigFieldLimitType;

import lombok.Data;

@Data
public class ConfigFieldLimitDto {

    private ConfigField field;

    private String exchange;

    private String underlying;

    private ConfigFieldLimitType type;

    private double initialValue;

    private double min;

    private double max;

    private double step;

    private int digits;
}
