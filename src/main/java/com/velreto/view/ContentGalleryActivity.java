/*
 * A ViewPager reader whose pages are either the article ids taken from the intent's title list
 * (rows whose adtype is "-1") or the single id it is given. Each page loads its article on a
 * background task, from DBService's cache or else from DataService, and shows it in a WebView.
 * Loaded articles go into contents, which the collect and share actions read through current().
 * The static dataList and listRowPos carry the list, its read flags and the last row back to the
 * list screen. Sharing records the article in shared so that the completion callbacks can award
 * credits.
 */
package com.velreto.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.Collection;
import com.velreto.dto.ContentDto;
import com.velreto.dto.TitleListDto;
import com.velreto.service.DataService;
import com.velreto.service.SendCreditsManager;
import com.velreto.service.UserManager;
import com.velreto.social.HYHYShare;
import com.velreto.util.BaseWebViewClient;
import com.velreto.util.NetUtil;
import com.velreto.util.ShareUtils;
import com.velreto.util.StringUtil;
import com.velreto.view.base.BaseShareActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The article reader. It pages through the articles of the title list it is given (or shows
 * the one article it is given), loading each from the local cache or the server. Paging marks
 * the articles read and hands the list and the row of the last one back to the list screen.
 * The article shown can be shared (earning the news share credits) and kept in 我的收藏.
 */
