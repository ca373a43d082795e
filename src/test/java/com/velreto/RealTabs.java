/*
 * Robolectric shadows that take the place of its built-in ones for TabHost, TabHost.TabSpec and
 * TabActivity with empty classes, plus one that answers the SDK sandbox check that activity tabs
 * run into.
 */
package com.velreto;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabHost, its TabSpec and TabActivity keep the tabs in a list and never put
 * them on the screen. These shadows replace them (robolectric.properties) and implement nothing,
 * so the framework's real tab code runs and the tabs show, as on a phone.
 */
public final class RealTabs {
    /**
     * Only a holder for the nested shadows.
     */
    private RealTabs() {
    }

    /**
     * Extending ShadowViewGroup keeps the ViewGroup shadow's behavior for TabHost while adding no
     * method of its own.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Likewise based on ShadowActivityGroup, the shadow of TabActivity's superclass, with nothing
     * added.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /**
     * A tab whose content is an activity starts it through ActivityThread, which on Android 15
     * asks its system context (unset under Robolectric) whether the activity belongs to an SDK
     * sandbox. None does here.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class NoSandboxActivities {
        /**
         * isInAndroidSdk=false lets the class be named by string, as it is not in the public SDK
         * jar; answering false for every intent lets each tab activity start the ordinary way.
         */
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
