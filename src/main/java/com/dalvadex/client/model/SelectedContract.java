/*
 * Lombok @Data holder pairing a contract string with an int expiration.
 */
package com.dalvadex.client.model;

import lombok.Data;

@Data
public class SelectedContract {

    private String contract;
    private int expiration;
}
