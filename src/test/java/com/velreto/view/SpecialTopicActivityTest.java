/*
 * Checks that the special-topic screen shows its header and every block expanded, and that tapping
 * an item starts the right screen. The topic comes from DataService for action special and typeid
 * 7 and is handed over in the "specialTopic" extra. tapItem then clicks a flat list position and
 * polls for the intent the screen started. Positions 2, 3 and 5 lead to the news gallery, a web
 * page and a forum thread, each with the extras its target reads.
 */
package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.velreto.TestSupport;
import com.velreto.dto.SpecialTopicDto;
import com.velreto.service.DataService;
import com.velreto.view.forum.BBSContentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SpecialTopicActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();

    @Test
    public void itsItemsOpenNewsWebPagesAndForumThreads() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "special");
        params.put("typeid", "7");
        // The topic is fetched through the same data call the screen's caller would use, so the
        // expected counts and ids depend on what the rule answers for this section.
        SpecialTopicDto topic = DataService.getSpecialTopic(params);
        Activity screen = Robolectric.buildActivity(SpecialTopicActivity.class,
                new Intent().putExtra("specialTopic", topic)).setup().get();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.main_listview);
        // the header, then each block's title and items, all open
        assertEquals(6, list.getCount());

        Intent news = tapItem(screen, list, 2);
        assertEquals(ContentGalleryActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("1001", news.getStringExtra("id"));
        assertEquals("本地新闻", news.getStringExtra("publicName"));
        Intent web = tapItem(screen, list, 3);
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app.citynews.example/topic/1.html", web.getStringExtra("URL"));
        Intent thread = tapItem(screen, list, 5);
        assertEquals(BBSContentActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("2", thread.getStringExtra("tid"));
        assertEquals("42", thread.getStringExtra("fid"));
    }

    /** Taps the item at the list position; the screen it starts. */
    private static Intent tapItem(Activity screen, ExpandableListView list, int position)
            throws Exception {
        // The adapter builds a fresh row for the position, since performItemClick needs a view.
        // The flat position doubles as the click position, and 0 is passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent[] started = new Intent[1];
        // A lambda can capture only effectively final locals, so each polled intent goes into a
        // one-element array. getNextStartedActivity removes the intent it returns, so the first
        // non-null value is the one kept.
        TestSupport.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return started[0];
    }
}
