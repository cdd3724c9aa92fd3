/*
 * No-argument callback for a change to a table view's menu.
 */
package com.dalvadex.client.util;

public interface TableViewMenuChangeListener<T> {


    void changed();
}
