/*
 * Robolectric test of DexLoaderManager when the app ships no framework jars. After the agent
 * supplies policies and an MDXPolicy reads them, initClassLoaders leaves both the MDX and the ADAL
 * loader set to the app's own class loader. After installClassLoader is given the base context,
 * loading a declared activity's name yields StubActivity, while a platform class loads unchanged.
 */
package com.pelvaro.mdx.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.pelvaro.stubs.agent.MamAgentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DexLoaderManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutFrameworkJarsTheAppLoaderServesAndComponentsMapToStubs() throws Exception {
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle info = new Bundle();
        info.putString("Policies", "<policies><EDPAutoMigration>true</EDPAutoMigration></policies>");
        // The policies are stored at the agent, and an MDXPolicy is built so they are read before
        // the loaders start. The policy object itself is not kept.
        agent.call("putAppInfo", context.getPackageName(), info);
        new com.pelvaro.mdx.sdk.MDXPolicy(context);
        // Declares the activity name to the package manager so it counts as a component of this
        // app.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, "com.pelvaro.browser.SomeActivity"));

        DexLoaderManager.initClassLoaders(context);
        assertSame(context.getClassLoader(), DexLoaderManager.getMdxClassLoader());
        assertSame(context.getClassLoader(), DexLoaderManager.getAdalClassLoader());

        // called with the base context (a ContextImpl), as from Application.attachBaseContext
        DexLoaderManager.installClassLoader(((android.app.Application) context).getBaseContext());
        // A declared component name maps to StubActivity, while a name that is not a component,
        // such as java.lang.String, loads as usual.
        assertEquals(StubActivity.class, DexLoaderManager.loadClassInternal("com.pelvaro.browser.SomeActivity"));
        assertEquals(String.class, DexLoaderManager.loadClassInternal("java.lang.String"));
    }
}
