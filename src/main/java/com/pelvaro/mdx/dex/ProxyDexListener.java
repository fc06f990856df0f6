package com.pelvaro.mdx.dex;

import com.pelvaro.mdx.plugins.Logging;

/**
 * Told by a ProxyDexClassLoader of a class its jars do not hold: the class then comes from the
 * fallback loader, or the app's own loader when there is none.
 */
public class ProxyDexListener {

    private final ClassLoader fallback;

    public ProxyDexListener(ClassLoader fallback) {
        this.fallback = fallback;
    }

    public Class<?> onClassNotFound(String className) throws ClassNotFoundException {
        Logging.getPlugin().Debug1("MDX-ClassLoader", "Not in the framework jars: " + className);
        ClassLoader loader = fallback != null ? fallback : DexLoaderManager.getBaseClassLoader();
        if (loader == null) {
            throw new ClassNotFoundException(className);
        }
        return loader.loadClass(className);
    }
}
