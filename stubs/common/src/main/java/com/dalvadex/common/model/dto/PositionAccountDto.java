// Stand-in for the maker's library com.dalvadex.common: an exchange account's position in one
// contract.
package com.dalvadex.common.model.dto;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;

@Data
public class PositionAccountDto {

    private String account;

    private String accountType;

    private String product;

    private AtomicInteger longPosition;

    private AtomicInteger shortPosition;
}
