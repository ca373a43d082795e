/*
 * Collects buyer details, a delivery method and a delivery region for one item, then places the
 * order and opens the payment screen with the server's reply. Item data arrives as intent extras;
 * the name, phone and address are prefilled from config items stored through mDBService and saved
 * back whenever they are edited or submitted. onCreate builds three list dialogs: delivery method,
 * city and area. It then starts ShippingTask, which fills the delivery list and the region lists.
 * The user's choices are kept as view tags, which SubmitOrderTask reads after the confirmation
 * dialog.
 */
package com.velreto.view.shop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.shop.RegionVal;
import com.velreto.dto.shop.ShippingDto;
import com.velreto.service.PayService;
import com.velreto.service.UserManager;
import com.velreto.view.R;
import com.velreto.view.base.BaseShopActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 支付界面
 */
public class ShopPayActivity extends BaseShopActivity {
    /**
     * Store id from the intent; used to fetch delivery methods and sent with the order.
     */
    private String storeid;

    /**
     * Goods id from the intent; combined with the quantity into the order's goods string.
     */
    private String goodsid;

    private String goodsname;

    /**
     * Unit price text from the intent, shown with the currency suffix appended.
     */
    private String price_pro;

    private TextView buygoods_title;

    private TextView buygoods_price;

    private TextView buygoods_name_value;

    private TextView buygoods_phone_value;

    private TextView buygoods_address_value;

    /**
     * Quantity field, read in both submit and SubmitOrderTask.
     */
    private TextView buygoods_num_edit;

    /**
     * Action label beside the name; its first two characters are swapped between the fill and
     * change prefixes after an edit.
     */
    private TextView buygoods_name_right;

    private TextView buygoods_phone_right;

    private AlertDialog shippingDialog;

    private AlertDialog cityDialog;

    private AlertDialog areaDialog;

    /**
     * Its tag holds the chosen ShippingDto; a null tag stops SubmitOrderTask with the
     * delivery-method prompt.
     */
    private TextView pay_shipping;

    /**
     * Its tag holds the chosen city RegionVal, and its text becomes the first part of the region
     * name.
     */
    private TextView pay_region_city;

    /**
     * Its tag holds the chosen area RegionVal, whose key is sent as region_id.
     */
    private TextView pay_region_area;

    private ShippingAdapter shippingAdapter;

    private RegionAdapter cityAdapter;

    private RegionAdapter areaAdapter;

    private Dialog mAlertDialog;

    /**
     * Rebuilt on every call to showEditTextPopupWindow; the OK and close listeners use this field.
     */
    private Dialog mEditTextDialog;

    private EditText dialogEditText;

