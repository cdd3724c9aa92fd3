package com.dalvadex.client.model.window;

import lombok.Data;

/**
 * Opening parameters for a hedge tab; an unset portfolio id stays 0.
 */
@Data
public class HedgeWindowParam extends WindowParam {

    private int portfolioId;
}
