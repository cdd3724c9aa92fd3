/*
 * Receives an applied selection and supplies the keys shown as selected and disabled.
 */
package com.dalvadex.client.util;

import com.dalvadex.client.model.view.SelectionProperty;

import java.util.List;
import java.util.Set;

public interface SelectionListener {

    void selectionApply(List<SelectionProperty> selection);

    Set<String> selectedSelectionKeys();

    Set<String> disabledSelectionKeys();


}
