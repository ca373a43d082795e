/*
 * Shows a pull-to-refresh list of shops for the parent activity's street_type and loads it from
 * ShopStreetService one page at a time. onStart runs initData, which wires the listeners and calls
 * refreshList to replace the rows with page 1. Scrolling to the last row or tapping the footer
 * calls addList, which appends page + 1. The shared flags requesting and enableload keep a second
 * scroll load from starting, and hiddienWIFIMoreData, set in onResume, turns scroll loading off.
 * Tapping a shop fetches its detail and opens ShopActivity, and every request runs in a
 * BaseAsyncTask that shows a progress dialog.
 */
package com.velreto.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.dto.shop.ShopListDto;
import com.velreto.dto.shop.ShopListDto.ShopTitleDto;
import com.velreto.service.ShopStreetService;
import com.velreto.util.NetUtil;
import com.velreto.view.R;
import com.velreto.view.shop.GuangJieFragmentActivity;
import com.velreto.view.shop.ShopActivity;
import com.velreto.widget.PullToRefreshListView;
import com.velreto.widget.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;

/**
 * 广街：店铺Fragment
 */
public class ShopGuangjieDianPuFragment extends ShopBaseFragment<GuangJieFragmentActivity> {
    /**
     * The click handler subtracts one from the positions this list reports before looking up the
     * adapter.
     */
    PullToRefreshListView listView;
    ShopListAdapter adapter;

    /**
     * Number of the last page loaded. refreshList resets it to 1, and addList moves it forward
     * only when a page comes back non-empty.
     */
    private int page = 1;
    /**
     * The adapter inflates this once as the last row and reuses it, and the click handler finds
     * the footer by comparing views with it.
     */
    private View footerView;
    private TextView footerViewText;

    /**
     * True while a scroll-started load is in flight; the onPostExecute of refreshList and of
     * addList clears it.
     */
    boolean requesting = false;
    /**
     * When true, scrolling never starts a load, but tapping the footer still does.
     */
    boolean hiddienWIFIMoreData = false;
    /**
     * When true, getView skips downloading logos.
     */
    boolean isHiddenPic = false;
    /**
     * Scroll loading starts only while this is true. It is cleared when a scroll load starts or
     * when the footer shows a partial last page, and set again whenever a list request finishes.
     */
    private boolean enableload = true;

    public ShopGuangjieDianPuFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    
    @Override
    public void onResume() {
        super.onResume();
        // 判读网络状态
        if (!NetUtil.isWIFI(getActivity())) {
            // A missing setting is stored as "0", so the default is to keep loading more on mobile
            // data. Only the value "1" disables it; on WiFi more is always loaded.
            String state = getDBService().getConfigItem("hiddienWIFIMoreData");
            if (state == null) {
                getDBService().addConfigItem("hiddienWIFIMoreData", "0");
                state = "0";
            }
            if (state != null && state.equals("1"))
                hiddienWIFIMoreData = true;
            else
                hiddienWIFIMoreData = false;
        } else
            hiddienWIFIMoreData = false;
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.shop_layout_fragment_guangjie_dianpu, null);

