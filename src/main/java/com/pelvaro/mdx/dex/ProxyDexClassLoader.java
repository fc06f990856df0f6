package com.pelvaro.mdx.dex;

import dalvik.system.DexClassLoader;

/**
 * Loads the MDX framework's classes from the jars copied out of the app's assets; a class they
 * do not hold is asked of the listener.
 */
public class ProxyDexClassLoader extends DexClassLoader {

    private final ProxyDexListener listener;

    public ProxyDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ProxyDexListener listener) {
        super(dexPath, optimizedDirectory, librarySearchPath, null);
        this.listener = listener;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            return listener.onClassNotFound(name);
        }
    }
}
