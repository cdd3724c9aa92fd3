/*
 * Callbacks for a column drag's from and to indexes and margin changes.
 */
package com.dalvadex.client.util;

public interface JHeadColumnListener<T> {

    void dragEnd(Integer draggedFromIndex, Integer to) ;

    void marginChanged();
}
