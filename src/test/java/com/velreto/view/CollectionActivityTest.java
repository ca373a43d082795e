package com.velreto.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.dto.Collection;
import com.velreto.service.DBService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    private static Collection article(String id, String title, String date) {
        Collection item = new Collection();
        item.setTypeid(id);
        item.setTitle(title);
        item.setType("本地新闻");
        item.setDate(date);
        return item;
    }

    @Test
    public void listsTheCollectedArticlesTheLastKeptFirst() {
        DBService db = DBService.getSharedDBService(RuntimeEnvironment.getApplication());
        db.insertCollection(article("11", "老街新貌", "2026-12-01"));
        db.insertCollection(article("22", "海边音乐节", "2026-12-02"));
        CollectionActivity activity = Robolectric.setupActivity(CollectionActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.listView_collection);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("海边音乐节",
                ((TextView) row.findViewById(R.id.collection_title)).getText().toString());
        assertEquals("本地新闻  2026-12-02",
                ((TextView) row.findViewById(R.id.collection_source)).getText().toString());
    }
}
