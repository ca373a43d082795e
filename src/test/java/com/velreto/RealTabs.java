package com.velreto;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's own shadows of TabHost, its TabSpec and TabActivity keep the tabs in a list and never put
 * them on the screen. These shadows replace them (robolectric.properties) and implement nothing,
 * so the framework's real tab code runs and the tabs show, as on a phone.
 */
public final class RealTabs {
    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /**
     * A tab whose content is an activity (TabSpec.setContent(Intent)): the framework starts it
     * through ActivityThread, which Robolectric can't run, so this starts it through Robolectric
     * (created and resumed, not attached to a window of its own) and hands its window to the tab,
     * as on a phone. Switching tabs pauses the tab left and resumes the one shown.
     */
    @Implements(LocalActivityManager.class)
    public static class RealLocalActivityManager {
        private final Map<String, ActivityController<? extends Activity>> children =
                new HashMap<String, ActivityController<? extends Activity>>();
        private String current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            dispatchPause(false);
            ActivityController<? extends Activity> child = children.get(id);
            if (child == null) {
                child = Robolectric.buildActivity(Class.forName(intent.getComponent()
                        .getClassName()).asSubclass(Activity.class), intent).create().start()
                        .postCreate(null);
                children.put(id, child);
            }
            current = id;
            child.resume();
            return child.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return children.containsKey(id) ? children.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return getActivity(current);
        }

        @Implementation
        protected void dispatchResume() {
            if (current != null && !children.get(current).get().isResumed()) {
                children.get(current).resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null && children.get(current).get().isResumed()) {
                children.get(current).pause();
            }
        }
    }
}
