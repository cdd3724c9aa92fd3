package com.dalvadex.client.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A named set of window preferences, saved as one JSON line of workspace.txt and reopened together.
 */
@Data
public class WindowWorkspace {

    private String name;

    private List<WindowPreference> preferences = new ArrayList<>();
}