        // Kept for initData, which runs later in onStart.
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pullView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so each return to this screen builds a new adapter and reloads page
        // 1.
        initData();
    }

    /**
     * 初始化列表与数据
     */
    private void initData() {
        // The adapter constructor calls getActivity(), so the fragment must be attached here.
        adapter = new ShopListAdapter();

        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                listView.firstItemIndex = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The last position is the footer row, because getCount adds one. For example,
                // with 20 shops the count is 21, so reaching position 20 starts loading page page
                // + 1.
                if (!hiddienWIFIMoreData) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1
                            && ShopGuangjieDianPuFragment.this.enableload) {
                        if (!requesting) {
                            footerViewText.setText("加载中....");
                            // The flags below are set right after the task starts. Its
                            // onPostExecute runs later on the UI thread, so it clears them only
                            // when the request ends.
                            addList();
                            ShopGuangjieDianPuFragment.this.enableload = false;
                            requesting = true;
                        }
                    } else if (view.getLastVisiblePosition() == view.getCount() - 1
                            && !ShopGuangjieDianPuFragment.this.enableload) {
                        footerViewText.setText("没有更多数据了");
                    }
                }
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Tapping the footer calls addList without checking requesting.
                if (view == footerView) {// 处理点击加载更多
                    addList();
                } else {
                    // If the shifted position is out of range, for example getItem(-1) for
                    // position 0, the exception is caught and printed, and nothing opens.
                    try {
                        ShopTitleDto item = (ShopTitleDto) adapter.getItem(position - 1);
                        toShopContent(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Set a listener to be invoked when the list should be refreshed.
        listView.setOnRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
                refreshList();
            }
        });

        listView.setAdapter(adapter);

        // 加载数据
        refreshList();
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // Each run fetches page 1 again and resets page inside doInBackground.
        new BaseAsyncTask<Void, Void, Void>(getActivity()) {
            ShopListDto shopList;

            @Override
            protected Void doInBackground(Void... params) {
                page = 1;
                shopList = ShopStreetService.getShopList(String.valueOf(page),
                        factivity.street_type);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Ends the pull indicator even when the request failed.
                listView.onRefreshComplete();
                enableload = true;
                requesting = false;

                // A null or empty result keeps the rows already shown.
                if (shopList != null) {
                    ArrayList<ShopTitleDto> shopTitleDtos = shopList.getStorelist();
                    if (shopTitleDtos != null && shopTitleDtos.size() > 0) {
                        adapter.refreshData(shopTitleDtos);
                    }
                }
            }
        }.execute();
    }

    /**
     * 添加列表更多
     */
    private void addList() {
        // page is read on the worker thread. For example, with page 2 it asks for page 3, and only
        // a non-empty answer sets page to 3, so an empty or failed page is asked for again next
        // time.
        new BaseAsyncTask<Void, Void, Void>(getActivity()) {
            ShopListDto shopList;
            int tempPage;

            @Override
            protected Void doInBackground(Void... params) {
                tempPage = page + 1;
                shopList = ShopStreetService.getShopList(String.valueOf(tempPage), factivity.street_type);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                enableload = true;
                requesting = false;

                if (shopList != null) {
                    ArrayList<ShopTitleDto> shopTitleDtos = shopList.getStorelist();
                    if (shopTitleDtos != null && shopTitleDtos.size() > 0) {
                        page = tempPage;
                        adapter.addNewData(shopTitleDtos);
                    }
                }
            }
        }.execute();
    }

    private void toShopContent(final ShopTitleDto shopTitle) {
        // The detail fetch and startActivity both run inside doInBackground. onPostExecute only
        // reports a failure.
        new BaseAsyncTask<Void, Void, ShopDetailDto>(getActivity()) {
            @Override
            protected ShopDetailDto doInBackground(Void... params) {
                String shopId = shopTitle.getStore_id();
                ShopDetailDto shopDto = ShopStreetService
                        .getShopDto(shopId, null, factivity.street_type);
                // On success the detail is passed to ShopActivity under "_data". A null result
                // leads to the toast in onPostExecute. A screen closed meanwhile opens nothing.
                if (shopDto != null && isAdded()) {
                    Intent intent = new Intent(ShopGuangjieDianPuFragment.this.getActivity(),
                            ShopActivity.class);
                    intent.putExtra("_data", shopDto);
                    startActivity(intent);
                } else {
                    shopDto = null;
                }
                return shopDto;
            }

            @Override
            protected void onPostExecute(ShopDetailDto result) {
                super.onPostExecute(result);

                // No toast is shown once the fragment has lost its activity.
                if (result == null && getActivity() != null)
                    Toast.makeText(ShopGuangjieDianPuFragment.this.getActivity(),
                            "网络异常请稍后再试！", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * 店铺列表的适配器
     */
    class ShopListAdapter extends BaseAdapter {
        /**
         * Shop rows in display order; the footer is not stored here.
         */
        private ArrayList<ShopTitleDto> shops = new ArrayList<ShopTitleDto>();
        private LayoutInflater layoutInflater;

        public ShopListAdapter() {
            layoutInflater = ShopGuangjieDianPuFragment.this.getActivity()
                    .getLayoutInflater();
        }

        /**
         * Replaces all rows and calls notifyDataSetInvalidated. An empty or null list is ignored,
         * so old rows stay.
         */
        public void refreshData(ArrayList<ShopTitleDto> newShops) {
            if (newShops != null && newShops.size() > 0) {
                shops.clear();
                shops.addAll(newShops);
                notifyDataSetInvalidated();
            }
        }

        /**
         * Appends a page after the current rows. An empty or null list changes nothing.
         */
        public void addNewData(ArrayList<ShopTitleDto> newShops) {
            if (newShops != null && newShops.size() > 0) {
                shops.addAll(newShops);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // One extra row for the footer, so an empty list still has a count of 1.
            return shops.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // There is no footer guard: the footer's position equals shops.size(), so asking for
            // it makes shops.get throw.
            return shops.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The second condition always holds, because getCount is at least 1.
            if (position == getCount() - 1 && getCount() >= 1) {
                if (footerView == null) {
                    footerView = layoutInflater.inflate(R.layout.list_moreitems, null);
                    View ly_container = footerView.findViewById(R.id.ly_container);
                    ly_container.setBackgroundColor(Color.parseColor("#f0f0f0"));

                    footerViewText = (TextView) footerView.findViewById(R.id.textView);
                    footerViewText.setText("显示下10条");
                    footerViewText.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TextView textView = (TextView) v;
                            textView.setText("加载中....");
                            requesting = true;
                            addList();
                        }
                    });
                }

                // The footer's position equals the number of shops. A count that is not a multiple
                // of 10 means the last page was partial: 25 shops gives 25 % 10 = 5, so the footer
                // shows no more data and scroll loading stops, while 30 shops leaves it alone.
                // Zero shops also counts as a multiple of 10.
                if (position % 10 != 0) {
                    footerViewText.setText("没有更多数据了");
                    ShopGuangjieDianPuFragment.this.enableload = false;
                }

                // The footer is hidden with fewer than 9 shops. For example, 8 shops gives a count
                // of 9 and hides it, while 9 shops gives 10 and shows it.
                if (getCount() < 10) {
                    footerView.setVisibility(View.GONE);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                }

                return footerView;
            }

            ViewHolder viewCache;
            // The footer can come back as convertView and has no item_pic, so it is never reused
            // as a shop row.
            if (convertView != null && convertView.findViewById(R.id.item_pic) != null) {
                viewCache = (ViewHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(
                        R.layout.shop_layout_fragment_guangjie_dianpu_item, null);

                viewCache = new ViewHolder();
                viewCache.item_pic = (ImageView) convertView.findViewById(R.id.item_pic);
                viewCache.item_title = (TextView) convertView.findViewById(R.id.item_title);
                viewCache.item_desc = (TextView) convertView.findViewById(R.id.item_desc);

                convertView.setTag(viewCache);
            }

            ShopTitleDto shopTitle = shops.get(position);

            if (!isHiddenPic) {
                getImageDownloader().download(shopTitle.getStore_logo(), viewCache.item_pic);
            }
            viewCache.item_title.setText(shopTitle.getStore_name());
            viewCache.item_desc.setText(shopTitle.getDescription());
            // Tags the image view with the shop entry it now shows.
            viewCache.item_pic.setTag(shopTitle);

            return convertView;
        }

        /**
         * Caches a row's child views in its tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView item_pic;
            TextView item_title;
            TextView item_desc;
        }
    }

    /**
     * 店铺异步请求
     * 
     */
    abstract class BaseAsyncTask<Params, Progress, Result> extends
            AsyncTask<Params, Progress, Result> {
        Activity activity;

        public BaseAsyncTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            dismissProgressDialog();
        }

        @Override
        protected abstract Result doInBackground(Params... params);

    }
}
