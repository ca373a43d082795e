/*
 * Checks, through the shared UserManager and a server started per test by the StandIn rule, that a
 * refused registration reports failure and leaves no user signed in; callBack and await turn the
 * asynchronous callback into a return value.
 */
package com.velreto.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velreto.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UserManager users = UserManager.sharedUserManager(context);
    /**
     * done[0] says a callback arrived, done[1] holds its isSuccess.
     */
    private final boolean[] done = new boolean[2];
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    private UserManager.UserManagerCallBack callBack() {
        return new UserManager.UserManagerCallBack() {
            public void onComplete(boolean isSuccess, String errMsg) {
                done[0] = true;
                done[1] = isSuccess;
            }
        };
    }

    private boolean await() throws Exception {
        TestSupport.waitFor(() -> done[0]);
        // Cleared so a later await waits for a new callback instead of returning at once.
        done[0] = false;
        return done[1];
    }

    @Test
    public void aRefusedRegistrationSignsNobodyIn() throws Exception {
        users.userRegister("老城南", "x", callBack());
        assertFalse(await());
        assertNull(users.getUid());
    }
}
