/*
 * Shows the prize's title and cost from the intent. It sends the user's real name, phone and
 * address to DataService.sendPriceExchange on a background task, together with the action, the uid
 * and the article id. No answer means no network. Otherwise the answer's "msg" is shown, and code
 * 1 stores the returned extcredits2 value and closes the form.
 */
package com.velreto.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.service.DataService;
import com.velreto.view.base.NightModeActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The exchange form of a prize (extras pchange_title, pchange_prize, pchange_articleid): the
 * signed-in user's contact details, then the exchange request. The server takes the prize's
 * coins, or refuses when the user's coins are short.
 */
public class PriceExchangeActivity extends NightModeActivity {
    private EditText realName;
    private EditText phone;
    private EditText address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.price_exchange);
        ((TextView) findViewById(R.id.exchange_title)).setText(
                getIntent().getStringExtra("pchange_title"));
        ((TextView) findViewById(R.id.exchange_prize)).setText(
                getString(R.string.exchange_prize, getIntent().getStringExtra("pchange_prize")));
        realName = (EditText) findViewById(R.id.exchange_realname);
        phone = (EditText) findViewById(R.id.exchange_phone);
        address = (EditText) findViewById(R.id.exchange_address);
        findViewById(R.id.exchange_submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exchange();
            }
        });
    }

    private void exchange() {
        // Final because the background task below reads it.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("realname", realName.getText().toString().trim());
        params.put("phone", phone.getText().toString().trim());
        params.put("address", address.getText().toString().trim());
        // Only the three typed fields are in the map at this point, so only they are checked; any
        // one empty field stops the request.
        for (String value : params.values()) {
            if (TextUtils.isEmpty(value)) {
                Toast.makeText(this, R.string.exchange_empty_field, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        params.put("action", "exchange");
        // The uid comes from stored config, not from the intent.
        params.put("uid", mDBService.getConfigItem("uid"));
        params.put("articleid", getIntent().getStringExtra("pchange_articleid"));
        mProgressDialog.show();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... none) {
                return DataService.sendPriceExchange(params);
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                mProgressDialog.dismiss();
                if (answer == null) {
                    Toast.makeText(PriceExchangeActivity.this, R.string.exchange_no_network,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The server's message shows on success and on refusal alike.
                Toast.makeText(PriceExchangeActivity.this, answer.optString("msg"),
                        Toast.LENGTH_SHORT).show();
                if (answer.optInt("code") == 1) {
                    // The returned value replaces the stored one before the screen closes; any
                    // code other than 1 leaves the form open.
                    mDBService.addConfigItem("extcredits2", answer.optString("extcredits2"));
                    finish();
                }
            }
        }.execute();
    }
}
