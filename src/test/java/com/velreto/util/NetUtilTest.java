package com.velreto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class NetUtilTest {

    @After
    public void tearDown() {
        System.clearProperty(NetUtil.SERVER_SETTING);
    }

    @Test
    public void theSettingSendsEachHostToTheServerItNames() {
        assertEquals("http://app.citynews.example/api/index.php?action=list",
                NetUtil.resolve("http://app.citynews.example/api/index.php?action=list"));
        System.setProperty(NetUtil.SERVER_SETTING, "http://127.0.0.1:9000/");
        assertEquals("http://127.0.0.1:9000/app.citynews.example/api/index.php?action=list",
                NetUtil.resolve("http://app.citynews.example/api/index.php?action=list"));
        assertEquals("http://127.0.0.1:9000/mall.shop.example/mapi/2.2",
                NetUtil.resolve("mall.shop.example/mapi/2.2"));
    }

    @Test
    public void aServerThatCannotBeReachedGivesNull() {
        System.setProperty(NetUtil.SERVER_SETTING, "http://127.0.0.1:1");
        assertNull(NetUtil.httpGet("http://app.citynews.example/api/index.php"));
    }
}
