/*
 * Column ordering for a window; childrenColumnSort starts as an empty map, columnSortList as null.
 */
package com.dalvadex.client.model.window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class WindowParam {

    private List<String> columnSortList;

    private Map<String, List<String>> childrenColumnSort = new HashMap<>();
}
