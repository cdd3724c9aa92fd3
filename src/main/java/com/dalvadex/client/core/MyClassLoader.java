package com.dalvadex.client.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class loader handed to FXMLLoader. FXMLLoader tries every import for each element name, so most
 * of its lookups miss; this loader asks its parent once per name and remembers the answer, found or
 * not.
 */
public class MyClassLoader extends ClassLoader {

    private final Map<String, Optional<Class<?>>> classes = new ConcurrentHashMap<>();

    public MyClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Optional<Class<?>> loaded = classes.computeIfAbsent(name, k -> {
            try {
                return Optional.of(super.loadClass(k, resolve));
            } catch (ClassNotFoundException e) {
                return Optional.empty();
            }
        });
        return loaded.orElseThrow(() -> new ClassNotFoundException(name));
    }
}
