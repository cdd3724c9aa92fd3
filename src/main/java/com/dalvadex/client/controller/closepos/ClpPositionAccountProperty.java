package com.dalvadex.client.controller.closepos;

import lombok.Getter;
import lombok.Setter;

/**
 * One account position row of the close-lock-position dialog: the long and short lots a trading
 * account holds in one contract.
 */
@Getter
@Setter
public class ClpPositionAccountProperty {

    private String account;

    private String accountType;

    private String contract;

    private String exchange;

    private String underlying;

    private int longPos;

    private int shortPos;
}
