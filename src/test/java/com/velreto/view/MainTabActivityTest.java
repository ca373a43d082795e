package com.velreto.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.velreto.TestSupport;
import com.velreto.server.StandInServer;
import com.velreto.service.DBService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheServersChannelsSubscribedFirst() throws Exception {
        DBService.getSharedDBService(RuntimeEnvironment.getApplication())
                .insertMapItem("3", "5", "", "图说城市", "", 1);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class,
                new Intent().putExtra("selectTab", "0")).setup().get();
        final ListView list = (ListView) activity.getTabHost().getCurrentView();
        TestSupport.waitFor(() -> list.getCount() == 4);
        assertEquals("图说城市", list.getItemAtPosition(0));
        assertEquals("本地新闻", list.getItemAtPosition(1));
        assertEquals("便民服务", list.getItemAtPosition(3));
        assertEquals(MainTabActivity.TAB_NEWS, activity.getTabHost().getCurrentTabTag());
    }
}
