/*
 * Decides, for each kind of activity start, whether an intent may start directly or must go
 * through a ResolverFragment picker. allowPassthrough makes the decision. On pass-through the
 * caller's callback receives the intent at once; otherwise a picker dialog is shown and handed
 * that callback to use after the user's choice. The callback does the actual start, so the
 * requestCode and options given here matter only through what the callback captured.
 */
package com.pelvaro.common.activitylauncher;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.List;

public class CtxIntentChooserActivityLauncher {

    /**
     * Delegates to the four-argument form with null options.
     */
    public static void startActivity(Activity context, final Intent intent, ResolverFragment.Callback callbackPasser) {
        startActivity(context, intent, callbackPasser, null);
    }

    public static void startActivity(Activity context, final Intent intent, ResolverFragment.Callback callbackPasser, Bundle options) {
        if (!allowPassthrough(context, intent)) {
            ResolverFragment resolver = ResolverFragment.showResolverDialog(context, intent);
            // If showResolverDialog returns null, no callback is attached and nothing is started
            // from here.
            if (resolver != null) {
                resolver.setCallback(callbackPasser);
            }
        } else {
            // On pass-through the start is left entirely to the callback.
            callbackPasser.setIntent(intent);
        }
    }

    public static void startActivityFromChild(Activity context, final Activity child, final Intent intent, final int requestCode, ResolverFragment.Callback callbackPasser) {
        startActivityFromChild(context, child, intent, requestCode, null, callbackPasser);
    }

    public static void startActivityFromChild(Activity context, final Activity child, final Intent intent, final int requestCode, final Bundle options,
            ResolverFragment.Callback callbackPasser) {
        if (!allowPassthrough(context, intent)) {
            ResolverFragment resolver = ResolverFragment.showResolverDialog(context, intent);
            if (resolver != null) {
                resolver.setCallback(callbackPasser);
            }
        } else {
            callbackPasser.setIntent(intent);
        }

    }

    public static void startActivityFromFragment(Activity context, final Fragment fragment, final Intent intent, final int requestCode, ResolverFragment.Callback callbackPasser) {
        startActivityFromFragment(context, fragment, intent, requestCode, null, callbackPasser);
    }

    public static void startActivityFromFragment(Activity context, final Fragment fragment, final Intent intent, final int requestCode, final Bundle options,
            ResolverFragment.Callback callbackPasser) {

        if (!allowPassthrough(context, intent)) {
            ResolverFragment resolver = ResolverFragment.showResolverDialog(context, intent);
            if (resolver != null) {
                resolver.setCallback(callbackPasser);
            }
        } else {
            callbackPasser.setIntent(intent);
        }
    }

    public static void startActivityForResult(Activity context, final Intent intent, final int requestCode, ResolverFragment.Callback callbackPasser) {
        if (!allowPassthrough(context, intent)) {
            ResolverFragment resolver = ResolverFragment.showResolverDialog(context, intent);
            if (resolver != null) {
                resolver.setCallback(callbackPasser);
            }
        } else {
            callbackPasser.setIntent(intent);
        }
    }

    
    /**
     * Returns true when the intent can start without a picker.
     */
    private static boolean allowPassthrough(Activity context, Intent intent) {
        // A chooser intent with initial intents, or several matching activities, needs the picker
        Parcelable extraIntent = citrix.android.content.Intent.getParcelableExtra(intent, Intent.EXTRA_INTENT);

        // Only an Intent stored under EXTRA_INTENT counts, as in a chooser intent.
        boolean hasExtraIntents = extraIntent != null && extraIntent instanceof Intent;

        if (hasExtraIntents) {
            // has extra intents --> see if we have initial intents
            Parcelable[] initialIntents = citrix.android.content.Intent.getParcelableArrayExtra(intent, Intent.EXTRA_INITIAL_INTENTS);
            // A wrapped intent without a non-empty EXTRA_INITIAL_INTENTS array does not force the
            // picker and goes on to the match count below.
            hasExtraIntents = !(initialIntents == null || initialIntents.length <= 0);
        }

        if (hasExtraIntents) {
            return false;
        }

        // Resolves the outer intent itself, not the wrapped one.
        List<ResolveInfo> rList = ResolverFragment.getResolvedIntents(context, intent);

        // A null list, or zero or one match, passes through, while two or more matches force the
        // picker. For example, two apps that handle a view intent give size 2, which returns false
        // and shows the picker.
        return !(rList != null && rList.size() > 1);
    }
}
