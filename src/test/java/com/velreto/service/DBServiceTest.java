package com.velreto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velreto.dto.ChannelDataDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBServiceTest {
    private final DBService db = DBService.getSharedDBService(RuntimeEnvironment.getApplication());

    @Test
    public void configItemsAreReplacedAndMissingOnesAreNull() {
        assertNull(db.getConfigItem("c_phone"));
        db.addConfigItem("c_phone", "13800000000");
        db.modifyConfigItem("c_phone", "13900000000");
        assertEquals("13900000000", db.getConfigItem("c_phone"));
    }

    @Test
    public void channelTableKeepsTheLatestListAndSubscriptionsComeFirst() {
        db.replaceChannels(Arrays.asList(new ChannelDataDto("1", "1", "", "old", "")));
        db.replaceChannels(Arrays.asList(new ChannelDataDto("2", "5", "", "news", ""),
                new ChannelDataDto("3", "x", "", "photos", "")));
        assertNull(db.getChannelItem("1"));
        assertEquals(5, db.getChannelTypeBySectionid("2"));
        assertEquals(-1, db.getChannelTypeBySectionid("3"));
        assertFalse(db.hasMapItem("3"));
        db.insertMapItem("3", "x", "", "photos", "", db.selectMapItemNumber() + 1);
        assertTrue(db.hasMapItem("3"));
        List<ChannelDataDto> all = db.selectChannelItems();
        assertEquals(2, all.size());
        assertEquals("3", all.get(0).getSectionId());
        assertEquals("2", all.get(1).getSectionId());
    }
}
