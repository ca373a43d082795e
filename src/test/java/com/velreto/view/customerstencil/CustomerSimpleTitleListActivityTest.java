package com.velreto.view.customerstencil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.TestSupport;
import com.velreto.dto.TitleListDto;
import com.velreto.service.DBService;
import com.velreto.view.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
            cached.add(new TitleListDto(new JSONObject().put("id", 9000 + i)
                    .put("typeid", "775").put("title", "缓存的标题" + i).put("description", "")));
        }
        db.insertTitleItem(cached);
        db.getWritableDatabase().execSQL("UPDATE title SET localdatetime = ?",
                new Object[] { System.currentTimeMillis() - 19 * 60 * 1000 });
        assertEquals("缓存的标题1", firstTitle());

        db.getWritableDatabase().execSQL("UPDATE title SET localdatetime = ?",
                new Object[] { System.currentTimeMillis() - 21 * 60 * 1000 });
        assertEquals("莱山区海滨步道修缮", firstTitle()); // the server's newest in section 775
    }

    /** Opens section 775 as the housing screen's first tab does; the title of its first row. */
    private String firstTitle() throws Exception {
        Intent intent = new Intent().putExtra("sectionid", "775").putExtra("publicName", "房产")
                .putExtra("type", "0").putExtra("hiddentitle", "true").putExtra("firstItem", "true");
        ListView list = (ListView) Robolectric
                .buildActivity(CustomerSimpleTitleListActivity.class, intent).setup().get()
                .findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> list.getCount() == 6);
        View row = list.getAdapter().getView(1, null, list);
        return ((TextView) row.findViewById(R.id.tvItemTitle)).getText().toString();
    }
}
