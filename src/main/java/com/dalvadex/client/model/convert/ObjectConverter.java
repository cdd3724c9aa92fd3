/*
 * Shows any object as the text stored in the given resource bundle under its toString() value, and
 * parsing text back returns null.
 */
package com.dalvadex.client.model.convert;

import java.util.ResourceBundle;

public class ObjectConverter extends javafx.util.StringConverter<Object> {

    private ResourceBundle resourceBundle;

    public ObjectConverter(ResourceBundle resourceBundle) {
        super();
        this.resourceBundle = resourceBundle;
    }

    @Override
    public String toString(Object object) {
        // A key missing from the bundle throws MissingResourceException instead of falling back.
        return resourceBundle.getString(object.toString());
    }

    @Override
    public Object fromString(String string) {
        return null;
    }

}
