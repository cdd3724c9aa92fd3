// Stand-in for the maker's library com.dalvadex.common: a thread-safe set, backed by a
// ConcurrentHashMap; its iterator never throws ConcurrentModificationException.
package com.dalvadex.common.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentSet<E> extends AbstractSet<E> {

    private final Set<E> elements = ConcurrentHashMap.newKeySet();

    public ConcurrentSet() {
    }

    @Override
    public boolean add(E e) {
        return elements.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return elements.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public void clear() {
        elements.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
