/*
 * Shows the user's invite ID and lets them send a fixed invitation text that contains that ID
 * through Sina Weibo, Tencent Weibo, a WeChat chat or WeChat Moments. onCreate must run first,
 * because it registers the WeChat API and builds desc from the uid extra, and every invite handler
 * reads desc. Share outcomes arrive through the complete*Success methods, and each of them shows a
 * success or failure toast through the ToastHelper. A Handler turns a CreditsDto message into a
 * custom toast that lists coin and growth gains.
 */
package com.velreto.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velreto.dto.CommonParam;
import com.velreto.dto.CreditsDto;
import com.velreto.service.DBService;
import com.velreto.service.DataAnalysis;
import com.velreto.service.ToastHelper;
import com.velreto.social.HYHYShare;
import com.velreto.view.base.BaseShareActivity;

public class TuiguangActivity extends BaseShareActivity {
    private boolean issendweixin = false;
    private boolean issendweixinfriend = false;
    private String uid;
    private String desc;

    private IWXAPI api;
    private DBService dbservice;
    private ToastHelper helper ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tuiguang);
        // Only an alias of the base class's database service, copied after super.onCreate has run.
        this.dbservice = this.mDBService;
        // The API object is created with the configured app ID and registered before any share,
        // because the WeChat share methods use it.
        this.api = WXAPIFactory.createWXAPI(this, CommonParam.weixinAPP_ID, false);
        this.api.registerApp(CommonParam.weixinAPP_ID);
        TextView title = (TextView) findViewById(R.id.tvItemTitle);
        Intent intent = this.getIntent();
        String name = intent.getStringExtra("publicName");
        uid = intent.getStringExtra("uid");
        // The uid extra is appended as the invite ID that the invitee must enter when registering,
        // followed by a download link. Both WeChat handlers and both Weibo handlers send this
        // exact text.
        desc = "Hi你好，我正在使用掌上烟台客户端浏览咱烟台的新鲜事，向你推荐一下，还可以兑换礼物，非常不错的软件哦，赶紧来安装吧，记得注册时填写我的邀请ID号：" + uid + "\nhttp://app.citynews.example";
        TextView uid_textview=(TextView)findViewById(R.id.tuiguang_id);
        uid_textview.setText(uid);
        // When no publicName extra is given, the title keeps its text from the layout.
        if (name != null) {
            title.setText(name);
        }
        // Share callbacks use this helper, so the helper must exist before any share completes.
        helper = new ToastHelper(this);
    }

    /**
     * The Sina share sends text only, with a null image, and then logs an analytics event.
     */
    public void onInviteWithSinaWeibo(View v) {
        shareToSinaWeiBo(desc, null);
        DataAnalysis.onEvent(this, "invitebySinaweibo");
    }

    public void onInviteWithQQWeibo(View v) {
        DataAnalysis.onEvent(this, "invitebyQQweibo");
        HYHYShare.createShareTencentWBFactory().share(this, desc, null);
    }

    /**
     * 广播腾讯微信
     */
    public void onInviteWechat(View v) {
        // Both WeChat handlers send the same title, desc, fixed link and app icon. They differ
        // only in target: shareToWeixin sends to a chat and shareToWeixinFriends sends to Moments.
        String title = "快来玩掌上烟台吧";
        String content = desc;
        Bitmap bitmap = null;
        Resources res = this.getResources();
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
        }
        // This link is a fixed download page for this package, apart from the link inside desc.
        String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.velreto.view";
        shareToWeixin(this, content, url, title, bitmap);
    }

    public void onInviteWechatFriends(View v) {
        String title = "快来玩掌上烟台吧";
        String content = desc;
        Bitmap bitmap = null;
        Resources res = this.getResources();
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.weixinicon);
        }
        String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.velreto.view";
        shareToWeixinFriends(this, content, url, title, bitmap);
    }

    public void onclickBack(View v) {
        onBackPressed();

    }

    /**
     * The CODE argument is not used. Only isok chooses the message, and the same rule holds for
     * the two WeChat callbacks below.
     */
    protected void completeSinaWeiBoSuccess(boolean isok, int CODE) {
        String message = "发表微博失败";
        if (isok) {
            message = "发表微博成功";
        }

        helper.show(message);
    }

    protected void completeWeixinSuccess(boolean isok, int CODE) {
        String message = "发表微信失败";
        if (isok) {
            message = "发表微信成功";
        }

        helper.show(message);
    }

    protected void completeWeixinFriendsSuccess(boolean isok, int CODE) {
        String message = "发表微信朋友圈失败";
        if (isok) {
            message = "发表微信朋友圈成功";
        }

        helper.show(message);
    }

    /**
     * Expects msg.obj to be a CreditsDto, and the cast fails on any other object.
     */
    Handler sendCreditsHandler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            CreditsDto dto = (CreditsDto) msg.obj;

            // A credit toast needs both errorid 1 and an actual credit update. For example,
            // rulename R, extcredits2 "5" and extcredits4 "0" give "R" plus the success word, then
            // a coin gain of +5. The growth part is skipped because it is zero. Both credit fields
            // must parse as integers.
            if (dto.getErrorid() == 1 && dto.isUpdatecredit()) {
                String infoDesc = dto.getRulename() + "成功";

                if (Integer.parseInt(dto.getExtcredits2()) != 0) {
                    infoDesc += ("  金币增加   +" + dto.getExtcredits2());
                }
                if (Integer.parseInt(dto.getExtcredits4()) != 0) {
                    infoDesc += ("  成长增加   +" + dto.getExtcredits4());
                }
                // Inflated with no parent because the Toast owns the view through setView.
                View rl = TuiguangActivity.this.getLayoutInflater().inflate(R.layout.credit_toast, null);
                Toast toast = new Toast(TuiguangActivity.this.getApplicationContext());
                toast.setView(rl);
                TextView tv = (TextView) rl.findViewById(R.id.TextViewInfo);
                tv.setText(infoDesc);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);

                toast.show();
            } else if (dto.getType() == 0) {
                Toast.makeText(TuiguangActivity.this.getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
            }
        }
    };


}
