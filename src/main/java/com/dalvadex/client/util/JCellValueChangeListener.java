/*
 * Callback given a TStructure with a cell's old and new values.
 */
package com.dalvadex.client.util;

import com.dalvadex.client.model.view.TStructure;

public interface JCellValueChangeListener<T> {

    void changed(TStructure structure,T oldValue,T newValue);
}
