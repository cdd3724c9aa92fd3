// Stand-in for the maker's library com.dalvadex.common: which wing parameters an auto fit may
// change, and by how much at most.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class AutoFittingLimitParam {

    private boolean vr;

    private double rangeVr;

    private boolean sr;

    private double rangeSr;

    private boolean pc;

    private double rangePc;

    private boolean cc;

    private double rangeCc;

    private boolean dc;

    private double rangeDc;

    private boolean uc;

    private double rangeUc;

    private boolean ir;

    private double rangeIr;
}
