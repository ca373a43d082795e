package com.velreto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velreto.TestSupport;
import com.velreto.dto.UserInfoDto;
import com.velreto.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UserManager users = UserManager.sharedUserManager(context);
    private final boolean[] done = new boolean[2];
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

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
        done[0] = false;
        return done[1];
    }

    @Test
    public void aSignedInUserKeepsTheProfileUntilLogout() throws Exception {
        assertNull(users.getUid());
        assertNull(users.getLocalUserInfo());
        users.login("海边的风", "sea123", callBack());
        await();
        UserInfoDto info = users.getLocalUserInfo();
        assertEquals(1001, info.getUid());
        assertEquals(120, info.getGold());
        assertEquals("35/50", info.getExp() + "/" + info.getExpLimit());
        assertEquals("true", users.getNormalUser());

        server.store.getJSONArray("users").getJSONObject(0).put("sign", "去爬山");
        users.refreshUserInfo(callBack());
        await();
        assertEquals("去爬山", users.getLocalUserInfo().getSign());

        users.logout();
        assertNull(users.getUid());
        assertNull(users.getUserName());
        assertNull(users.getNormalUser());
        assertNull(users.getLocalUserInfo());
    }

    @Test
    public void aRefusedRegistrationSignsNobodyIn() throws Exception {
        users.userRegister("老城南", "x", callBack());
        assertFalse(await());
        assertNull(users.getUid());
    }
}
