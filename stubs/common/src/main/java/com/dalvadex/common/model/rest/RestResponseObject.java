// Stand-in for the maker's library com.dalvadex.common: the answer of a REST call that returns
// data.
package com.dalvadex.common.model.rest;

import lombok.Data;

@Data
public class RestResponseObject<T> {

    private boolean success;

    private String message;

    private T data;
}
