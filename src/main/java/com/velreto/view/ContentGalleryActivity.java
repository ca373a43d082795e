package com.velreto.view;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.velreto.dto.ContentDto;
import com.velreto.dto.TitleListDto;
import com.velreto.service.DataService;
import com.velreto.util.BaseWebViewClient;
import com.velreto.util.NetUtil;
import com.velreto.util.StringUtil;
import com.velreto.view.base.NightModeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The article reader. It pages through the articles of the title list it is given (or shows
 * the one article it is given), loading each from the local cache or the server. Paging marks
 * the articles read and hands the list and the row of the last one back to the list screen.
 */
public class ContentGalleryActivity extends NightModeActivity {
    /** The title list the reader pages through, for the list screen to take back; or null. */
    public static List dataList;
    /**
     * The list row of the article shown last: the list screens set it to the tapped row, and
     * paging sets it to the article's index in dataList plus one (their pull header's row).
     */
    public static int listRowPos;

    private String sectionid;
    /** The article ids of the pages, and each page's index in dataList. */
    private final List<String> ids = new ArrayList<String>();
    private final List<Integer> rows = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_gallery);
        sectionid = getIntent().getStringExtra("sectionid");
        String publicName = getIntent().getStringExtra("publicName");
        if (publicName != null) {
            ((TextView) findViewById(R.id.tvItemTitle)).setText(publicName);
        }
        String id = getIntent().getStringExtra("id");
        List list = (List) getIntent().getSerializableExtra("dataList");
        dataList = list;
        for (int i = 0; list != null && i < list.size(); i++) {
            TitleListDto dto = (TitleListDto) list.get(i);
            if ("-1".equals(dto.getAdtype())) {
                ids.add(String.valueOf(dto.getId()));
                rows.add(i);
            }
        }
        if (!ids.contains(id)) {
            ids.clear();
            rows.clear();
            ids.add(id);
        }
        ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new ArticleAdapter());
        pager.setCurrentItem(ids.indexOf(id));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                if (page < rows.size()) {
                    ((TitleListDto) dataList.get(rows.get(page))).setIsread("1");
                    listRowPos = rows.get(page) + 1;
                }
            }
        });
    }

    /** The article from the cache, else from the server (then cached); null when neither. */
    private ContentDto loadArticle(String id) {
        ContentDto content = mDBService.selectContext(sectionid, id);
        if (content == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("typeid", sectionid);
            params.put("articleId", id);
            params.put("imei", mDBService.getConfigItem("imei"));
            params.put("version", mDBService.getConfigItem("version"));
            params.put("client", mDBService.getConfigItem("client"));
            params.put("action", "content");
            content = DataService.getContentData(params);
            if (content != null) {
                mDBService.insertContent(content);
            }
        }
        return content;
    }

    private void show(View page, ContentDto content) {
        TextView title = (TextView) page.findViewById(R.id.content_title);
        if (content == null) {
            title.setText("请求超时 网络不给力哦");
            return;
        }
        title.setText(content.getTitle());
        ((TextView) page.findViewById(R.id.content_source))
                .setText(content.getSource() + "  " + content.getTime());
        String html = content.getContent();
        if (NetUtil.isHiddenPic(this)) {
            html = StringUtil.replaceImgTag(html);
        }
        WebView webView = (WebView) page.findViewById(R.id.content_webview);
        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /** One page per article; each loads its article in the background. */
    private class ArticleAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final View page = getLayoutInflater().inflate(R.layout.content_gallery_item,
                    container, false);
            container.addView(page);
            new AsyncTask<Void, Void, ContentDto>() {
                @Override
                protected ContentDto doInBackground(Void... params) {
                    return loadArticle(ids.get(position));
                }

                @Override
                protected void onPostExecute(ContentDto content) {
                    show(page, content);
                }
            }.execute();
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
