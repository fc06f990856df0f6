/*
 * Robolectric tests of how the SDK reads policies and account data, and of how policy changes
 * reach Messengers registered per policy name. Policies come from the app's own file when no agent
 * is registered, and from the test MAM agent provider or the config API otherwise. Helpers start
 * the agent and store policy XML for this package. Each notification test registers Messengers
 * backed by a main-looper handler and drains the looper after the change. It passes a null
 * Messenger at the end to remove the registrations.
 */
package com.pelvaro.mdx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.stubs.agent.MamAgentProvider;
import com.pelvaro.worx.sdk.MDXApplication;
import com.pelvaro.worx.sdk.MDXPolicies;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MdxPolicyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Setting up the provider under its authority is what makes MDXApplication.isManaged return
     * true in these tests.
     */
    private MamAgentProvider startAgent() {
        return Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
    }

    /**
     * Stores a bundle holding only the policy XML, under the key "Policies", as the agent's app
     * info for this package.
     */
    private void putPolicies(MamAgentProvider agent, String policies) {
        Bundle info = new Bundle();
        info.putString("Policies", policies);
        agent.call("putAppInfo", context.getPackageName(), info);
    }

    @Test
    public void wrappedAppWithoutAgentReadsItsPolicyFile() {
        // The app is wrapped but not managed, so the policies read here have DisableCookies false
        // and PACFileURL empty.
        assertTrue(MDXProvider.isThisAppWrapped(context));
        assertFalse(MDXApplication.isManaged(context));
        MDXPolicy policy = new MDXPolicy(context);
        assertFalse(policy.getBoolean("DisableCookies"));
        assertTrue(android.text.TextUtils.isEmpty(policy.getString("PACFileURL")));
        // Without an agent, the account type is Unknown and there is no support address.
        assertEquals(AccountInfo.ACCOUNT_TYPE.Unknown, MDXProvider.getAccountInfo(context).m_AccountType);
        assertNull(MDXProvider.getXMSupportEmailAddress(context));
    }

    @Test
    public void agentPoliciesAccountAndUserAgent() {
        MamAgentProvider agent = startAgent();
        // Policy values are XML text, so getBoolean and getInt have to parse "true" and "30".
        putPolicies(agent, "<policies><DisableCookies>true</DisableCookies>"
                + "<MigrateToPlayStoreGracePeriod>30</MigrateToPlayStoreGracePeriod></policies>");
        Bundle account = new Bundle();
        account.putString("accountType", "MDX");
        account.putString("supportEmail", "help@example.test");
        // The account record is not tied to a package, so the call's argument is null.
        agent.call("putAccount", null, account);

        assertTrue(MDXApplication.isManaged(context));
        MDXPolicy policy = new MDXPolicy(context);
        assertTrue(policy.getBoolean("DisableCookies"));
        assertEquals(30, policy.getInt("MigrateToPlayStoreGracePeriod"));
        assertEquals(AccountInfo.ACCOUNT_TYPE.MDX, MDXProvider.getAccountInfo(context).m_AccountType);
        assertEquals("help@example.test", MDXProvider.getXMSupportEmailAddress(context));

        // With null as the second argument, the first part of the stored user-agent pair stays
        // null and the given string becomes the second part.
        MDXProvider.setUserAgent(context, null, "Browser/1.0");
        assertNull(MdxWorx.getUserAgent().first);
        assertEquals("Browser/1.0", MdxWorx.getUserAgent().second);
    }

    @Test
    public void policiesTheSdkReceivedFromTheMamServerAreRead() {
        final List<Bundle> received = new ArrayList<>();
        // No agent is started here. The policies arrive through ConfigAPI, and the registered
        // Messenger is still told of them.
        MDXPolicies.setPolicyChangeMessenger(context, "WorxWebBlockPopups", new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.getData());
            }
        }));
        Policies policies = new Policies();
        // The parsed policies are put through the config API for this context, as if the server
        // had sent them.
        policies.parse("<policies><WorxWebBlockPopups>true</WorxWebBlockPopups></policies>");
        ConfigAPI.getInstance().putPolicies(context, policies);
        // Notifications go to a main-looper handler, so they are seen only after the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new MDXPolicy(context).getBoolean("WorxWebBlockPopups"));
        assertEquals(1, received.size());
        // The message data carries the new value as text.
        assertEquals("true", received.get(0).getString("newValue"));
        MDXPolicies.setPolicyChangeMessenger(context, "WorxWebBlockPopups", null);
    }

    @Test
    public void policyChangeReachesTheRegisteredMessenger() {
        MamAgentProvider agent = startAgent();
        putPolicies(agent, "<policies><DisableCookies>false</DisableCookies></policies>");
        final List<Bundle> received = new ArrayList<>();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.getData());
            }
        });
        MDXPolicies.setPolicyChangeMessenger(context, "DisableCookies", messenger);
        // Both names share one Messenger. PACFileURL is absent from both policy sets, so its value
        // never changes.
        MDXPolicies.setPolicyChangeMessenger(context, "PACFileURL", messenger);

        // This second store flips DisableCookies from false to true.
        putPolicies(agent, "<policies><DisableCookies>true</DisableCookies></policies>");
        shadowOf(Looper.getMainLooper()).idle();

        // only the policy whose value changed is told
        assertEquals(1, received.size());
        assertEquals("DisableCookies", received.get(0).getString("policyName"));
        assertEquals("false", received.get(0).getString("oldValue"));
        assertEquals("true", received.get(0).getString("newValue"));
        assertTrue(new MDXPolicy(context).getBoolean("DisableCookies"));
        // Passing null removes each registration.
        MDXPolicies.setPolicyChangeMessenger(context, "DisableCookies", null);
        MDXPolicies.setPolicyChangeMessenger(context, "PACFileURL", null);
    }
}
