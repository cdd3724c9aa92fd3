package com.dalvadex.client.model.window;

import lombok.Data;

/**
 * Opening parameters for an obligation tab: the selected exchange, underlying and profile.
 */
@Data
public class ObligationWindowParam extends WindowParam {

    private String exchange;

    private String underlying;

    private String profile;
}
