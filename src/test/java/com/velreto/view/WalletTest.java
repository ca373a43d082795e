package com.velreto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private StandInServer server;
    private DBService db;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        db = DBService.getSharedDBService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String uid, String name) {
        db.addConfigItem("uid", uid);
        db.addConfigItem("username", name);
    }

    @Test
    public void theEarnCoinsPageShowsItsText() {
        WalletEarnActivity earn = Robolectric.buildActivity(WalletEarnActivity.class,
                new Intent().putExtra("publicName", "赚金币")).setup().get();
        assertEquals("赚金币", ((TextView) earn.findViewById(R.id.tvItemTitle)).getText().toString());
        WebView page = (WebView) earn.findViewById(R.id.wallettab_earn_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("每日签到"));
    }

    private PriceExchangeActivity exchange(String articleId, String name, String phone,
            String address) {
        PriceExchangeActivity form = Robolectric.buildActivity(PriceExchangeActivity.class,
                new Intent().putExtra("pchange_title", "城市地图折扇").putExtra("pchange_prize", "100")
                        .putExtra("pchange_articleid", articleId)).setup().get();
        ((EditText) form.findViewById(R.id.exchange_realname)).setText(name);
        ((EditText) form.findViewById(R.id.exchange_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.exchange_address)).setText(address);
        form.findViewById(R.id.exchange_submit).performClick();
        return form;
    }

    @Test
    public void anExchangeIsRefusedOnShortCoinsAndTakesThemOtherwise() throws Exception {
        signIn("1002", "老城南");
        exchange("501", "李四", "", "城南路1号");
        assertEquals("请填写完整的联系信息", ShadowToast.getTextOfLatestToast());
        final PriceExchangeActivity refused = exchange("501", "李四", "13800000000", "城南路1号");
        TestSupport.waitFor(() -> "金币不足，无法兑换".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!refused.isFinishing());
        signIn("1001", "海边的风");
        final PriceExchangeActivity done = exchange("501", "张三", "13900000000", "海边路2号");
        TestSupport.waitFor(done::isFinishing);
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertEquals("20", db.getConfigItem("extcredits2"));
        assertEquals("19", server.store.getJSONArray("prizes").getJSONObject(0).getString("number"));
    }
}
