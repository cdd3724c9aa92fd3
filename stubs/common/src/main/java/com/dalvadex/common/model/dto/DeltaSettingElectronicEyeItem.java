// Stand-in for the maker's library com.dalvadex.common: the electronic-eye settings of one delta
// range.
package com.dalvadex.common.model.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DeltaSettingElectronicEyeItem extends DeltaSettingItem {

    private boolean eBid;

    private boolean eAsk;

    private int eBidQty;

    private int eAskQty;

    private double eSprTick;

    private int eFdQty;
}