    private Button dialogBtnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_pay_activity_layout);

        // Each of these extras is null when the caller does not supply it.
        storeid = getIntent().getStringExtra("storeid");
        goodsid = getIntent().getStringExtra("goodsid");
        goodsname = getIntent().getStringExtra("goodsname");
        price_pro = getIntent().getStringExtra("price_pro");

        ((TextView) findViewById(R.id.tvItemTitle)).setText("我的订单");

        // Cached buyer details from earlier edits or submits; an empty value leaves the field at
        // its layout default.
        String truenameCache = mDBService.getConfigItem("c_truename");
        String addressCache = mDBService.getConfigItem("c_address");
        String phoneCache = mDBService.getConfigItem("c_phone");

        // Validation tips used by index: 0 to 2 by the edit dialog and 3 to 8 by submit, so the
        // resource array must be long enough.
        tipsArgsValidate = getResources().getStringArray(R.array.exchange_tips_args_validate);

        buygoods_title = (TextView) findViewById(R.id.buygoods_title);
        buygoods_title.setText(goodsname);

        buygoods_price = (TextView) findViewById(R.id.buygoods_price);
        buygoods_price.setText(price_pro + "元");

        buygoods_name_value = (TextView) findViewById(R.id.buygoods_name_value);
        buygoods_phone_value = (TextView) findViewById(R.id.buygoods_phone_value);
        buygoods_address_value = (TextView) findViewById(R.id.buygoods_address_value);
        buygoods_num_edit = (EditText) findViewById(R.id.buygoods_num_edit);
        buygoods_name_right = (TextView) findViewById(R.id.buygoods_name_right);
        buygoods_phone_right = (TextView) findViewById(R.id.buygoods_phone_right);
        if (!TextUtils.isEmpty(truenameCache)) {
            buygoods_name_value.setText(truenameCache);
        }
        if (!TextUtils.isEmpty(phoneCache)) {
            buygoods_phone_value.setText(phoneCache);

        }
        if (!TextUtils.isEmpty(addressCache)) {
            buygoods_address_value.setText(addressCache);
        }

        pay_shipping = (TextView) findViewById(R.id.pay_shipping);
        buygoods_num_edit = (TextView) findViewById(R.id.buygoods_num_edit);
        pay_shipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shippingDialog.show();
            }
        });

        // The delivery dialog starts empty and is filled by ShippingTask; picking a row stores the
        // ShippingDto on pay_shipping.
        AlertDialog.Builder builderShipping = new AlertDialog.Builder(this);
        shippingAdapter = new ShippingAdapter();
        builderShipping.setAdapter(shippingAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ShippingDto shippingDto = (ShippingDto) shippingAdapter.getItem(which);
                pay_shipping.setTag(shippingDto);
                pay_shipping.setText(shippingDto.getShippingname());
            }
        });
        shippingDialog = builderShipping.create();

        pay_region_city = (TextView) findViewById(R.id.pay_region_city);
        pay_region_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityDialog.show();
            }
        });

        AlertDialog.Builder builderCity = new AlertDialog.Builder(this);
        cityAdapter = new RegionAdapter();
        // Choosing a city reloads the area list for that city's key and preselects its first area,
        // so city and area always belong together. This relies on the city having at least one
        // area.
        builderCity.setAdapter(cityAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RegionVal regionVal = (RegionVal) cityAdapter.getItem(which);
                pay_region_city.setTag(regionVal);
                pay_region_city.setText(regionVal.getValue());

                ArrayList<RegionVal> regionAreas = mDBService.getRegionArea(regionVal.getKey());
                areaAdapter.refreshData(regionAreas);

                RegionVal firstArea = (RegionVal) areaAdapter.getItem(0);
                pay_region_area.setTag(firstArea);
                pay_region_area.setText(firstArea.getValue());
            }
        });
        cityDialog = builderCity.create();

        pay_region_area = (TextView) findViewById(R.id.pay_region_area);
        pay_region_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                areaDialog.show();
            }
        });

        AlertDialog.Builder builderArea = new AlertDialog.Builder(this);
        areaAdapter = new RegionAdapter();
        // Picking an area replaces only the area tag and text; the city stays as it is.
        builderArea.setAdapter(areaAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RegionVal regionVal = (RegionVal) areaAdapter.getItem(which);
                pay_region_area.setTag(regionVal);
                pay_region_area.setText(regionVal.getValue());
            }
        });
        areaDialog = builderArea.create();

        // Runs once per onCreate; it fills the delivery list and sets the default city.
        ShippingTask shippingTask = new ShippingTask();
        shippingTask.execute();
    }

    /**
     * Click handler for the three buyer-detail rows; the title string passed here also selects the
     * validation and the config key in showEditTextPopupWindow.
     */
    public void onClickFrame(View v) {
        switch (v.getId()) {
        case R.id.buygoods_name_frame: {
            showEditTextPopupWindow(buygoods_name_value, "姓名", buygoods_name_right);
            break;
        }
        case R.id.buygoods_phone_frame: {
            showEditTextPopupWindow(buygoods_phone_value, "手机号码", buygoods_phone_right);
            break;
        }
        case R.id.buygoods_address_frame: {
            showEditTextPopupWindow(buygoods_address_value, "地址", null);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Opens an edit dialog prefilled from vTextView. On OK it checks the input against title,
     * saves it as a config item, copies it back to vTextView and updates vRight's prefix. A failed
     * check shows a tip and keeps the dialog open.
     */
    private void showEditTextPopupWindow(final View vTextView, final String title, final TextView vRight) {
        mEditTextDialog = new Dialog(this, R.style.theme_dialog_alert);
        mEditTextDialog.setContentView(R.layout.pchange_edittext_dialog);
        mEditTextDialog.setCancelable(true);

        ((TextView) mEditTextDialog.findViewById(R.id.pchange_edittext_dialog_title)).setText(title);
        this.dialogEditText = ((EditText) mEditTextDialog.findViewById(R.id.pchange_edittext_dialog_edit));
        this.dialogBtnOK = ((Button) mEditTextDialog.findViewById(R.id.pchange_edittext_dialog_btnok));

        String str = "";
        if (vTextView instanceof TextView) {
            str = ((TextView) vTextView).getText().toString();
            dialogEditText.setText(str);
        } else if (vTextView instanceof EditText) {
            str = ((EditText) vTextView).getText().toString();
            dialogEditText.setText(str);
        }

        // Only the phone title gets a numeric keyboard; the name and address keep the layout's
        // input type.
        if ("手机号码".equals(title)) {
            dialogEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        mEditTextDialog.findViewById(R.id.pchange_edittext_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditTextDialog.dismiss();
            }
        });

        this.dialogBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ShopPayActivity.this.dialogEditText.getText().toString();
                if ("手机号码".equals(title)) {
                    // The phone must be exactly 11 characters; 10 or 12 shows tip 0.
                    if (str.length() != 11) {
                        Toast.makeText(ShopPayActivity.this, tipsArgsValidate[0], Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mDBService.addConfigItem("c_phone", str);
                } else if ("姓名".equals(title)) {
                    Pattern p = Pattern.compile("^[\u4e00-\u9fa5]+$");
                    if (!p.matcher(str).matches()) {
                        Toast.makeText(ShopPayActivity.this, tipsArgsValidate[1], Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mDBService.addConfigItem("c_truename", str);
                } else if ("地址".equals(title)) {
                    // The address needs at least 10 characters; 9 shows tip 2.
                    if (str.length() < 10) {
                        Toast.makeText(ShopPayActivity.this, tipsArgsValidate[2], Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mDBService.addConfigItem("c_address", str);
                }
                // The dialog closes only after the checks above pass.
                if (vTextView instanceof TextView) {
                    ((TextView) vTextView).setText(str);
                    mEditTextDialog.dismiss();

                    if (vRight != null) {
                        if ("".equals(str)) {
                            // substring(2) keeps the label after its two-character prefix, so a
                            // label with the fill prefix becomes the same label with the change
                            // prefix once a value is saved. A label shorter than two characters
                            // would throw.
                            vRight.setText("填写" + vRight.getText().toString().substring(2));
                        } else {
                            vRight.setText("更改" + vRight.getText().toString().substring(2));
                        }
                    }

                } else if (vTextView instanceof EditText) {
                    ((EditText) vTextView).setText(str);
                    mEditTextDialog.dismiss();
                }
            }
        });

        mEditTextDialog.show();
    }

    /**
     * Saves the typed details, then checks login, name, phone, address and quantity in that order.
     * The first empty one shows its tip, and the confirmation dialog opens only when all are
     * filled.
     */
    public void submit(View v) {
        String truename = buygoods_name_value.getText().toString().trim();
        String phone = buygoods_phone_value.getText().toString().trim();
        String address = buygoods_address_value.getText().toString().trim();
        String goodsnum = buygoods_num_edit.getText().toString().trim();

        // Saved before validation, so even empty or invalid values overwrite the cache.
        mDBService.addConfigItem("c_truename", truename);
        mDBService.addConfigItem("c_address", address);
        mDBService.addConfigItem("c_phone", phone);

        truename = truename.replace("/n", "").replace("/r", " ").trim();
        phone = phone.replace("/n", "").replace("/r", " ").trim();
        address = address.replace("/n", "").replace("/r", " ").trim();
        String uid = UserManager.sharedUserManager(getApplicationContext()).getUid();
        // The uid comes from the shared UserManager; an empty uid means nobody is signed in, and
        // tip 3 is shown.
        if (TextUtils.isEmpty(uid)) {
            Toast.makeText(this, tipsArgsValidate[3], Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(truename)) {
            Toast.makeText(this, tipsArgsValidate[4], Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, tipsArgsValidate[5], Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(address)) {
            Toast.makeText(this, tipsArgsValidate[6], Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(goodsnum)) {
            Toast.makeText(this, tipsArgsValidate[8], Toast.LENGTH_SHORT).show();
        } else {
            alertPopupWindow();
        }
    }

    /**
     * Builds a new confirmation dialog on each call; only OK starts the order request, and cancel
     * just closes it.
     */
    private void alertPopupWindow() {
        mAlertDialog = new Dialog(this, R.style.theme_dialog_alert);
        mAlertDialog.setContentView(R.layout.pchange_alert_dialog);
        mAlertDialog.setCancelable(true);

        mAlertDialog.findViewById(R.id.pchange_alert_dialog_btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubmitOrderTask orderTask = new SubmitOrderTask();
                orderTask.execute();
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.findViewById(R.id.pchange_alert_dialog_btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });

        mAlertDialog.show();
    }

    /**
     * 提交订单
     */
    class SubmitOrderTask extends AsyncTask<String, String, String> {
        /**
         * Runs on a worker thread, so messages for the user go through handlerToast instead of
         * Toast. Each failed check sends one message and returns null, which makes onPostExecute
         * only dismiss the progress dialog.
         */
        @Override
        protected String doInBackground(String... params) {
            // A single Message is obtained, and each path sends it at most once.
            Message message = Message.obtain();
            String rq = null;
            String goodsnum = buygoods_num_edit.getText().toString();
            if (TextUtils.isEmpty(goodsnum)) {
                message.obj = "请输入购买数量";
                handlerToast.sendMessage(message);
                return null;
            }

            // Goods are sent as id and quantity joined by a comma, e.g. goodsid "88" and quantity
            // "2" give "88,2".
            String goods = goodsid + "," + goodsnum;
            String userid = UserManager.sharedUserManager(getApplicationContext()).getUid();
            String consignee = buygoods_name_value.getText().toString().trim();
            if (TextUtils.isEmpty(consignee)) {
                message.obj = "请输入收件人姓名";
                handlerToast.sendMessage(message);
                return null;
            }

            String phone = buygoods_phone_value.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                message.obj = "请输入电话号码";
                handlerToast.sendMessage(message);
                return null;
            }

            String address = buygoods_address_value.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                message.obj = "请输入详细地址";
                handlerToast.sendMessage(message);
                return null;
            }

            // Set only by a pick in the delivery dialog, so this stays null until the user chooses
            // a method.
            ShippingDto shippingDto = (ShippingDto) pay_shipping.getTag();
            if (shippingDto == null) {
                message.obj = "请选择收货方式";
                handlerToast.sendMessage(message);
                return null;
            }

            // The region name is the two display texts joined directly, e.g. city "A市" and area
            // "B区" give "A市B区".
            String region_city = pay_region_city.getText().toString().trim();
            String region_area = pay_region_area.getText().toString().trim();
            String region_name = region_city + region_area;
            // ShippingTask sets only the city tag, so this is null until the user picks a city or
            // an area in the dialogs.
            RegionVal region = (RegionVal) pay_region_area.getTag();
            if (TextUtils.isEmpty(region_city)) {
                message.obj = "请选择收货地址";
                handlerToast.sendMessage(message);
                return null;
            }
            if (TextUtils.isEmpty(region_area)) {
                message.obj = "请选择收货地址";
                handlerToast.sendMessage(message);
                return null;
            }

            if (region == null) {
                message.obj = "请选择收货地址";
                handlerToast.sendMessage(message);
                return null;
            }

            // The request also carries the store, user, shipping id, consignee, phone and address;
            // its raw reply is returned on success.
            String region_id = region.getKey();
            rq =
                    PayService.payOrderReturnHtmlJson(storeid, goods, userid, shippingDto.getShippingid(), consignee,
                            region_id, region_name, address, phone);

            // An empty or null reply shows the retry message. A JSON error or a code other than 1
            // returns null without a message.
            if (rq == null || rq.equals("")) {
                message.obj = "请求失败，请稍后再试";
                handlerToast.sendMessage(message);
                return null;
            }

            // 判断是否成功
            try {
                // optInt gives 0 when "code" is missing, which counts as failure.
                JSONObject jsonobject = new JSONObject(rq);
                int code = jsonobject.optInt("code");
                if (code != 1) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return rq;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("")) {
                Intent i = new Intent(ShopPayActivity.this, WillPayOrderActivity.class);
                i.putExtra("data", result);
                startActivity(i);
                finish();
            }
            dismissProgressDialog();
        }
    }

    /**
     * 获得配送方式
     */
    class ShippingTask extends AsyncTask<String, String, ArrayList<ShippingDto>> {
        /**
         * Loads delivery methods and the region lists off the main thread, then fills the
         * adapters.
         */
        @Override
        protected ArrayList<ShippingDto> doInBackground(String... params) {
            // A non-empty list passed by the caller under "shippinglist" avoids the network call;
            // otherwise the list is fetched for storeid.
            ArrayList<ShippingDto> shippingList =
                    (ArrayList<ShippingDto>) ShopPayActivity.this.getIntent().getSerializableExtra("shippinglist");
            if (shippingList == null || shippingList.size() <= 0) {
                shippingList = PayService.getShippingList(storeid);
            }

            // Fixed default city: its key loads the matching areas, and its value is shown in the
            // city field.
            final RegionVal regionVal = new RegionVal();
            regionVal.setKey("9691");
            regionVal.setValue("烟台市");
            final ArrayList<RegionVal> regionCities = mDBService.getRegionCity();
            final ArrayList<RegionVal> regionAreas = mDBService.getRegionArea("9691");
            // The views and adapters belong to the main thread, so they are filled there.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Only the city tag is set here. The area list is filled, but no area is
                    // preselected.
                    pay_region_city.setTag(regionVal);
                    pay_region_city.setText(regionVal.getValue());
                    cityAdapter.refreshData(regionCities);

                    areaAdapter.refreshData(regionAreas);
                }
            });

            return shippingList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ShippingDto> result) {
            super.onPostExecute(result);
            // An empty or null result leaves the delivery dialog empty, so pay_shipping's tag
            // stays null and submission stops at the delivery check.
            if (result != null && result.size() > 0) {
                shippingAdapter.refreshData(result);
            }
            dismissProgressDialog();
        }
    }

    /**
     * Backs the delivery dialog; each row shows the method name and carries its ShippingDto as the
     * view tag.
     */
    class ShippingAdapter extends BaseAdapter {
        private ArrayList<ShippingDto> datalist = new ArrayList<ShippingDto>();

        public ShippingAdapter() {

        }

        /**
         * Replaces the contents with a copy of newdata; passing null would throw in addAll.
         */
        public void refreshData(ArrayList<ShippingDto> newdata) {
            datalist.clear();
            datalist.addAll(newdata);
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered; a reused row is relabelled.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.shop_payorder_shipping_list_item, null);
            }

            TextView shipping_name = (TextView) convertView.findViewById(R.id.shipping_name);
            shipping_name.setText(datalist.get(position).getShippingname());

            convertView.setTag(datalist.get(position));
            return convertView;
        }
    }

    /**
     * Backs both the city and the area dialogs with RegionVal rows, using the same item layout as
     * the delivery list and showing each value.
     */
    class RegionAdapter extends BaseAdapter {
        private ArrayList<RegionVal> datalist = new ArrayList<RegionVal>();

        public void refreshData(ArrayList<RegionVal> newdata) {
            datalist.clear();
            datalist.addAll(newdata);
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.shop_payorder_shipping_list_item, null);
            }

            TextView shipping_name = (TextView) convertView.findViewById(R.id.shipping_name);
            shipping_name.setText(datalist.get(position).getValue());

            convertView.setTag(datalist.get(position));
            return convertView;
        }
    }

    protected boolean isHiddenBackBtn() {
        return false;
    }

    /**
     * Filled in onCreate from the exchange validation array; read by index in the edit dialog and
     * in submit.
     */
    private String[] tipsArgsValidate;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * This lets worker threads show the message text in msg.obj as a short toast.
     */
    @SuppressLint("HandlerLeak")
    Handler handlerToast = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(ShopPayActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
        }
    };
}
