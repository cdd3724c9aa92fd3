/*
 * Holds three auto-fitting on/off flags, with Lombok generating accessors.
 */
package com.dalvadex.client.model;

import lombok.Data;

/**
 * auto fitting setting
 */
@Data
public class AutoFitting {

    private boolean setRefToLast;

    private boolean interestRate;

    private boolean volatilityModel;
}
