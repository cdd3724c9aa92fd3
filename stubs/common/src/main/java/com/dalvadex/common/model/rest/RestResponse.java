// Stand-in for the maker's library com.dalvadex.common: the answer of a REST call that returns no
// data: whether it succeeded, and a result text.
package com.dalvadex.common.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestResponse {

    private boolean success;

    private String result;
}