public class ContentGalleryActivity extends BaseShareActivity {
    /** The collection's intenttype of the articles kept here (a car promotion's page keeps "0"). */
    public static final String INTENT_TYPE = "1";
    /** The web view's font size for each of ConfigActivity's "fontsize" settings. */
    private static final int[] FONT_SIZES = { 18, 19, 20 };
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
    /**
     * ids and rows run in parallel when the pages come from a list; for a single id, rows stays
     * empty.
     */
    private final List<Integer> rows = new ArrayList<Integer>();
    /** The articles loaded, by id; and the one shared last, for the share's credits. */
    private final Map<String, ContentDto> contents = new HashMap<String, ContentDto>();
    /**
     * Set when a share choice is picked, so the callbacks credit the article that was shared even
     * after the user pages on.
     */
    private ContentDto shared;
    private int fontSize;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be removed before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_gallery);
        sectionid = getIntent().getStringExtra("sectionid");
        // The stored fontsize index picks the size, so "2" gives 20.
        fontSize = FONT_SIZES[Integer.parseInt(mDBService.getConfigItem("fontsize"))];
        String publicName = getIntent().getStringExtra("publicName");
        if (publicName != null) {
            ((TextView) findViewById(R.id.tvItemTitle)).setText(publicName);
        }
        String id = getIntent().getStringExtra("id");
        List list = (List) getIntent().getSerializableExtra("dataList");
        // The list is kept statically so the list screen can read the read flags set while paging.
        dataList = list;
        for (int i = 0; list != null && i < list.size(); i++) {
            TitleListDto dto = (TitleListDto) list.get(i);
            // Only rows of adtype "-1" become pages, while rows keeps their positions in the full
            // list: a list [x, a, b] where x has another adtype gives ids [a, b] and rows [1, 2].
            if ("-1".equals(dto.getAdtype())) {
                ids.add(String.valueOf(dto.getId()));
                rows.add(i);
            }
        }
        // When the id is not among the list's articles, the reader falls back to that one article,
        // and the empty rows list means paging touches neither the list nor listRowPos.
        if (!ids.contains(id)) {
            ids.clear();
            rows.clear();
            ids.add(id);
        }
        pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new ArticleAdapter());
        // indexOf finds the given article's page; because this comes before the listener is
        // attached, the first page marks nothing read and leaves listRowPos as the list screen set
        // it.
        pager.setCurrentItem(ids.indexOf(id));
        showCollected();
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // This guards the single-article case, where rows is empty; in the example above,
                // page 1 marks list row 2 read and sets listRowPos to 3.
                if (page < rows.size()) {
                    ((TitleListDto) dataList.get(rows.get(page))).setIsread("1");
                    listRowPos = rows.get(page) + 1;
                }
                showCollected();
            }
        });
    }

    /** The article of the page shown; null until it has loaded. */
    private ContentDto current() {
        return contents.get(ids.get(pager.getCurrentItem()));
    }

    /** The collect button shows whether the article of the page shown is in the collection. */
    private void showCollected() {
        ((ImageButton) findViewById(R.id.content_collect)).setImageResource(
                mDBService.hasSelectCollection(ids.get(pager.getCurrentItem()))
                        ? R.drawable.menu_save_favorite : R.drawable.content_menu_save_selector);
    }

    /** Keeps the article shown in the collection ("我的收藏"), or takes it out again. */
    public void onclickCollect(View target) {
        // Nothing happens until the article has loaded, because the collection entry is built from
        // it.
        ContentDto content = current();
        if (content == null) {
            return;
        }
        if (!mDBService.hasSelectCollection(content.getId())) {
            Collection collection = new Collection();
            collection.setTitle(content.getTitle());
            // The description and picture come from the cached title row; without one, those
            // fields stay unset.
            TitleListDto dto = mDBService.selectOneTitleById(content.getId());
            if (dto != null) {
                collection.setContent(dto.getDescription());
                collection.setImg(dto.getPic());
            }
            collection.setDate(content.getTime());
            collection.setType(content.getSource());
            collection.setTypeid(content.getId());
            collection.setChanneltype(sectionid);
            // INTENT_TYPE is what makes CollectionActivity reopen the entry in this reader.
            collection.setIntenttype(INTENT_TYPE);
            collection.setContents(content.getContent());
            collection.setLinkcontent(content.getLinkcontent());
            mDBService.insertCollection(collection);
            Toast.makeText(this, "成功添加至\"我的收藏\"", Toast.LENGTH_SHORT).show();
        } else {
            mDBService.removeCollection(content.getId());
            Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();
        }
        showCollected();
    }

    /** Shares the article shown, with the prize page's choices and the news share address. */
    public void onMyChannelClick(View target) {
        final ContentDto content = current();
        if (content == null) {
            return;
        }
        String[] choices = { "分享到新浪微博", "分享到腾讯微博", "分享到微信朋友圈", "推荐给微信好友" };
        // The share address carries the signed-in user's uid.
        final String shareUrl = ShareUtils.getShareUrl_ZIXUN(sectionid, content.getId())
                + "&userid=" + UserManager.sharedUserManager(getApplicationContext()).getUid();
        String text = StringUtil.html2Text(content.getContent());
        // The text is cut so that text plus address stays near 130 characters: with a 60-character
        // address, at most 70 characters of text are taken.
        final String shareData = content.getTitle() + " "
                + text.substring(0, Math.min(text.length(), 130 - shareUrl.length())) + "...  ";
        // The two choices that pass the address separately use a shorter summary of at most 50
        // characters.
        final String summary = text.length() > 50 ? text.substring(0, 50) : text;
        DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The article is recorded before sharing so that the completion callback knows
                // which one to credit.
                shared = content;
                switch (which) {
                case 0:
                    shareToSinaWeiBo(shareData + shareUrl, null);
                    break;
                case 1:
                    // This choice posts the article's link content instead of the share address.
                    HYHYShare.createShareTencentWBFactory().share(ContentGalleryActivity.this,
                            shareData + content.getLinkcontent(), null);
                    break;
                case 2:
                    shareToWeixinFriends(ContentGalleryActivity.this, summary, shareUrl,
                            content.getTitle(), null);
                    break;
                default:
                    shareToWeixin(ContentGalleryActivity.this, summary, shareUrl,
                            content.getTitle(), null);
                }
            }
        };
        new AlertDialog.Builder(this).setTitle("分享").setItems(choices, onselect).show();
    }

    /**
     * Credits are requested on every call, whatever isok and code say; each callback passes its
     * own share key from the article.
     */
    @Override
    protected void completeWeixinSuccess(boolean isok, int code) {
        earn(SendCreditsManager.SendCreditsTo.SEND_WEIXIN, shared.getShareWeiXinFriends());
    }

    @Override
    protected void completeWeixinFriendsSuccess(boolean isok, int code) {
        earn(SendCreditsManager.SendCreditsTo.SEND_WEIXINCIRCEL,
                shared.getShareWeiXinFriendCircle());
    }

    @Override
    protected void completeSinaWeiBoSuccess(boolean isok, int code) {
        earn(SendCreditsManager.SendCreditsTo.SEND_SINAWEIBO, shared.getShareSinaWeibo());
    }

    /** The double award once per article that offers it, else the news share's award. */
    private void earn(SendCreditsManager.SendCreditsTo to, String shareKey) {
        // getAssignShare() == 1 picks the double award tied to this article's id, title and share
        // key; any other value gives the default news award, which does not use the key.
        SendCreditsManager.getInstance().sendCreditsWithType(this, mDBService,
                shared.getAssignShare() == 1
                        ? new SendCreditsManager.SendTypeDoubleDto(to, shared.getId(),
                                shared.getTitle(), shareKey)
                        : new SendCreditsManager.SendTypeDefaultDto(to,
                                SendCreditsManager.SendCreditsFrom.SEND_ZIXUN));
    }

    /** The article from the cache, else from the server (then cached); null when neither. */
    private ContentDto loadArticle(String id) {
        // The cache is checked first by channel and id, and only a miss reaches the network.
        ContentDto content = mDBService.selectContext(sectionid, id);
        if (content == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("typeid", sectionid);
            params.put("articleId", id);
            params.put("imei", mDBService.getConfigItem("imei"));
            params.put("version", mDBService.getConfigItem("version"));
            params.put("client", mDBService.getConfigItem("client"));
            params.put("action", "content");
            // This runs on the AsyncTask's background thread, so the blocking call stays off the
            // UI thread.
            content = DataService.getContentData(params);
            if (content != null) {
                // Only a successful answer is cached, so a failure is tried again the next time
                // the page is built.
                mDBService.insertContent(content);
            }
        }
        return content;
    }

    private void show(View page, ContentDto content) {
        TextView title = (TextView) page.findViewById(R.id.content_title);
        if (content == null) {
            // A null article leaves a timeout text on the page and stays out of contents, so
            // collect and share do nothing there.
            title.setText("请求超时 网络不给力哦");
            return;
        }
        // Articles are keyed by their own id while current() looks up by the page's id, so the two
        // must match for the buttons to work.
        contents.put(content.getId(), content);
        title.setText(content.getTitle());
        ((TextView) page.findViewById(R.id.content_source))
                .setText(content.getSource() + "  " + content.getTime());
        String html = content.getContent();
        // In the no-pictures mode, img tags are removed before the HTML reaches the WebView.
        if (NetUtil.isHiddenPic(this)) {
            html = StringUtil.replaceImgTag(html);
        }
        WebView webView = (WebView) page.findViewById(R.id.content_webview);
        // The size was read once in onCreate, so a setting changed while the reader is open
        // applies only to readers opened later.
        webView.getSettings().setDefaultFontSize(fontSize);
        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links the base client does not handle are opened in an outside app, and
                // returning true keeps the page from navigating.
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        // With a null base URL, relative addresses in the HTML can't be resolved, so only absolute
        // ones load.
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
            // The page is added to the container here, as PagerAdapter requires, and is returned
            // as its own key for isViewFromObject.
            final View page = getLayoutInflater().inflate(R.layout.content_gallery_item,
                    container, false);
            container.addView(page);
            // Each instantiation starts a new task, so a page that scrolls out and back loads
            // again, then from DBService if the first load was cached.
            new AsyncTask<Void, Void, ContentDto>() {
                @Override
                protected ContentDto doInBackground(Void... params) {
                    return loadArticle(ids.get(position));
                }

                @Override
                protected void onPostExecute(ContentDto content) {
                    // onPostExecute runs on the UI thread, so show may touch the page's views.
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
