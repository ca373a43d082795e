/*
 * Shows a forum user's profile from a "userdata" string extra, which BBSService parses into a
 * UserInfoDto, and an avatar URL from the "realavatar" extra. onCreate fills the views and keeps
 * userid, username and the logged-in selfid in fields. The three public View handlers read those
 * fields later, so they rely on onCreate having run. showSubject and showReSubject fetch page 1 of
 * the user's threads or replies on an AsyncTask. sendInfoMessage loads the message history on a
 * plain thread, and each handler then opens another forum screen.
 */
package com.velreto.view.forum;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.UserInfoDto;
import com.velreto.service.BBSService;
import com.velreto.service.UserManager;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoActivity extends NightModeActivity {

    private ImageView imageView_avatar;
    private TextView textView_userName;
    private TextView textView_exp;
    private ImageView imageView_groupIcon;
    private TextView textView_gold;
    private TextView textView_sign;
    /**
     * Thread and reply counts, each shown wrapped in parentheses.
     */
    private TextView fatie;
    private TextView huitie;
    private View sendmessage;

    private TextView tvTitle;

	private String avatarUrl;

    /**
     * Uid of the profile's owner, kept as text; every request and intent below sends it.
     */
    private String userid;
    private String username;
    /**
     * Logged-in user's uid from UserManager; null or empty when nobody is logged in.
     */
    private String selfid;

    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bbs_user_info_activity);

        imageView_avatar = (ImageView) findViewById(R.id.imageView_avatar);
        textView_userName = (TextView) findViewById(R.id.textView_userName);
        textView_exp = (TextView) findViewById(R.id.textView_exp);
        imageView_groupIcon = (ImageView) findViewById(R.id.imageView_groupIcon);
        textView_gold = (TextView) findViewById(R.id.textView_gold);
        textView_sign = (TextView) findViewById(R.id.textView_sign);
        fatie = (TextView) findViewById(R.id.fatie);
        huitie = (TextView) findViewById(R.id.huitie);
        sendmessage = findViewById(R.id.sendmessage);

        avatarUrl = getIntent().getStringExtra("realavatar");
        String userdata = getIntent().getStringExtra("userdata");
        // userid and username are kept here because the click handlers run later and need them.
        UserInfoDto userinfo = BBSService.getInstance().getUserInfoDto(userdata);
        userid = String.valueOf(userinfo.getUid());
        username = userinfo.getUserName();
        // A user with 12 threads shows "(12)".
        fatie.setText("(" + userinfo.getThreads() + ")");
        huitie.setText("(" + userinfo.getReplies() + ")");
        // imageDownloader and mProgressDialog are not declared here, so they are inherited from
        // NightModeActivity's chain.
        imageDownloader.download(avatarUrl, imageView_avatar);
        textView_userName.setText(userinfo.getUserName());
        // Experience is shown as current over limit, e.g. 350 and 500 give "350/500".
        textView_exp.setText(userinfo.getExp() + "/" + userinfo.getExpLimit());
        textView_sign.setText(userinfo.getSign());
        imageDownloader.download(userinfo.getGroupIcon(), imageView_groupIcon);
        // Appending "" makes a String, so the value never goes through setText(int), which reads a
        // resource id.
        textView_gold.setText(userinfo.getGold()+"");
        
        // The title TextView sits inside the included title view, so it is looked up in two steps.
        tvTitle = (TextView)findViewById(R.id.title).findViewById(R.id.tvItemTitle);
		tvTitle.setText(userinfo.getUserName());
       
        selfid= UserManager.sharedUserManager(getApplicationContext()).getUid();
        // The null check comes first so equals is never called on null. The message control is
        // hidden for guests and on one's own profile.
        if (selfid == null || selfid.equals("")||selfid.equals(userid)) {
        	sendmessage.setVisibility(View.GONE);
		}
        
    }

    /**
     * Loads page 1 of the user's threads off the main thread and passes the list to
     * UserForumInfoActivity as an extra.
     */
    public void showSubject(View target){

        // Shows the dialog only if it exists and is not already up.
        if(mProgressDialog!=null && !mProgressDialog.isShowing()){
            mProgressDialog.show();
        }

        new AsyncTask<Void, Void, Void>(){

            protected Void doInBackground(Void... params) {
                Map<String,String> param=new HashMap<String, String>();
                param.put("uid",userid);
                param.put("page","1");
                
                // The service signals failure with a list that contains the string "error", not
                // with null or an exception.
                List tempList = BBSService.getInstance().getUserThread(param);
                if(tempList.contains("error")){
                    showMsg("无法获取数据");
                }else{
                    Intent it=new Intent(UserInfoActivity.this,UserForumInfoActivity.class);
                    // The raw List is cast so it can travel as a Serializable extra; this holds
                    // only if its runtime class is serializable.
                    it.putExtra("forumThreadList",(Serializable)tempList);
                    it.putExtra("uid",userid);
                    startActivity(it);
                }
                return null;
            }

            // Runs on the UI thread on both paths. On error showMsg may already have dismissed the
            // dialog, and the isShowing check covers that.
            protected void onPostExecute(Void result) {
                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
            }

        }.execute((Void[])null);

    }

    public void showReSubject(View target){

        if(mProgressDialog!=null && !mProgressDialog.isShowing()){
            mProgressDialog.show();
        }

        new AsyncTask<Void, Void, Void>(){

            protected Void doInBackground(Void... params) {
                Map<String,String> param=new HashMap<String, String>();
                param.put("uid",userid);
                param.put("page","1");
                // Same page-1 request as showSubject, but for replies. The list reaches the next
                // screen through a static field, not an extra.
                List tempList = BBSService.getInstance().getUserCommentList(param);
                if(tempList.contains("error")){
                    showMsg("无法获取数据");
                }else{
                	// UserForumInfoActivity shows a user's threads and replies; whichToCheck 1
                	// opens it on the replies.
                	UserForumInfoActivity.forumCommentList = tempList;
                    Intent it=new Intent(UserInfoActivity.this,UserForumInfoActivity.class);
                    it.putExtra("uid",userid);
                    it.putExtra("whichToCheck",1);
                    startActivity(it);
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
            }

        }.execute((Void[])null);

    }
    
    /**
     * Callable from any thread. It posts to the UI thread, closes the dialog, then shows a short
     * toast.
     */
    private void showMsg(final String txt){
        runOnUiThread(new Runnable(){
            public void run() {
                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                Toast.makeText(UserInfoActivity.this, txt, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Loads the message history between the logged-in user and this profile's user, then opens
     * SendInfoMessageActivity. No progress dialog is shown meanwhile.
     */
    public void sendInfoMessage(View target){
    	new Thread() {
			public void run() {
				Map<String, String> sendDataParam = new HashMap<String, String>();
				// 自己的id作为fromuid为获取到与某人的消息，touid作为请求某人的消息
				sendDataParam.put("fromuid", selfid + "");
				sendDataParam.put("touid", userid);
				// If selfid is null, both selfid + "" and String.valueOf(selfid) give the text
				// "null".
				sendDataParam.put("uid", String.valueOf(selfid));
				List dataList = null;
				// The history is fetched as raw content first, then parsed into a list by a second
				// service call.
				String content = com.velreto.service.BBSService
						.getInstance().getMessageContent(sendDataParam);
				dataList = com.velreto.service.BBSService
						.getInstance().getMessageContentList(content);
				// A failed parse gives null. It is replaced so the next screen always receives a
				// list, possibly empty.
				if(dataList == null){
					dataList = new ArrayList();
				}
				Intent it=new Intent(UserInfoActivity.this,SendInfoMessageActivity.class);
				it.putExtra("fromuid",selfid+"");
				it.putExtra("touid",userid);
				it.putExtra("uid",selfid+"");
				it.putExtra("bbsendMessageList",(Serializable)dataList);
				it.putExtra("username", username);
				startActivity(it);
			}
		}.start();
    }
}
