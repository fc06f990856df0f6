/*
 * Runs classes from JAR assets inside the app's own process. It copies the jars into the code
 * cache directory, builds two dex class loaders from them, and uses reflection to put an
 * MdxClassLoader in place of the class loader of the app's LoadedApk and of its ApplicationLoaders
 * entry. Class requests then go through loadClassInternal, which can swap manifest component names
 * for stub classes and routes names by prefix to one of the two dex loaders or to the original
 * loader. All state is static. initClassLoaders must run before installClassLoader, because the
 * installed loader takes systemClassLoader as its parent.
 */
package com.pelvaro.mdx.dex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.pelvaro.mdx.DexPolicy;
import com.pelvaro.mdx.plugins.Encryption;
import com.pelvaro.mdx.plugins.Logging;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class DexLoaderManager {

    /**
     * The app's original loader, captured by initClassLoaders; every class that matches no prefix
     * is loaded by it.
     */
    private static ClassLoader systemClassLoader;
    /**
     * Stays null when no framework jar was found, so framework-prefixed names then fall through to
     * systemClassLoader.
     */
    private static DexClassLoader mdxClassLoader;
    private static DexClassLoader adalClassLoader;
    /**
     * One listener instance is handed to every ProxyDexClassLoader that buildClassLoader creates.
     */
    private static ProxyDexListener proxyListener = new ProxyDexListener(null);

    /**
     * Holds the dex directory path from the latest installClassLoader call. It keeps its earlier
     * value when getDexDir returns null.
     */
    private static String lastDexPath = null;

    /**
     * Maps manifest class names to stub class canonical names. registerComponents fills it and
     * mapComponent reads it.
     */
    private static HashMap<String,String> componentMap = new HashMap<String,String>();

    /**
     * Order: component substitution, then the framework prefix, then the adal prefix, else the
     * original loader. A substituted name passes the same checks, e.g. an activity becomes
     * StubActivity under com.pelvaro.mdx.dex, which mdxClassLoader loads when it exists.
     */
    static Class<?> loadClassInternal(String className) throws ClassNotFoundException {
        // Substitution happens only while auto-migration is enabled; otherwise manifest names load
        // unchanged.
        Boolean isAppWrapping = Encryption.getPlugin().edpIsAutoMigrationEnabled();
        if(isAppWrapping) {
            String replacement = mapComponent(className);
            if (replacement != null) {
                Logging.getPlugin().Debug1("MDX-ClassLoader", "Component LoadClass = " + className + " replaced with " + replacement);
                className = replacement;
            }
        }
        // MDX classes should be delegated to the MDX ClassLoader
        if(mdxClassLoader != null && (className.startsWith("com.pelvaro.MAM") || className.startsWith("com.pelvaro.mdx"))) {
            Logging.getPlugin().Debug1("MDX-ClassLoader", "MDX loadClass " + className);
            return mdxClassLoader.loadClass(className);
        }
        if(adalClassLoader != null && (className.startsWith("com.microsoft.aad.adal"))) {
            Logging.getPlugin().Debug1("MDX-ClassLoader", "ADAL loadClass " + className);
            return adalClassLoader.loadClass(className);
        }
        // All other class loads delegated to the base ClassLoader
        return systemClassLoader.loadClass(className);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void installClassLoader(Context context) {
        String packageName = context.getPackageName();
        try {
            // The passed context must itself be a ContextImpl instance, because mPackageInfo is
            // read directly from it.
            Class<?> ci = Class.forName("android.app.ContextImpl");
            Field mPackageInfo = findField(ci, "mPackageInfo");
            Object LI = mPackageInfo.get(context);

            Class<?> appClient = Class.forName("android.app.LoadedApk");
            Method getClassLoader = appClient.getDeclaredMethod("getClassLoader");
            getClassLoader.setAccessible(true);
            // mClassLoader is the LoadedApk field that holds the class loader the framework uses
            // for this app's code.
            Field pathListFiled = findField(appClient, "mClassLoader");

            File filesDir = getDexDir(context);
            if (filesDir != null) {
                lastDexPath = filesDir.getAbsolutePath();
            }

            // The parent is the loader captured by initClassLoaders, so unmatched names still
            // resolve through the original loader.
            MdxClassLoader dexClassLoader = new MdxClassLoader(lastDexPath, null,
                    DexLoaderManager.systemClassLoader);

            // After this, classes the framework loads through the LoadedApk come from the new
            // loader.
            pathListFiled.set(LI, dexClassLoader);

            Class<?> applicationLoadersClass = Class.forName("android.app.ApplicationLoaders");

            Method instanceMethod = applicationLoadersClass.getDeclaredMethod("getDefault");

            Object applicationLoadersDefault = instanceMethod.invoke(null);

            // mLoaders maps a path string to a loader. Only the first key that contains the
            // package name is replaced, and break stops the scan there. For example, a key ending
            // in "com.example-1/base.apk" matches the package "com.example".
            Field field = findField(applicationLoadersClass, "mLoaders");
            ArrayMap<String, ClassLoader> mLoaders = (ArrayMap<String, ClassLoader>) field.get(applicationLoadersDefault);

            if (mLoaders != null) {
                Iterator iterator = mLoaders.keySet().iterator();
                while (iterator.hasNext()) {
                    String name = (String) iterator.next();
                    if(name.contains(packageName)) {
                        mLoaders.put(name, dexClassLoader);
                        break;
                    }
                }
            }

            // The component map is filled only after the new loader is installed.
            registerComponents(context);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Did not find needed Class to provide MDX Framework functionality", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Did not find needed Class Method to provide MDX Framework functionality", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not access needed Class element to provide MDX Framework functionality", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not call needed Class Method to provide MDX Framework functionality", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void initClassLoaders(Context context) {
        DexLoaderManager.systemClassLoader = context.getClassLoader();
        // In the fatal mode, null is returned only when none of the three directories holds a jar.
        mdxClassLoader = buildClassLoader(context, false, new String[]{"mdx/frameworks/0","mdx/frameworks/1","mdx/frameworks/1/support"});
        // In the non-fatal mode, null is returned as soon as a listed directory is empty before
        // any jar is collected. If "mdx/frameworks/1/adal" is empty, for example, the result is
        // null even when the support directory has jars.
        adalClassLoader = buildClassLoader(context, true, new String[]{"mdx/frameworks/1/adal","mdx/frameworks/1/support"});
    }

    private static void registerComponents(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // The flags are OR-ed so one call fetches all four component kinds. Each array is null
            // when the manifest declares none of that kind.
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS);
            if(info.activities != null) {
                for (ActivityInfo activityInfo : info.activities) {
                    // Later puts overwrite earlier ones. Since the kinds are stored as activities,
                    // providers, services, then receivers, a name listed under two kinds maps to
                    // the stub of the later kind.
                    componentMap.put(activityInfo.name, StubActivity.class.getCanonicalName());
                }
            }
            if(info.providers != null) {
                for (ProviderInfo activityInfo : info.providers) {
                    componentMap.put(activityInfo.name, StubProvider.class.getCanonicalName());
                }
            }
            if(info.services != null) {
                for (ServiceInfo activityInfo : info.services) {
                    componentMap.put(activityInfo.name, StubService.class.getCanonicalName());
                }
            }
            if(info.receivers != null) {
                for (ActivityInfo activityInfo : info.receivers) {
                    componentMap.put(activityInfo.name, StubReceiver.class.getCanonicalName());
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Leave the component map unchanged.
        }
    }

    /**
     * Used below API 21; builds dataDir/code_cache and returns null if it cannot be created.
     */
    private static File codeCacheFallbackDir(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        File appCacheDir = new File(appInfo.dataDir, "code_cache");
        return ensureDir(appCacheDir);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static File codeCacheDir(Context context) {
        return context.getCodeCacheDir();
    }

    /**
     * Searches only the fields declared by clazz itself, not those of superclasses, and makes the
     * match accessible.
     */
    public static Field findField(Class<?> clazz, String fieldName)
            throws RuntimeException {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(fieldName)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new RuntimeException(
                "Failed to find " + fieldName + " field in Class " + clazz.getCanonicalName());
    }

    /**
     * Returns the original loader when no framework jar was loaded. That is null before
     * initClassLoaders runs.
     */
    public static ClassLoader getMdxClassLoader() {
        if(mdxClassLoader != null) {
            return mdxClassLoader;
        }
        return systemClassLoader;
    }
    public static ClassLoader getAdalClassLoader() {
        if(adalClassLoader != null) {
            return adalClassLoader;
        }
        return systemClassLoader;
    }

    private static String mapComponent(String className) {
        String replacement = componentMap.get(className);
        return replacement;
    }

    /**
     * Builds a classpath with File.pathSeparator. For example, "" plus "a.jar" gives "a.jar", and
     * adding "b.jar" then gives "a.jar:b.jar".
     */
    private static String joinPaths(String base, String addend) {
        if(!TextUtils.isEmpty(base)) {
            return base + File.pathSeparator + addend;
        }
        return addend;
    }

    private static DexClassLoader buildClassLoader(Context context, boolean nonFatal, String assetPaths[]) {
        File dexDir = getDexDir(context);
        AssetManager amgr = context.getAssets();
        String dexPath = "";

        if(!dexDir.exists())      {
            dexDir.mkdirs();
        }

        try {
            for(String assetPath : assetPaths) {
                Logging.getPlugin().Info("MDX-ClassLoader", "Checking for assets in " + assetPath);
                // Lists the entries under the asset path. A missing directory gives an empty
                // result, which leads to the else branch below.
                String files[] = amgr.list(assetPath);
                if(files != null && files.length > 0) {
                    for (String file : files) {
                        // Only .jar entries are copied; other files are ignored.
                        if (file.endsWith(".jar")) {
                            String inPath = assetPath + File.separator + file;
                            // Jars are written flat into dexDir under their bare file name,
                            // whatever asset subdirectory they came from.
                            File outPath = new File(dexDir, file);
                            boolean writeOK = true;
                            outPath.getParentFile().mkdirs();
                            // Under the read-only policy, an existing copy is made writable before
                            // it is overwritten and made read-only again after the copy.
                            if (DexPolicy.isReadOnlyRequired()) {
                                if (outPath.exists()) {
                                    boolean setSucc = outPath.setWritable(true);
                                    Logging.getPlugin().Debug("MDX-ClassLoader", "Set file writable :" + setSucc + ", file=" + outPath.getPath());
                                }
                            }
                            // A copy error throws IOException, which the catch below turns into a
                            // RuntimeException.
                            writeOK = copyAsset(context, inPath, outPath);
                            if (!writeOK) {
                                Log.e("MDX-ClassLoader", "Failed to write JAR to " + outPath.getPath());
                            }
                            if (DexPolicy.isReadOnlyRequired()) {
                                boolean setSucc = outPath.setReadOnly();
                                Logging.getPlugin().Debug("MDX-ClassLoader", "Set file readonly :" + setSucc + ", file=" + outPath.getPath());
                            }
                            // Each copied jar is appended in asset-directory order, which sets its
                            // order on the resulting dex path.
                            dexPath = joinPaths(dexPath, outPath.getAbsolutePath());
                        }
                    }
                } else if(nonFatal && TextUtils.isEmpty(dexPath)){
                    return null;
                }
            }

            // An empty path means no jar was found, and the null result makes callers fall back to
            // systemClassLoader.
            if(!TextUtils.isEmpty(dexPath))
            {
                Logging.getPlugin().Debug1("MDX-ClassLoader", "Initializing ClassLoader with path = " + dexPath);
                // dexDir serves as both the jar location and the second constructor argument.
                return new ProxyDexClassLoader(dexPath, dexDir.getAbsolutePath(), null,
                        proxyListener);
            } else {
                return null;
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to create DexClassLoader", e);
        }
    }

    public static ClassLoader getBaseClassLoader() {
        return systemClassLoader;
    }

    /**
     * Streams the asset in 8192-byte chunks until read returns -1. The only normal exit returns
     * true; any I/O error propagates after both streams are closed in finally.
     */
    public static boolean copyAsset(Context context, String assetPath, File toFile) throws IOException {
        BufferedInputStream bufferedIS =  null;
        BufferedOutputStream bufferedOS = null;
        try {

            AssetManager amgr = context.getAssets();
            bufferedIS = new BufferedInputStream(amgr.open(assetPath));
            bufferedOS = new BufferedOutputStream(new FileOutputStream(toFile));

            int len = 0;
            byte[] buffer = new byte[8192];
            while ((len = bufferedIS.read(buffer, 0, 8192)) > 0) {
                bufferedOS.write(buffer, 0, len);
            }
            // Flushes the buffered bytes before the stream is closed.
            bufferedOS.flush();
            return true;
        } finally {
            if(bufferedIS != null) {
                bufferedIS.close();
            }
            if(bufferedOS != null) {
                bufferedOS.close();
            }
        }
    }


    /**
     * Synchronized so concurrent callers run the check-and-create one at a time.
     */
    private static synchronized File ensureDir(File dir) {
        if(dir.exists() || dir.mkdirs()) {
           return dir;
        } else {
            // Checks again after a failed mkdirs, in case the directory exists by now, before
            // reporting failure with null.
            boolean dirExists = dir.exists();
            if (dirExists) {
               return dir;
            } else {
                Logging.getPlugin().Warning("MDX-ClassLoader", "Unable to create files subdir " + dir.getPath());
                return null;
            }
        }
    }

    public static File getDexDir(Context context) {
        // Uses the platform code cache from API 21 on, and the manually created dataDir/code_cache
        // below that.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? codeCacheFallbackDir(context) : codeCacheDir(context);
    }

}
