/*
 * Shows the user's collected shops in a list and lets them open or remove one. initData runs on
 * every onStart: it builds a fresh ShopListAdapter, wires the click and long-click handlers and
 * calls refreshList, which loads the collection through ShopStreetService behind a progress
 * dialog. A tap passes the row's ShopTitleDto to toShopContent, which fetches the shop detail in
 * the background and starts CarsShopActivity or ShopActivity. A confirmed long press removes the
 * shop and then reloads the list. onResume sets the picture flag that the adapter reads when
 * binding rows, and background work goes through BaseAsyncTask, which pairs showProgressDialog
 * with dismissProgressDialog.
 */
package com.velreto.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.shop.ShopDetailDto;
import com.velreto.dto.shop.ShopListDto;
import com.velreto.dto.shop.ShopListDto.ShopTitleDto;
import com.velreto.service.CarsStreetService;
import com.velreto.service.ShopStreetService;
import com.velreto.util.NetUtil;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;
import com.velreto.view.shop.CarsShopActivity;
import com.velreto.view.shop.ShopActivity;
import com.velreto.view.shop.ShopCollectionFragmentActivity;

import java.util.ArrayList;

public class ShopCollectionDianPuFragment extends
        ShopBaseFragment<ShopCollectionFragmentActivity> {

    /**
     * Found in onCreateView and used by initData, so onCreateView must run before onStart.
     */
    ListView listView;
    /**
     * Replaced by a new instance on each initData call; the handlers and refreshList read this
     * field when they run, so they use whichever adapter is current.
     */
    ShopListAdapter adapter;

    boolean requesting = false;
    /**
     * Recomputed in onResume: true only when off WIFI and the stored config item equals "1".
     */
    boolean hiddienWIFIMoreData = false;
    /**
     * Read by ShopListAdapter.getView; when true, no logo download is started.
     */
    boolean isHiddenPic = false;

    public ShopCollectionDianPuFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On WIFI the flag is cleared without reading or writing the stored config.
        if (!NetUtil.isWIFI(getActivity())) {
            String state = getDBService()
                    .getConfigItem("hiddienWIFIMoreData");
            // A missing item is stored as "0" on first use, so later reads find it and the flag
            // stays false until the stored value becomes "1".
            if (state == null) {
                getDBService().addConfigItem("hiddienWIFIMoreData", "0");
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

        // Refreshed on each resume, so the current NetUtil.isHiddenPic result applies to rows
        // bound after the fragment returns.
        isHiddenPic = NetUtil.isHiddenPic(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout params are not resolved against
        // container.
        View rootView = inflater.inflate(
                R.layout.shop_layout_fragment_collection_dianpu, null);
        listView = (ListView) rootView.findViewById(R.id.pullView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen rebuilds the adapter and reloads the
        // collection from getDBService().
        initData();

    }

    private void initData() {
        adapter = new ShopListAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // Rows come from the adapter by position; any exception here, such as a failed
                    // cast, is printed and the tap opens nothing.
                    ShopTitleDto item = (ShopTitleDto) adapter.getItem(position);
                    toShopContent(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The store id is captured before the dialog shows, so the removal targets the row
                // that was pressed even if the list changes meanwhile.
                ShopTitleDto item = (ShopTitleDto) adapter.getItem(position);
                final String store_id = item.getStore_id();
                new AlertDialog.Builder(getActivity())
                        .setTitle("您确定要取消此店铺收藏吗？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        try {

                                            // Removal runs on a worker thread; only a true result
                                            // reloads the list, so a failed removal leaves the
                                            // rows as they are.
                                            new AsyncTask<Void, Void, Boolean>() {

                                                @Override
                                                protected Boolean doInBackground(
                                                        Void... params) {
                                                    return ShopStreetService
                                                            .removeCollectionShop(
                                                                    getDBService(),
                                                                    store_id);
                                                }

                                                @Override
                                                protected void onPostExecute(
                                                        Boolean result) {
                                                    super.onPostExecute(result);
                                                    if (result) {
                                                        refreshList();
                                                    }
                                                }

                                            }.execute();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();

                // Returning true consumes the long press so no item click follows it.
                return true;
            }

        }

        );
        // The adapter is attached empty; refreshList fills it when the load finishes.
        listView.setAdapter(adapter);
        refreshList();
    }

    /**
     * Reloads the collection behind the progress dialog from BaseAsyncTask. A null list leaves
     * the adapter's current rows in place, and an empty store list clears them.
     */
    private void refreshList() {
        new BaseAsyncTask(getActivity()) {
            // Written on the worker thread and read in onPostExecute; AsyncTask makes fields set
            // in doInBackground visible to the UI-thread callback.
            ShopListDto shopList;

            @Override
            protected Void doInBackground(Void... params) {
                shopList = ShopStreetService
                        .getCollectionShopList(getDBService());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // super closes the progress dialog before the rows change.
                super.onPostExecute(result);
                if (shopList != null) {
                    adapter.refreshData(shopList.getStorelist());
                }

            }

        }.execute();
    }

    /**
     * Car-street types (TYPE_CARS_CAR4S, TYPE_CARS_CARWASH, TYPE_CARS_STREET) load through
     * CarsStreetService with the shop's own type. Every other type loads through ShopStreetService
     * with the host activity's street_type. In both cases a null detail shows a toast and opens
     * nothing, and a detail that arrives after the fragment is detached opens nothing either.
     */
    private void toShopContent(final ShopTitleDto shopTitle) {
        final String type = shopTitle.getType();
        // Car-street shops open in their own activity
        if (BaseShopActivity.TYPE_CARS_CAR4S.equals(type)
                || BaseShopActivity.TYPE_CARS_CARWASH.equals(type)
                || BaseShopActivity.TYPE_CARS_STREET.equals(type)) {
            new BaseAsyncTask(getActivity()) {
                @Override
                protected Void doInBackground(Void... params) {
                    ShopDetailDto result = CarsStreetService.getShopDto(
                            shopTitle.getStore_id(), null, shopTitle.getType());
                    // isAdded is checked because the fetch can finish after the fragment has left
                    // its activity, when getActivity gives no context for the Intent.
                    if (result != null && isAdded()) {
                        Intent intent = new Intent(getActivity(),
                                CarsShopActivity.class);
                        intent.putExtra("_data", result);
                        // CarsShopActivity receives the shop's own type as street_type, not the
                        // host activity's.
                        intent.putExtra("street_type", shopTitle.getType());
                        startActivity(intent);
                    } else if (result == null) {
                        // Toasts must be shown on the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "网络异常请稍后再试！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // The task has no result; BaseAsyncTask.onPostExecute then dismisses the
                    // progress dialog.
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            }.execute();

        } else {

            new BaseAsyncTask(getActivity()) {
                @Override
                protected Void doInBackground(Void... params) {
                    // Uses the host activity's street_type rather than the shop's own type.
                    ShopDetailDto result = ShopStreetService.getShopDto(
                            shopTitle.getStore_id(), null,
                            factivity.street_type);
                    if (result != null && isAdded()) {
                        Intent intent = new Intent(getActivity(),
                                ShopActivity.class);
                        intent.putExtra("_data", result);
                        // ShopActivity gets only the detail; no street_type extra is added on this
                        // path.
                        startActivity(intent);
                    } else if (result == null) {
                        // Toasts must be shown on the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "网络异常请稍后再试！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            }.execute();

        }
    }

    /**
     * Keeps its own list of rows: refreshData replaces them, addNewData appends, and getItem and
     * getItemId work by list position.
     */
    class ShopListAdapter extends BaseAdapter {

        class ViewHolder {
            ImageView item_pic;
            TextView item_title;
            TextView item_desc;
        }

        private ArrayList<ShopTitleDto> shops = new ArrayList<ShopTitleDto>();
        /**
         * Taken from getActivity when the adapter is built, so the adapter must be created while
         * the fragment is attached, as initData does from onStart.
         */
        private LayoutInflater layoutInflater = getActivity()
                .getLayoutInflater();

        public ShopListAdapter() {
        }

        /**
         * Replaces every row. Null input is ignored, and the current rows stay.
         */
        public void refreshData(ArrayList<ShopTitleDto> arrayList) {
            if (arrayList != null) {
                shops.clear();
                shops.addAll(arrayList);
                notifyDataSetInvalidated();
            }
        }

        /**
         * Appends to the current rows; null or empty input changes nothing and sends no
         * notification.
         */
        public void addNewData(ArrayList<ShopTitleDto> arrayList) {
            if (arrayList != null && arrayList.size() > 0) {
                shops.addAll(arrayList);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return shops.size();
        }

        @Override
        public Object getItem(int position) {
            return shops.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not follow a shop across refreshData.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder cacheHolder;
            // A recycled view is reused only if it contains item_pic, which means it came from
            // this row layout; otherwise a new row is inflated and its ViewHolder is stored in the
            // tag.
            if (convertView == null || convertView.findViewById(R.id.item_pic) == null) {
                convertView = layoutInflater
                        .inflate(
                                R.layout.shop_layout_fragment_guangjie_dianpu_item,
                                null);
                cacheHolder = new ViewHolder();
                cacheHolder.item_pic = (ImageView) convertView
                        .findViewById(R.id.item_pic);
                cacheHolder.item_title = (TextView) convertView
                        .findViewById(R.id.item_title);
                cacheHolder.item_desc = (TextView) convertView
                        .findViewById(R.id.item_desc);

                convertView.setTag(cacheHolder);
            } else
                cacheHolder = (ViewHolder) convertView.getTag();

            ShopTitleDto shopTitle = shops.get(position);
            if (!isHiddenPic) {
                getImageDownloader().download(shopTitle.getStore_logo(),
                        cacheHolder.item_pic);
            }
            cacheHolder.item_title.setText(shopTitle.getStore_name());
            cacheHolder.item_desc.setText(shopTitle.getDescription());
            // Attaches the row's ShopTitleDto to its image view.
            cacheHolder.item_pic.setTag(shopTitle);
            return convertView;
        }

    }

    /**
     * Wraps background work in the fragment's progress dialog, shown in onPreExecute and dismissed
     * in onPostExecute, both on the UI thread. Subclasses that override onPostExecute must call
     * super or the dialog stays open.
     */
    abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured at construction; toShopContent uses it to post its error toast through
         * runOnUiThread.
         */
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgressDialog();
        }
    }
}
