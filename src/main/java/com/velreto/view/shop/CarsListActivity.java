/*
 * Shows one car-street category's shops, taken from the serialized "data" extra, in a list with
 * logo, name and description. A tap loads that shop's detail in the background and opens
 * CarsShopActivity. ListAsyncTask is the way in from other shop screens: it loads a category's
 * list, then starts this screen with the list and the category name as title. The network calls
 * run in doInBackground, and every toast and screen start happens in the main-thread callbacks.
 */
package com.velreto.view.shop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.velreto.service.CarsStreetService;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;

import java.util.ArrayList;

/**
 * One category of the cars street: its car shops. A tap opens the shop's page.
 */
public class CarsListActivity extends BaseShopActivity {
    /**
     * Must be the ArrayList the starter put under "data". The cast is unchecked, so a list of
     * another element type fails only when an element is read.
     */
    private ArrayList<ShopListDto.ShopTitleDto> shops;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cars_list_layout);
        // Title comes from the TITLE_NAME extra that ListAsyncTask sets.
        setTitleName();
        shops = (ArrayList<ShopListDto.ShopTitleDto>) getIntent().getSerializableExtra("data");
        ListView listView = (ListView) findViewById(R.id.cars_list);
        listView.setAdapter(new ShopAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes shops directly, the same list the adapter shows.
                openShop(shops.get(position));
            }
        });
    }

    @Override
    protected boolean isHiddenBackBtn() {
        // The back button is always shown on this screen.
        return false;
    }

    /** Loads the shop with its first page of goods and opens it; a failure only toasts. */
    private void openShop(final ShopListDto.ShopTitleDto shop) {
        // Each tap starts its own task, so quick repeated taps can start several loads and several
        // screens.
        new AsyncTask<Void, Void, ShopDetailDto>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected ShopDetailDto doInBackground(Void... params) {
                // Runs off the main thread. The shop is found by its store id and type from the
                // tapped row.
                return CarsStreetService.getShopDto(shop.getStore_id(), null, shop.getType());
            }

            @Override
            protected void onPostExecute(ShopDetailDto result) {
                dismissProgressDialog();
                // A null result is the only failure signal here.
                if (result != null) {
                    Intent intent = new Intent(CarsListActivity.this, CarsShopActivity.class);
                    intent.putExtra("_data", result);
                    // startActivity below replaces this extra with this screen's own street_type
                    // whenever that is non-null.
                    intent.putExtra("street_type", shop.getType());
                    startActivity(intent);
                } else {
                    Toast.makeText(CarsListActivity.this, "网络异常请稍后再试！",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    class ShopAdapter extends BaseAdapter {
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
            // Positions double as ids, since rows have no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a row view when the list offers one, so its three child views are looked up
            // again and refilled for each new position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.shop_layout_fragment_guangjie_dianpu_item, null);
            }
            ShopListDto.ShopTitleDto shop = shops.get(position);
            // A recycled row gets a new download request for its ImageView on every bind.
            imageDownloader.download(shop.getStore_logo(),
                    (ImageView) convertView.findViewById(R.id.item_pic));
            ((TextView) convertView.findViewById(R.id.item_title)).setText(shop.getStore_name());
            ((TextView) convertView.findViewById(R.id.item_desc)).setText(shop.getDescription());
            return convertView;
        }
    }

    /**
     * Loads a category's car shops behind the caller's progress dialog and opens them in this
     * screen, titled with the category's name; the caller's startActivity hands its
     * street_type on. A failed or empty load only toasts.
     */
    public static class ListAsyncTask extends AsyncTask<Void, Void, ShopListDto> {
        /**
         * Held strongly until the task finishes, so the screen is kept alive at least that long.
         */
        private final BaseShopActivity activity;
        private final String cate_id, cate_name;

        /**
         * Private, so instances come only from the static starter.
         */
        private ListAsyncTask(BaseShopActivity activity, String cate_id, String cate_name) {
            this.activity = activity;
            this.cate_id = cate_id;
            this.cate_name = cate_name;
        }

        /**
         * Must be called on the main thread, as AsyncTask.execute requires.
         */
        public static void instanceInitDataStartActivity(BaseShopActivity activity,
                String street_type, String cate_id, String cate_name) {
            new ListAsyncTask(activity, cate_id, cate_name).execute();
        }

        @Override
        protected void onPreExecute() {
            activity.showProgressDialog();
        }

        @Override
        protected ShopListDto doInBackground(Void... params) {
            return CarsStreetService.getCarsList(cate_id, "1");
        }

        @Override
        protected void onPostExecute(ShopListDto result) {
            activity.dismissProgressDialog();
            // A null result and an empty store list give different toasts, and neither opens a
            // screen.
            if (result == null) {
                Toast.makeText(activity, "网络异常，无法获得数据", Toast.LENGTH_SHORT).show();
            } else if (result.getStorelist().isEmpty()) {
                Toast.makeText(activity, "暂无相关信息", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(activity, CarsListActivity.class);
                intent.putExtra(TITLE_NAME, cate_name);
                // Put as a Serializable extra. onCreate casts it back to ArrayList of
                // ShopTitleDto, so getStorelist must return that type.
                intent.putExtra("data", result.getStorelist());
                activity.startActivity(intent);
            }
        }
    }
}
