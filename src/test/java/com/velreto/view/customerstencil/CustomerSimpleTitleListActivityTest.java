/*
 * Checks the cached title list of CustomerSimpleTitleListActivity, along with its paging footer,
 * ad rows and picture prompt. Cache age is set by rewriting localdatetime in the title table. A
 * cache 19 minutes old keeps the cached rows, one 21 minutes old is fetched again, and with an
 * unreachable server the old cache still shows. housing opens section 775 as the housing tab does,
 * list opens any channel screen through the rule, and tapTwiceAndToTheEnd checks that a double
 * footer tap loads a page only once.
 */
package com.velreto.view.customerstencil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.dto.TitleListDto;
import com.velreto.service.DBService;
import com.velreto.view.ConfigActivity;
import com.velreto.view.R;
import com.velreto.view.SimpleTitleListActivityTest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomerSimpleTitleListActivityTest {
    @Rule
    public final TestSupport.StandIn server = new TestSupport.StandIn();
    private final DBService db = DBService.getSharedDBService(RuntimeEnvironment.getApplication());

    @Test
    public void aCachedListYoungerThan20MinutesIsShownAnOlderOneIsFetchedAgain() throws Exception {
        List<TitleListDto> cached = new ArrayList<TitleListDto>();
        for (int i = 1; i <= 4; i++) {
            // Four cached titles in section 775, with ids 9001 to 9004, so the first cached title
            // can be told apart from the server's.
            cached.add(new TitleListDto(new JSONObject().put("id", 9000 + i)
                    .put("typeid", "775").put("title", "缓存的标题" + i).put("description", "")));
        }
        db.insertTitleItem(cached);
        // 19 minutes is under the 20-minute limit, so the cached first title is shown. At 21
        // minutes the cache is past the limit and the server's list replaces it.
        db.getWritableDatabase().execSQL("UPDATE title SET localdatetime = ?",
                new Object[] { System.currentTimeMillis() - 19 * 60 * 1000 });
        assertEquals("缓存的标题1", firstTitle());

        db.getWritableDatabase().execSQL("UPDATE title SET localdatetime = ?",
                new Object[] { System.currentTimeMillis() - 21 * 60 * 1000 });
        assertEquals("莱山区海滨步道修缮", firstTitle()); // the server's newest in section 775
    }

    @Test
    public void anOldCacheIsShownWhenTheNetworkFails() throws Exception {
        Intent posters = SimpleTitleListActivityTest.channelIntent("图说城市");
        ListView online = list(posters);
        TestSupport.waitFor(() -> online.getCount() == 6);
        // This first open fills the cache with the housing titles, which the next step then ages
        // past the limit.
        firstTitle();
        db.getWritableDatabase().execSQL("UPDATE title SET localdatetime = ?",
                new Object[] { System.currentTimeMillis() - 21 * 60 * 1000 });
        // Pointing velreto.server at a loopback port with nothing listening makes every request
        // fail, so only the aged cache can supply the rows.
        System.setProperty("velreto.server", "http://127.0.0.1:1"); // nothing answers
        assertEquals("莱山区海滨步道修缮", firstTitle());
        ListView cached = list(posters);
        // The posters list also falls back to its cache and shows the same six rows as the online
        // load.
        TestSupport.waitFor(() -> cached.getCount() == 6);
    }

    @Test
    public void aTapOnTheFooterLoadsTheNextPageOnceInEachList() throws Exception {
        for (String typeid : new String[] { "6", "3", "775" }) {
            // Ids are 100000 plus typeid times 100 plus i, so section 775 gets 177501 to 177520,
            // section 6 gets 100601 to 100620, and section 3 gets 100301 to 100320, with no
            // collisions.
            for (int i = 1; i <= 20; i++) { // 20 more in each section, newer than its own
                server.store.getJSONArray("articles").put(new JSONObject()
                        .put("id", 100000 + Integer.parseInt(typeid) * 100 + i)
                        .put("typeid", typeid).put("title", "新的" + i).put("description", "")
                        .put("pic", "").put("datetime", "2026-12-20").put("assignShare", 0));
            }
        }
        // the pictures two a row: pull header, blank, 10 rows and footer, then the last 6 in 3
        // rows; the posters and the housing titles a row each
        ListView pics = list(SimpleTitleListActivityTest.channelIntent("城市图集"));
        // Each call passes the count before the tap and the count after one page. A second load
        // would go past the second number, which the final equality catches.
        tapTwiceAndToTheEnd(pics, 13, 16, "没有更多的数据了~");
        tapTwiceAndToTheEnd(list(SimpleTitleListActivityTest.channelIntent("图说城市")), 22, 26,
                "没有更多的数据了~");
        // The housing list's end toast has no trailing tilde, which is why each list's own end
        // text is passed in.
        tapTwiceAndToTheEnd(housing(), 22, 26, "没有更多的数据了");
    }

    @Test
    public void anAdRowsViewIsNotReusedForAnArticleAndThePicturePromptWaitsForAnAnswer()
            throws Exception {
        server.store.getJSONArray("banners").put(new JSONObject().put("id", 7701)
                .put("typeid", "775").put("adtype", "0").put("adcontentid", "1038")
                .put("title", "看房节").put("pic", "").put("url", ""));
        ListView list = housing();
        // The one banner in section 775 adds an ad row, giving 7 rows instead of the usual 6.
        TestSupport.waitFor(() -> list.getCount() == 7);
        // the list hands the ad's plain view back for an article row scrolled into sight
        View ad = list.getAdapter().getView(1, null, list);
        // Passing the ad's view as convertView checks that the adapter builds an article row
        // instead of reusing the ad view.
        View row = list.getAdapter().getView(2, ad, list);
        assertEquals("莱山区海滨步道修缮",
                ((TextView) row.findViewById(R.id.tvItemTitle)).getText().toString());

        // off WiFi with pictures hidden, the picture list asks first; back leaves the question up
        ((CheckBox) Robolectric.setupActivity(ConfigActivity.class)
                .findViewById(R.id.config_hiddenpic)).performClick();
        ListView pics = list(SimpleTitleListActivityTest.channelIntent("城市图集"));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Back does not dismiss the prompt. Only the negative button answers it and lets the six
        // rows load.
        prompt.onBackPressed();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> pics.getCount() == 6);
    }

    /**
     * Taps the footer twice, waits for the next page, then taps it once more for the end; the
     * list holds the page once.
     */
    private static void tapTwiceAndToTheEnd(ListView list, int count, int next, String end)
            throws Exception {
        TestSupport.waitFor(() -> list.getCount() == count);
        SimpleTitleListActivityTest.tapFooter(list);
        SimpleTitleListActivityTest.tapFooter(list);
        TestSupport.waitFor(() -> list.getCount() >= next);
        // Toasts are cleared so that the end toast can only come from the third tap.
        ShadowToast.reset();
        SimpleTitleListActivityTest.tapFooter(list);
        TestSupport.waitFor(() -> end.equals(ShadowToast.getTextOfLatestToast()));
        // The count must equal next and not exceed it, which shows the two quick taps loaded the
        // page only once.
        assertEquals(next, list.getCount());
    }

    /** The list of the screen the intent opens. */
    private ListView list(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // server.start launches the screen class named in the intent's component and returns the
        // activity, whose listView is taken.
        return (ListView) server.start(screen, intent).findViewById(R.id.listView);
    }

    /** Opens section 775 as the housing screen's first tab does; the title of its first row. */
    private String firstTitle() throws Exception {
        ListView list = housing();
        TestSupport.waitFor(() -> list.getCount() == 6);
        // The first article row sits at position 1 of the adapter, and its title is the one
        // returned.
        View row = list.getAdapter().getView(1, null, list);
        return ((TextView) row.findViewById(R.id.tvItemTitle)).getText().toString();
    }

    /** Section 775 as the housing screen's first tab opens it; its list after the first load. */
    private ListView housing() {
        Intent intent = new Intent().putExtra("sectionid", "775").putExtra("publicName", "房产")
                .putExtra("type", "0").putExtra("hiddentitle", "true").putExtra("firstItem", "true");
        ListView list = (ListView) server.start(CustomerSimpleTitleListActivity.class, intent)
                .findViewById(R.id.listView);
        // Idling one second lets the first load, from cache or server, reach the list before
        // callers wait on its count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list;
    }
}
