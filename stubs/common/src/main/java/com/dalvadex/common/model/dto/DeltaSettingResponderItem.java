// Stand-in for the maker's library com.dalvadex.common: the RFQ-responder setting of one delta
// range.
package com.dalvadex.common.model.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DeltaSettingResponderItem extends DeltaSettingItem {

    private boolean rsp;
}
