/*
 * Shows one shop: a header with banner, logo, an optional activity row and contact, collect and
 * share buttons, above the shop's products laid out two to a row, with a footer button that loads
 * further pages. The shop arrives as a ShopDetailDto in the intent, and initData keeps its header
 * in shopHeaderDto. Each later network action reads that header: the owner id for product pages,
 * the store id for collection state and activities. MyAsyncTask fetches product pages off the main
 * thread and applies them by status. The requesting flag keeps a scroll or footer tap from
 * starting a load-more while one is running, and enableload stops scroll loading once an empty
 * page comes back. ShopAdapter turns the flat product list into rows of two.
 */
package com.velreto.view.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.TitleListDto;
import com.velreto.dto.shop.GoodsInfoDto;
import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.service.BBSService;
import com.velreto.service.CarsStreetService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.ShopStreetService;
import com.velreto.service.UserManager;
import com.velreto.social.HYHYShare;
import com.velreto.util.DensityUtils;
import com.velreto.util.ImageUtil;
import com.velreto.util.NetUtil;
import com.velreto.util.StringUtil;
import com.velreto.view.LoginActivity;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopShareActivity;
import com.velreto.view.forum.SendInfoMessageActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopActivity extends BaseShopShareActivity {
    /**
     * Set to this instance in onCreate and cleared to null in onDestroy.
     */
    public static ShopActivity staticActivity;
    /**
     * Fixed dp sizes converted to pixels once in onCreate. They are used by initImageParameters
     * and for the bounds of the header icons.
     */
    private int dip5, dip10, dip12, dip16, dip20, dip30, dip40;
    /**
     * Filled by DensityUtils.getDisplay; only index 0 is read, as the screen width used to size
     * product images.
     */
    private int[] display;
    /**
     * Product image width, image height and row frame height in pixels, derived once from the
     * screen width by initImageParameters.
     */
    private int pImageViewWidth;
    private int pImageViewHeight;
    private int pFrameHeight;
    /**
     * Inner footer row holding buttonMore; its background is switched by
     * refreshFooterViewBackground.
     */
    private LinearLayout footerViewBg;
    private ListView listView;
    private TextView buttonMore;
    /**
     * True only when off Wi-Fi and the stored config item is "1". While true, reaching the bottom
     * never loads, but the footer button still does.
     */
    private boolean hiddienWIFIMoreData;

    /**
     * Cleared when a load-more returns an empty page, which stops scroll loading. The footer
     * button and onReloaddata set it back to true.
     */
    private boolean enableload = true;
    /**
     * True from the moment a load-more is started until its MyAsyncTask finishes, whether it
     * succeeded or failed.
     */
    private boolean requesting;
    /**
     * Last product page applied to the list. Load-more asks for page + 1 and a refresh resets it
     * to 1.
     */
    private int page = 1;
    private ShopAdapter shopAdapter;
    private View headerView;
    /**
     * Stays null until initData runs with the shop from the intent; the resume, reload and
     * load-more paths all check it first.
     */
    private ShopDetailDto.ShopHeaderDto shopHeaderDto;
    /**
     * Activity row in the header; it is only filled and made clickable when the shop has activity
     * text.
     */
    private LinearLayout textView_all_frame;
    private TextView textView_all_text;
    private TextView textView_all_value;
    /**
     * Collect button, whose icon and text colour setBackGroudCollectionBtn swaps to match the
     * stored state.
     */
    private TextView shop_detail_collect_tv;

    @Override
    protected boolean isHiddenBackBtn() {
        return false;
    }

    /**
     * Reloads the first product page as a DATA_REFRESH task. The result replaces the whole list
     * and resets page to 1.
     */
    public void onReloaddata(View view) {
        // Without the shop ("_data" missing) there is nothing to load.
        if (shopHeaderDto == null) {
            return;
        }
        // Lets scroll loading resume after an earlier empty page had stopped it.
        this.enableload = true;
        MyAsyncTask asyncTask = new MyAsyncTask(getApplicationContext(), MyAsyncTask.DATA_REFRESH);
        // A null page argument leaves the task's mypage at 0 and passes null on to getShopDto.
        asyncTask.execute(shopHeaderDto.getOwnerid(), null);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (shopHeaderDto == null) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // mDBService is the inherited local store that holds collected shops, keyed by
                // store id.
                return ShopStreetService.checkCollectionShop(mDBService, shopHeaderDto.getStoreid());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                setBackGroudCollectionBtn(result);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        staticActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the dp sizes and display must exist before initImageParameters. The
        // footer must be built before refreshFooterViewBackground and the scroll listener use
        // footerViewBg and buttonMore. The adapter must be set before initData fills it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_layout_shop);
        ShopActivity.staticActivity = this;
        dip5 = DensityUtils.dip2px(this, 5);
        dip10 = DensityUtils.dip2px(this, 10);
        dip12 = DensityUtils.dip2px(this, 12);
        dip16 = DensityUtils.dip2px(this, 16);
        dip20 = DensityUtils.dip2px(this, 20);
        dip30 = DensityUtils.dip2px(this, 30);
        dip40 = DensityUtils.dip2px(this, 40);
        display = DensityUtils.getDisplay(this);

        initImageParameters();

        showTitleName();
        findViewById(R.id.reloadbutton).setVisibility(View.VISIBLE);
        // Auto-loading on scroll is only ever turned off off Wi-Fi. The first time, the missing
        // config item is stored as "0", so loading is on by default.
        if (!NetUtil.isWIFI(this)) {
            String state = mDBService.getConfigItem("hiddienWIFIMoreData");
            if (state == null) {
                mDBService.addConfigItem("hiddienWIFIMoreData", "0");
                state = "0";
            }
            if (state != null && state.equals("1")) {
                hiddienWIFIMoreData = true;
            } else {
                hiddienWIFIMoreData = false;
            }

        } else {
            hiddienWIFIMoreData = false;
        }
        listView = (ListView) findViewById(R.id.listview);
        // Inflated without a parent, so it can be given to the list as a header view.
        headerView = getLayoutInflater().inflate(R.layout.shop_layout_shop_headerview, null);

        textView_all_text = (TextView) headerView.findViewById(R.id.textView_all_text);
        textView_all_value = (TextView) headerView.findViewById(R.id.textView_all_value);
        textView_all_frame = (LinearLayout) headerView.findViewById(R.id.textView_all_frame);

        // The field and the local of the same name below are found by the same id, so both refer
        // to the same view.
        shop_detail_collect_tv = (TextView) headerView.findViewById(R.id.shop_detail_collect_tv);

        TextView shop_detail_owner_tv = (TextView) headerView.findViewById(R.id.shop_detail_owner_tv);
        Drawable shop_detail_owner_selector = getResources().getDrawable(R.drawable.shop_detail_owner_selector);
        // setCompoundDrawables draws the drawable at its own bounds, so the bounds are set first
        // to fix the icon at 30 dp square.
        shop_detail_owner_selector.setBounds(0, 0, dip30, dip30);
        shop_detail_owner_tv.setCompoundDrawables(null, shop_detail_owner_selector, null, null);

        TextView shop_detail_collect_tv = (TextView) headerView.findViewById(R.id.shop_detail_collect_tv);
        Drawable shop_detail_collect_selector = getResources().getDrawable(R.drawable.shop_detail_collect_selector);
        shop_detail_collect_selector.setBounds(0, 0, dip30, dip30);
        shop_detail_collect_tv.setCompoundDrawables(null, shop_detail_collect_selector, null, null);

        TextView shop_detail_share_tv = (TextView) headerView.findViewById(R.id.shop_detail_share_tv);
        Drawable shop_detail_share_selector = getResources().getDrawable(R.drawable.shop_detail_share_selector);
        shop_detail_share_selector.setBounds(0, 0, dip30, dip30);
        shop_detail_share_tv.setCompoundDrawables(null, shop_detail_share_selector, null, null);

        // The header is added before setAdapter, which older platform versions require.
        listView.addHeaderView(headerView);
        shopAdapter = new ShopAdapter();
        listView.setAdapter(shopAdapter);
        listView.addFooterView(getMoreView());
        // The adapter is still empty here, so the footer starts with the background for an empty
        // list.
        refreshFooterViewBackground();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer, so this is true when the footer is the
                // last visible row. For example, with a header, three rows and a footer, the count
                // is 5 and the footer is position 4.
                if (hiddienWIFIMoreData == false && view.getLastVisiblePosition() == view.getCount() - 1 && enableload) {
                    if (!requesting && shopHeaderDto != null) {
                        // requesting is set before the task starts, so further scroll events are
                        // ignored until it finishes.
                        buttonMore.setText("加载中....");
                        requesting = true;
                        MyAsyncTask asyncTask = new MyAsyncTask(getApplicationContext(), MyAsyncTask.DATA_ADDMORE);
                        // For example, with page at 1 this asks for page "2"; page itself only
                        // moves once that page arrives with products.
                        asyncTask.execute(shopHeaderDto.getOwnerid(), String.valueOf(page + 1));
                    }
                } else if (hiddienWIFIMoreData == false && view.getLastVisiblePosition() == view.getCount() - 1 && enableload == false) {
                    // With loading stopped, reaching the bottom just shows the end-of-data text
                    // and makes no request.
                    buttonMore.setText("没有更多数据了");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The shop arrives whole in the intent. Without it, shopHeaderDto stays unset: the header
        // buttons are not wired, and resuming, reloading and loading more do nothing.
        ShopDetailDto dto = (ShopDetailDto) getIntent().getSerializableExtra("_data");
        if (dto != null) {
            initData(dto);
        }

    }

    /**
     * Loads the banner and logo through the inherited image downloader, passing 6 dp in pixels as
     * an extra argument for the logo.
     */
    private void refreshHeaderView(ShopDetailDto.ShopHeaderDto dto) {
        ImageView shop_bg = (ImageView) headerView.findViewById(R.id.shop_bg);
        ImageView shop_pic = (ImageView) headerView.findViewById(R.id.shop_pic);
        imageDownloadLocation.download(dto.getStorebanner(), shop_bg);
        imageDownloadLocation.download(dto.getStorelogo(), shop_pic, DensityUtils.dip2px(getApplicationContext(), 6));
    }

    /**
     * Two columns share the screen width minus 10 dp on each side, and each image loses another 10
     * dp per side. For example, at 3 px per dp on a 1080 px screen: the item is (1080-60)/2=510,
     * the image width is 450, the height is 450+90=540, and the frame is 540+36+48+60+120+15=819.
     */
    private void initImageParameters() {
        int mainWidth = display[0];
        int itemWidth = (mainWidth - dip10 - dip10) / 2;
        pImageViewWidth = itemWidth - dip10 - dip10;
        pImageViewHeight = pImageViewWidth + dip30;
        pFrameHeight = pImageViewHeight + dip12 + dip16 + dip20 + dip40 + dip5;
    }

    /**
     * The view must already have layout params, as it does when it comes from an inflated row.
     * Padding is cleared and the image centre-cropped, so every picture fills the same fixed box.
     */
    private void setImageSize(ImageView imageView) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = pImageViewHeight;
        layoutParams.width = pImageViewWidth;
        imageView.setLayoutParams(layoutParams);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }


    /**
     * Only the height is set; the width stays as the layout gave it.
     */
    private void setFrameSize(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = pFrameHeight;
        view.setLayoutParams(layoutParams);
    }

    /**
     * shopHeaderDto is stored first, because the activity-row listener and every later task read
     * it. The header images, the product list and the footer background are then refreshed from
     * the same result.
     */
    private void initData(ShopDetailDto result) {
        if (result != null) {
            shopHeaderDto = result.getHeader();
            refreshHeaderView(result.getHeader());
            shopAdapter.refreshData(result.getList());
            refreshFooterViewBackground();
            // Null or empty activity text leaves the row white with no click listener, so tapping
            // it does nothing.
            if (result.getHeader().getActivity() != null && !"".equals(result.getHeader().getActivity())) {
                // Copied into finals for the anonymous classes below; the values are fixed when
                // the listener is set.
                final String storeid = shopHeaderDto.getStoreid();
                final String storelogo = shopHeaderDto.getStorelogo();
                textView_all_frame.setBackgroundResource(R.drawable.shop_street_item_bg);
                textView_all_text.setText("活动");
                textView_all_value.setText(result.getHeader().getActivity());
                textView_all_frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AsyncTask<Void, Void, ArrayList<TitleListDto>>() {
                            @Override
                            protected void onPreExecute() {
                                showProgressDialog();
                            }

                            @Override
                            protected ArrayList<TitleListDto> doInBackground(Void... voids) {
                                // street_type is inherited and is passed unchanged to the service
                                // and the next screen.
                                return CarsStreetService.getActivitysList(storeid, street_type, null);
                            }

                            @Override
                            protected void onPostExecute(ArrayList<TitleListDto> titleListDtos) {
                                // Only a non-empty list opens the activity list; it is passed
                                // whole in the intent. A null or empty result shows a toast
                                // instead.
                                if (titleListDtos != null && titleListDtos.size() > 0) {
                                    Intent intent = new Intent(ShopActivity.this, CarsActivitysListActivity.class);
                                    intent.putExtra("sectionid", storeid);
                                    intent.putExtra("titleName", "促销活动");
                                    intent.putExtra("imagePic", storelogo);
                                    intent.putExtra("type", street_type);
                                    intent.putExtra("dataList", titleListDtos);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ShopActivity.this, "没有更多信息", Toast.LENGTH_SHORT).show();
                                }
                                // The progress dialog is closed on both paths.
                                dismissProgressDialog();
                            }
                        }.execute();
                    }
                });
            } else {
                textView_all_frame.setBackgroundColor(Color.WHITE);
            }
        }

    }

    /**
     * Zero rows means the footer sits directly under the header, so it gets the single-item
     * drawable. Otherwise it gets the bottom-item drawable, pairing with the top and middle
     * drawables that getView gives the rows.
     */
    private void refreshFooterViewBackground() {
        int count = shopAdapter.getCount();
        if (count <= 0) {
            footerViewBg.setBackgroundResource(R.drawable.shop_list_item_single_selector);
        } else {
            footerViewBg.setBackgroundResource(R.drawable.shop_list_item_bottom_selector);
        }
    }

    /**
     * Builds the footer as a vertical layout: footerViewBg holding buttonMore, with 20 dp side and
     * 10 dp vertical margins, then a 10 dp spacer. It also sets the footerViewBg and buttonMore
     * fields, which other methods use afterwards.
     */
    private View getMoreView() {
        // These locals shadow the fields of the same name and hold the same pixel values.
        int dip10 = DensityUtils.dip2px(this, 10);
        int dip20 = DensityUtils.dip2px(this, 20);
        footerViewBg = new LinearLayout(this);
        footerViewBg.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        footerViewBg.setBackgroundResource(R.drawable.shop_list_item_bottom_selector);
        buttonMore = new TextView(this);
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.setMargins(dip20, dip10, dip20, dip10);
        buttonMore.setLayoutParams(btnLayoutParams);
        buttonMore.setGravity(Gravity.CENTER);
        buttonMore.setText("加载更多");
        buttonMore.setTextColor(Color.parseColor("#ff000000"));
        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing is loaded without the shop or while a page is loading.
                if (shopHeaderDto == null || requesting) {
                    return;
                }
                // Marked busy before starting, so a second tap or a scroll event cannot start
                // another load-more meanwhile.
                requesting = true;
                // A tap retries even after an empty page had stopped scroll loading.
                enableload = true;
                MyAsyncTask asyncTask = new MyAsyncTask(getApplicationContext(), MyAsyncTask.DATA_ADDMORE);
                asyncTask.execute(shopHeaderDto.getOwnerid(), String.valueOf(page + 1));
            }
        });
        footerViewBg.addView(buttonMore);
        View view = new View(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip10));
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(dip10, 0, dip10, 0);
        layout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(footerViewBg);
        layout.addView(view);
        return layout;
    }


    /**
     * params[0] is the owner id and params[1] a page number string, or null for the first page.
     * status decides how the result is applied. The progress dialog is shown before the request
     * and closed after the result is handled, even on failure.
     */
    class MyAsyncTask extends AsyncTask<String, Integer, ShopDetailDto> {
        /**
         * DATA_INIT also redraws the header. DATA_ADDMORE appends a page. Any other status
         * replaces the list and resets page to 1.
         */
        private static final int DATA_INIT = 10;
        private static final int DATA_ADDMORE = 11;
        private static final int DATA_REFRESH = 12;

        private int status;
        /**
         * Page requested by this task. It stays 0 when no page was given and is copied into page
         * only after a non-empty DATA_ADDMORE.
         */
        private int mypage;

        MyAsyncTask(Context context, int status) {
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected ShopDetailDto doInBackground(String... params) {
            // Callers pass String.valueOf of an int or null, so parseInt gets a plain number.
            if (params[1] != null) {
                this.mypage = Integer.parseInt(params[1]);
            }
            return ShopStreetService.getShopDto(params[0], params[1], street_type);
        }

        @Override
        protected void onPostExecute(ShopDetailDto result) {
            super.onPostExecute(result);
            if (result != null) {
                if (MyAsyncTask.DATA_INIT == status) {
                    refreshHeaderView(result.getHeader());
                }
                if (MyAsyncTask.DATA_ADDMORE == status) {
                    // A null or empty page stops scroll loading and leaves page unchanged. The
                    // next tap therefore asks for the same page number again.
                    if (result.getList() == null || result.getList().size() == 0) {
                        enableload = false;
                        buttonMore.setText("没有更多数据了");
                    } else {
                        shopAdapter.addMoreData(result.getList());
                        // For example, with page at 2 the request was for "3"; products came back,
                        // so page becomes 3.
                        page = this.mypage;
                    }
                    requesting = false;
                } else {
                    // Both DATA_INIT and DATA_REFRESH land here. refreshData keeps the old list
                    // when the result list is null.
                    page = 1;
                    shopAdapter.refreshData(result.getList());
                }
                refreshFooterViewBackground();
            } else if (MyAsyncTask.DATA_ADDMORE == status) {
                // A failed load-more may be asked for again.
                requesting = false;
            }
            dismissProgressDialog();
        }
    }

    /**
     * Uses the intent's "titleName" extra, or a fixed default title when the extra is absent.
     */
    private void showTitleName() {
        String titleName = getIntent().getStringExtra("titleName");
        TextView tvTitle = (TextView) findViewById(R.id.titleName);
        tvTitle.setVisibility(View.VISIBLE);
        if (titleName == null) {
            tvTitle.setText("商铺详情");
        } else {
            tvTitle.setText(titleName);
        }
    }

    /**
     * Keeps a flat product list and shows it two per row: row n holds products 2n and 2n+1. For
     * example, 5 products give 3 rows; the last row shows product 4 with an empty right half.
     */
    class ShopAdapter extends BaseAdapter {

        ArrayList<ShopDetailDto.ShopProductDto> data = null;

        public ShopAdapter() {
            data = new ArrayList<ShopDetailDto.ShopProductDto>();
        }

        /**
         * An out-of-range index throws inside the try and yields null; getView treats that as an
         * empty half.
         */
        private ShopDetailDto.ShopProductDto getItem1(int position) {
            ShopDetailDto.ShopProductDto dto = null;
            try {
                dto = data.get(position * 2);
            } catch (Exception e) {
            }
            return dto;
        }

        private ShopDetailDto.ShopProductDto getItem2(int position) {
            ShopDetailDto.ShopProductDto dto = null;
            try {
                dto = data.get(position * 2 + 1);
            } catch (Exception e) {
            }
            return dto;
        }

        /**
         * A null list keeps the current products, but observers are still told the data is
         * invalid.
         */
        public void refreshData(ArrayList<ShopDetailDto.ShopProductDto> newData) {
            if (newData != null) {
                data.clear();
                data.addAll(newData);
            }
            this.notifyDataSetInvalidated();
        }

        /**
         * Appends after the current products; a null list leaves them unchanged.
         */
        public void addMoreData(ArrayList<ShopDetailDto.ShopProductDto> newData) {
            if (newData != null) data.addAll(newData);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Rounds up, so an odd last product gets its own row: 5 gives 3, 4 gives 2, 0 gives 0.
            int size = data.size();
            if (size % 2 == 1) {
                return (size / 2) + 1;
            }
            return size / 2;
        }

        @Override
        public Object getItem(int position) {
            // The second element is null when the row has only one product.
            return new ShopDetailDto.ShopProductDto[]{getItem1(position), getItem2(position)};
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.shop_layout_shop_item, null);
            }
            // Backgrounds are reset on every bind. A click area whose background was removed for
            // an empty half gets it back when a reused row shows a full pair. Position counts
            // adapter rows only, so the header does not shift it.
            if (position == 0) {
                getlist_item_bg(convertView).setBackgroundResource(R.drawable.shop_list_item_top_selector);
                getclickitem1(convertView).setBackgroundResource(R.drawable.shop_list_item_select_lefttop);
                getclickitem2(convertView).setBackgroundResource(R.drawable.shop_list_item_select_righttop);
            } else {
                getlist_item_bg(convertView).setBackgroundResource(R.drawable.shop_list_item_middle_selector);
                getclickitem1(convertView).setBackgroundResource(R.drawable.shop_list_item_select_middle);
                getclickitem2(convertView).setBackgroundResource(R.drawable.shop_list_item_select_middle);
            }

            View list_item_bg = convertView.findViewById(R.id.list_item_bg);
            View centerLine = convertView.findViewById(R.id.centerLine);
            // Each click area carries its product, or null, as its tag; onclickitem reads it back
            // from the tapped view.
            getclickitem1(convertView).setTag(getItem1(position));
            getclickitem2(convertView).setTag(getItem2(position));
            ViewHolder cacheHolder = (ViewHolder) convertView.getTag();
            if (cacheHolder == null) {
                cacheHolder = new ViewHolder(convertView);
            }

            ShopDetailDto.ShopProductDto item1 = getItem1(position);
            // The fixed screen-derived sizes are applied on every bind, so every row frame and
            // image box has the same size.
            setImageSize(cacheHolder.getItem_pic());
            setImageSize(cacheHolder.getItem_pic2());
            setFrameSize(list_item_bg);
            setFrameSize(centerLine);
            if (item1 != null) {
                cacheHolder.getGoods_name().setText(item1.getShorttitle());
                imageDownloadLocation.download(item1.getDefault_image(), cacheHolder.getItem_pic());
                cacheHolder.getPreferential_price().setText("￥" + item1.getPreferential_price());
                cacheHolder.getPrice().setText("￥" + item1.getPrice());
                cacheHolder.getPrice().getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                getclickitem1(convertView).setClickable(true);
            } else {
                cacheHolder.getGoods_name().setText("");
                cacheHolder.getItem_pic().setImageDrawable(null);
                cacheHolder.getItem_pic().setBackgroundDrawable(null);
                cacheHolder.getPreferential_price().setText("");
                cacheHolder.getPrice().setText("");
                getclickitem1(convertView).setBackgroundDrawable(null);
                getclickitem1(convertView).setClickable(false);
            }

            ShopDetailDto.ShopProductDto item2 = getItem2(position);
            if (item2 != null) {
                cacheHolder.getGoods_name2().setText(item2.getShorttitle());
                imageDownloadLocation.download(item2.getDefault_image(), cacheHolder.getItem_pic2());
                cacheHolder.getPreferential_price2().setText("￥" + item2.getPreferential_price());
                cacheHolder.getPrice2().setText("￥" + item2.getPrice());
                cacheHolder.getPrice2().getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                getclickitem2(convertView).setClickable(true);
            } else {
                cacheHolder.getGoods_name2().setText("");
                cacheHolder.getItem_pic2().setImageDrawable(null);
                cacheHolder.getItem_pic2().setBackgroundDrawable(null);
                cacheHolder.getPreferential_price2().setText("");
                cacheHolder.getPrice2().setText("");
                getclickitem2(convertView).setBackgroundDrawable(null);
                getclickitem2(convertView).setClickable(false);
            }
            return convertView;
        }


        private View getlist_item_bg(View view) {
            return view.findViewById(R.id.list_item_bg);
        }

        private View getclickitem1(View view) {
            return view.findViewById(R.id.clickitem1);
        }

        private View getclickitem2(View view) {
            return view.findViewById(R.id.clickitem2);
        }


        /**
         * Holds the picture, name, offer price and list price views for both halves of a row.
         */
        private class ViewHolder {
            private ImageView item_pic, item_pic2;
            private TextView goods_name, preferential_price, price;
            private TextView goods_name2, preferential_price2, price2;

            private ViewHolder(View view) {
                item_pic = (ImageView) view.findViewById(R.id.item_pic);
                goods_name = (TextView) view.findViewById(R.id.goods_name);
                preferential_price = (TextView) view.findViewById(R.id.preferential_price);
                price = (TextView) view.findViewById(R.id.price);

                item_pic2 = (ImageView) view.findViewById(R.id.item_pic2);
                goods_name2 = (TextView) view.findViewById(R.id.goods_name2);
                preferential_price2 = (TextView) view.findViewById(R.id.preferential_price2);
                price2 = (TextView) view.findViewById(R.id.price2);
            }

            public ImageView getItem_pic() {
                return item_pic;
            }

            public TextView getGoods_name() {
                return goods_name;
            }

            public TextView getPreferential_price() {
                return preferential_price;
            }

            public TextView getPrice() {
                return price;
            }

            public ImageView getItem_pic2() {
                return item_pic2;
            }

            public TextView getGoods_name2() {
                return goods_name2;
            }

            public TextView getPreferential_price2() {
                return preferential_price2;
            }

            public TextView getPrice2() {
                return price2;
            }
        }

    }

    /**
     * Reads the product tagged on the tapped half by getView and fetches its details off the main
     * thread. The details screen opens only when a result arrives. A null tag throws inside the
     * try and is only printed.
     */
    public void onclickitem(View view) {
        ShopDetailDto.ShopProductDto dto = (ShopDetailDto.ShopProductDto) view.getTag();
        try {
            final String goods_id = dto.getGoods_id();
            final String title = dto.getShorttitle();
            new AsyncTask<Void, Void, GoodsInfoDto>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgressDialog();
                }

                @Override
                protected GoodsInfoDto doInBackground(Void... voids) {
                    // Fetches the details for goods_id, with 0 as the service's second argument.
                    return ShopStreetService.getGoodsInfo(goods_id, 0);
                }

                @Override
                protected void onPostExecute(GoodsInfoDto goodsInfo) {
                    super.onPostExecute(goodsInfo);
                    if (goodsInfo != null) {
                        Intent it = new Intent(ShopActivity.this, ProductDetailsActivity.class);
                        it.putExtra("goodsInfo", goodsInfo);
                        it.putExtra("_publicName", title);
                        startActivity(it);
                    }
                    dismissProgressDialog();
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches a two-item context menu to v and opens it at once. Item 0 starts a private message
     * and item 1 opens the dialer with the owner's number.
     */
    public void showTalkDialog(View v) {
        v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(0, 1, 0, "私信联系");
                menu.add(0, 2, 0, "电话联系");
                menu.setHeaderTitle("联系方式");
                menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        sendMessageComent();
                        return true;
                    }
                });
                menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (shopHeaderDto != null) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_DIAL);
                            // ACTION_DIAL only fills in the number in the dialer; the user still
                            // places the call.
                            intent.setData(Uri.parse("tel:" + shopHeaderDto.getOwnertel()));
                            startActivity(intent);
                        }
                        return true;
                    }
                });
            }
        });
        v.showContextMenu();
    }

    /**
     * Without a logged-in user id it opens the login screen and stops. Otherwise it fetches the
     * message history with the shop owner in the background and opens the message screen with both
     * ids and that history.
     */
    public void sendMessageComent() {
        UserManager userManager = UserManager.sharedUserManager(getApplicationContext());
        final String selfid = userManager.getUid();
        if (TextUtils.isEmpty(selfid)) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return;
        }
        // The shop owner's id and store name become the message recipient and the displayed name.
        final String userid = String.valueOf(shopHeaderDto.getOwnerid());
        final String username = String.valueOf(shopHeaderDto.getStorename());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> sendDataParam = new HashMap<String, String>();
                sendDataParam.put("fromuid", selfid);
                sendDataParam.put("touid", userid);
                sendDataParam.put("uid", selfid);

                String content = BBSService.getInstance().getMessageContent(sendDataParam);
                List dataList = BBSService.getInstance().getMessageContentList(content);
                Intent it = new Intent(ShopActivity.this, SendInfoMessageActivity.class);
                it.putExtra("fromuid", selfid);
                it.putExtra("touid", userid);
                it.putExtra("uid", selfid);
                it.putExtra("bbsendMessageList", (Serializable) dataList);
                it.putExtra("username", username);
                startActivity(it);
                return null;
            }
        }.execute();
    }

    /**
     * Toggles whether the shop is stored as collected and shows the resulting state. For example,
     * when it is collected and removal succeeds, the result is false and the removed toast shows.
     * If removal fails, the result stays true and the collected toast shows.
     */
    public void onClickCollectionShop(final View view) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean resultFlag = ShopStreetService.checkCollectionShop(mDBService, shopHeaderDto.getStoreid());
                // returns the collection state after the toggle, or the unchanged state if it failed
                if (resultFlag) {
                    boolean removed = ShopStreetService.removeCollectionShop(mDBService, shopHeaderDto.getStoreid());
                    return removed ? !resultFlag : resultFlag;
                } else {
                    boolean saved = ShopStreetService.saveCollectionShop(mDBService, shopHeaderDto);
                    return saved ? !resultFlag : resultFlag;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                setBackGroudCollectionBtn(result);
                if (result) {
                    Toast.makeText(ShopActivity.this, "已收藏此店铺", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ShopActivity.this, "已取消此店铺收藏", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * true shows the filled icon in a fixed orange text colour; false restores the selector icon
     * and the colour resource. Bounds are set because setCompoundDrawables uses them.
     */
    private void setBackGroudCollectionBtn(boolean isCollection) {
        if (isCollection) {
            Drawable top = getResources().getDrawable(R.drawable.shop_detail_collect_c);
            top.setBounds(0, 0, dip30, dip30);
            shop_detail_collect_tv.setCompoundDrawables(null, top, null, null);
            shop_detail_collect_tv.setTextColor(Color.parseColor("#FFF19725"));
        } else {
            Drawable top = getResources().getDrawable(R.drawable.shop_detail_collect_selector);
            top.setBounds(0, 0, dip30, dip30);
            shop_detail_collect_tv.setCompoundDrawables(null, top, null, null);
            shop_detail_collect_tv.setTextColor(getResources().getColor(R.color.shop_detail_shareandcollect_textcolor_selector));
        }
    }

    /**
     * Builds one share text as title, HTML-stripped text and URL, keeping the total within 130
     * characters plus separators. For example, with a 20-character URL and 150 characters of text,
     * the text is cut to 110 and followed by "... ". The dialog then offers four targets.
     */
    public void onClickShareShop(View view) {
        String webpageUrl = "";
        String text = "";
        String title = "";
        final String[] choices = new String[]{"分享到新浪微博", "分享到腾讯微博", "分享到微信朋友圈", "推荐给微信好友"};
        int size = webpageUrl.length();
        String html2Text = StringUtil.html2Text(text);
        String shareData = "";
        if (html2Text.length() > 130 - size) {
            shareData = title + " " + html2Text.substring(0, 130 - size) + "... " + webpageUrl;
        } else {
            shareData = title + " " + html2Text.substring(0, html2Text.length()) + " " + webpageUrl;
        }
        final String shareDataFinal = shareData;
        DialogInterface.OnClickListener shareLinstener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        DataAnalysis.onEvent(ShopActivity.this, "35shareToSinaWeibo");
                        shareToSinaWeiBo(shareDataFinal, null);
                        dialog.cancel();
                        break;
                    case 1:
                        dialog.cancel();
                        DataAnalysis.onEvent(ShopActivity.this, "35shareToTencentWeibo");
                        HYHYShare.createShareTencentWBFactory().share(ShopActivity.this, shareDataFinal, null);
                        break;
                    case 2:
                        dialog.cancel();
                        DataAnalysis.onEvent(ShopActivity.this, "35shareToWeixinFriend");
                        // The dialog is only shown if it exists and is not already showing; the
                        // task's onPostExecute closes it.
                        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                shareweixinfriends();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        }.execute();

                        break;
                    case 3:
                        dialog.cancel();
                        DataAnalysis.onEvent(ShopActivity.this, "35shareToWeixinFriend");
                        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                shareweixin();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        }.execute();
                        break;
                }
            }
        };
        new AlertDialog.Builder(this).setTitle("分享").setItems(choices, shareLinstener).create().show();
    }

    /**
     * Runs on a background thread because the logo may be downloaded. It uses the downloaded logo
     * when a URL is set and the bundled icon otherwise. Any exception while getting the logo
     * leaves bitmap null, which is then passed on as is.
     */
    public void shareweixinfriends() {
        String desc = shopHeaderDto.getDescription();
        String title = shopHeaderDto.getStorename();
        Resources res = getResources();
        Bitmap bitmap = null;
        try {
            if (shopHeaderDto.getStorelogo() != null && !(shopHeaderDto.getStorelogo()).equals("")) {
                Drawable drawable = ImageUtil.getDrawableFromUrl(shopHeaderDto.getStorelogo());
                BitmapDrawable bd = (BitmapDrawable) drawable;
                bitmap = bd.getBitmap();
            } else {
                bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
            }
        } catch (Exception e) {
        }
        shareToWeixinFriends(this, desc, "", title, bitmap);
    }

    /**
     * Same card as shareweixinfriends, but a null drawable also falls back to the bundled icon,
     * and errors are not caught here.
     */
    public void shareweixin() {
        String title = shopHeaderDto.getStorename();
        String desc = shopHeaderDto.getDescription();
        Resources res = getResources();
        Bitmap bitmap;
        if (shopHeaderDto.getStorelogo() != null && !(shopHeaderDto.getStorelogo()).equals("")) {
            Drawable drawable = ImageUtil.getDrawableFromUrl(shopHeaderDto.getStorelogo());
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if (bd != null) {
                bitmap = bd.getBitmap();
            } else {
                bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
            }
        } else {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
        }
        shareToWeixin(this, desc, "", title, bitmap);
    }

    /**
     * The share-result callbacks from the base class are left empty, so a finished share gives no
     * feedback on this screen.
     */
    @Override
    protected void completeWeixinSuccess(boolean isok, int code) {
    }

    @Override
    protected void completeWeixinFriendsSuccess(boolean isok, int code) {
    }

    /**
     * Returns the millisecond clock as a string, prefixed by type when type is non-null.
     */
    private String buildTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    protected void completeSinaWeiBoSuccess(boolean isok, int code) {

    }
}
