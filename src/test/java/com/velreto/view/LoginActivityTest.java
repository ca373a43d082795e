package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.velreto.TestSupport;
import com.velreto.server.StandInServer;
import com.velreto.service.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity fill(Intent intent, String name, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText_userName)).setText(name);
        ((EditText) activity.findViewById(R.id.editText_pwd)).setText(password);
        activity.findViewById(R.id.submitbutton).performClick();
        return activity;
    }

    @Test
    public void signsInAndHandsTheCallersExtrasBack() throws Exception {
        final LoginActivity activity = fill(new Intent().putExtra("type", "WebBrowser_js_Load")
                .putExtra("jsmethod", "reload"), "海边的风", "sea123");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("reload", shadowOf(activity).getResultIntent().getStringExtra("jsmethod"));
        assertEquals("1001", UserManager.sharedUserManager(activity).getUid());
        UserManager.sharedUserManager(activity).logout();
        assertNull(UserManager.sharedUserManager(activity).getUid());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
        LoginActivity activity = fill(new Intent(), "海边的风", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        activity = fill(new Intent(), "海边的风", "wrong");
        TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(UserManager.sharedUserManager(activity).getUid() == null);
    }
}
