/*
 * A PathClassLoader that sends every class request, through both loadClass overloads, to
 * DexLoaderManager.loadClassInternal; it only logs native library lookups before delegating them
 * to the usual search.
 */
package com.pelvaro.mdx.dex;

import com.pelvaro.mdx.plugins.Logging;

import dalvik.system.PathClassLoader;

final class MdxClassLoader extends PathClassLoader {

    MdxClassLoader(String dexPath, String librarySearchPath, ClassLoader parent) {
        super(dexPath, librarySearchPath, parent);
    }

    @Override
    public String findLibrary(String name) {
        Logging.getPlugin().Debug1("MDX-ClassLoader", "findLibrary " + name);
        return super.findLibrary(name);
    }

    /**
     * resolveIt is ignored; both overloads share one routing path, so no load slips past the
     * manager.
     */
    @Override
    protected Class<?> loadClass(String className, boolean resolveIt) throws ClassNotFoundException{
        return DexLoaderManager.loadClassInternal(className);
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException{
        return DexLoaderManager.loadClassInternal(className);
    }
}
