/*
 * Checks that httpGet gives null, not an exception, when the server named by the SERVER_SETTING
 * system property can't be reached.
 */
package com.velreto.util;

import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class NetUtilTest {

    @After
    public void tearDown() {
        // Cleared after each test so the property does not carry over to other tests in the same
        // JVM.
        System.clearProperty(NetUtil.SERVER_SETTING);
    }

    @Test
    public void aServerThatCannotBeReachedGivesNull() {
        // Nothing is expected to listen on port 1 of the loopback address, so the connection
        // fails.
        System.setProperty(NetUtil.SERVER_SETTING, "http://127.0.0.1:1");
        assertNull(NetUtil.httpGet("http://app.citynews.example/api/index.php"));
    }
}
