/*
 * Holds a key and a value, each in its own JavaFX object property, so a view can observe either
 * half on its own. The constructor stores both halves; each setter replaces one half and notifies
 * only that half's listeners.
 */
package com.dalvadex.client.model.view;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PairProperty<K,V> {

    private ObjectProperty<K> key = new SimpleObjectProperty<>();

    private ObjectProperty<V> value = new SimpleObjectProperty<>();

    public PairProperty(K key, V value) {
        this.key.set(key);
        this.value.set(value);
    }

    public K getKey() {
        return key.get();
    }

    public ObjectProperty<K> keyProperty() {
        return key;
    }

    public void setKey(K key) {
        this.key.set(key);
    }

    public V getValue() {
        return value.get();
    }

    public ObjectProperty<V> valueProperty() {
        return value;
    }

    public void setValue(V value) {
        this.value.set(value);
    }
}
