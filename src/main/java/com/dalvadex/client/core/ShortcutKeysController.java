/*
 * Hands out a single ShortcutKeysController through getInstance. The first call builds it from a
 * screens configuration and a resource bundle, and FXMLDialog's controller factory returns it for
 * any markup that names this class.
 */
package com.dalvadex.client.core;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;

import java.util.ResourceBundle;

public class ShortcutKeysController extends CoreDispatchController {

    private static volatile ShortcutKeysController instance = null;

    private ShortcutKeysController(FxmlBeanConfiguration screens, ResourceBundle resourceBundle) {
        this.screens = screens;
        // The bundle is written to a static field, so it applies to the class as a whole rather
        // than to this instance.
        ShortcutKeysController.resourceBundle = resourceBundle;
    }


    /**
     * Double-checked locking: only the first call constructs the instance. Later calls return that
     * same object and ignore their arguments. The field is volatile, so the unlocked read sees a
     * fully constructed object.
     */
    public static ShortcutKeysController getInstance(FxmlBeanConfiguration screens, ResourceBundle resourceBundle) {
        if (instance == null) {
            synchronized (ShortcutKeysController.class) {
                if (instance == null) {
                    instance = new ShortcutKeysController(screens, resourceBundle);
                }
            }
        }
        return instance;
    }

}
