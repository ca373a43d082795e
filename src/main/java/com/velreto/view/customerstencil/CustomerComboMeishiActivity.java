/*
 * Shows a three-tab screen whose first tab hosts CustomerADSimpleTitleListAcitivy and whose other
 * two host CustomerSimpleTitleListActivity, each for its own fixed section id. A radio group
 * switches tabs by index. onCreate reads the caller's channel extras and decides whether to show
 * an add button. onMyChannelClick stores that channel through the shared DBService as a
 * subscription. onClicktousu opens a fixed web page in WebBrowserActivity.
 */
package com.velreto.view.customerstencil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.ChannelDataDto;
import com.velreto.service.DBService;
import com.velreto.view.R;
import com.velreto.view.WebBrowserActivity;
import com.velreto.view.base.BaseTabActivity;

/**
 * 
 * 商场、品牌、攻略组合页
 * 
 */
public class CustomerComboMeishiActivity  extends BaseTabActivity{

	/**
	 * Database service shared across the app, assigned in onCreate and needed again when the add
	 * button is clicked.
	 */
	private DBService dbservice = null;
	public static final String Tab1 = "Tab1";
	public static final String Tab2 = "Tab2";
	public static final String Tab3 = "Tab3";
	private TextView textview = null;
	/**
	 * Channel values from the launching intent, used for the title, passed on to every tab and
	 * used as the fallback record when subscribing.
	 */
	private String publicName = null;
    private String imagePic =null;
    private String type =null;
    private String sectionid =null;
   
    
	 /**
	  * Tab host from BaseTabActivity; the radio listener below selects its tabs by position.
	  */
	 public TabHost mth ;
	 public RadioGroup mainbtGroup;
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);

			// 去掉标题栏
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.customercombolocation);
	        dbservice = DBService.getSharedDBService(this);  
	        mth= getTabHost();
	        mainbtGroup = (RadioGroup)findViewById(R.id.main_radio);
	        ((RadioButton) findViewById(R.id.radio_button0)).setText("商场");
            ((RadioButton) findViewById(R.id.radio_button1)).setText("品牌");
            ((RadioButton) findViewById(R.id.radio_button2)).setText("攻略");
            ((RadioButton) findViewById(R.id.radio_button3)).setVisibility(View.GONE);
	        publicName = getIntent().getStringExtra(
					"publicName");
            imagePic = getIntent().getStringExtra(
					"imagePic");
            sectionid = getIntent().getStringExtra(
					"sectionid");
            // Read as a string, so an absent extra leaves type null, and that null is what the
            // fallback insert stores.
            type = getIntent().getStringExtra(
					"type");
            
            
            
            String hiddenadd = getIntent().getStringExtra("hiddenadd");
            //如果传来的hiddenadd不为null
            boolean isHiddenAdd = false;
			// Only a case-insensitive "true" hides the add button; a missing extra or any other
			// text still lets the database check run.
			if (hiddenadd != null) {
				if (hiddenadd.toLowerCase().equals("true"))// 忽略大小写
					isHiddenAdd = true;
			}
			//不隐藏我的频道
			if (!isHiddenAdd) {

				// Shows the add button only when no stored item has this section id, so a channel
				// already subscribed keeps the layout's visibility.
				boolean hasItem = dbservice.hasMapItem(sectionid);
				if (!hasItem) {
					Button add = (Button) findViewById(R.id.add);
					add.setVisibility(View.VISIBLE);

				}

			}
	        textview = (TextView) findViewById(R.id.tvItemTitle);
	        if (publicName != null) {
	      		textview.setText(publicName);
	      		}
	       
	        //*************商场*************
	        TabHost.TabSpec ts1 = mth.newTabSpec(Tab1).setIndicator(Tab1);
	        // The first tab uses the AD list activity while the other two use the plain list
	        // activity, all with the same set of extras apart from the section id.
	        Intent intent_info = new Intent(this,CustomerADSimpleTitleListAcitivy.class);
	        //intent带过去的参数
	        intent_info.putExtra("sectionid","71");
	        intent_info.putExtra("publicName",publicName);
	        intent_info.putExtra("imagePic",imagePic);
  		    //类别
	        intent_info.putExtra("type","0");
	        //隐藏标题栏
	        intent_info.putExtra("hiddentitle","true");
	        // Only the first tab is flagged with firstItem.
	        intent_info.putExtra("firstItem","true");
	        ts1.setContent(intent_info);
	        
	        mth.addTab(ts1);  
	       
	        //*************品牌*************
	        TabHost.TabSpec ts2 = mth.newTabSpec(Tab2).setIndicator(Tab2);
	        Intent intent_info2 = new Intent(this,CustomerSimpleTitleListActivity.class);
	        //intent带过去的参数
	        intent_info2.putExtra("sectionid","72");
	        intent_info2.putExtra("publicName",publicName);
	        intent_info2.putExtra("imagePic",imagePic);
  		    //类别
	        intent_info2.putExtra("type","0");
	        //隐藏标题栏
	        intent_info2.putExtra("hiddentitle","true");
	        ts2.setContent(intent_info2);
	        
	        mth.addTab(ts2);
	      //*************攻略*************
	        TabHost.TabSpec ts3 = mth.newTabSpec(Tab3).setIndicator(Tab3);
	        Intent intent_info3 = new Intent(this,CustomerSimpleTitleListActivity.class);
	        //intent带过去的参数
	        intent_info3.putExtra("sectionid","73");
	        intent_info3.putExtra("publicName",publicName);
	        intent_info3.putExtra("imagePic",imagePic);
  		    //类别
	        intent_info3.putExtra("type","0");
	        //隐藏标题栏
	        intent_info3.putExtra("hiddentitle","true");
	        ts3.setContent(intent_info3);
	        
	        mth.addTab(ts3);

	        // Starts on index 0, matching radio_button0; the add order of the tabs has to match
	        // the radio buttons' order.
	        mth.setCurrentTab(0);
	        
    		mainbtGroup
			.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Maps each visible radio id to the tab index it was added at, for example
					// radio_button2 to index 2, the third tab; unknown ids change nothing.
					switch (checkedId) {
					case R.id.radio_button0:

						mth.setCurrentTab(0);
						break;

					case R.id.radio_button1:

						mth.setCurrentTab(1);
						break;

					case R.id.radio_button2:

						mth.setCurrentTab(2);
						break;
            
					default:
						break;

					}
				}
			});

	    }
		/** 点击事件加入我的订阅 **/
		public void onMyChannelClick(View target) {

			// Prefers the stored channel record for this section id; if the lookup returns null,
			// the intent's name, type and image are inserted with an empty url.
			ChannelDataDto channelselect = dbservice
					.getChannelItem(sectionid);
			//获取序号
			int number = dbservice.selectMapItemNumber() + 1;
			if (channelselect != null) {
				dbservice.insertMapItem(
						channelselect.getSectionId(), channelselect.getType(),
						channelselect.getImgPic(), channelselect.getName(),
						channelselect.getUrl(), number);

				Toast.makeText(getApplicationContext(),"订阅'"+channelselect.getName()+"'频道成功！",Toast.LENGTH_SHORT).show();
				
			} else {

				//如果为null，则使用传过来的值，number使用数据库数量+1
					dbservice.insertMapItem(sectionid,type,imagePic, publicName, "",number);
					Toast.makeText(getApplicationContext(),"订阅'"+publicName+"'频道成功！",Toast.LENGTH_SHORT).show();
			}
			// Hides the add button once the insert is issued, so the same screen does not offer it
			// twice.
			Button add = (Button) findViewById(R.id.add);
			add.setVisibility(View.GONE);
		}
	  //无数据提示
		Handler showInfoHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Toast.makeText(getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT).show();

			}
		};
		/**
		 * 投诉点击
		 * **/
		public void onClicktousu(View view) {
			// Opens WebBrowserActivity on a fixed address with a fixed title, independent of the
			// current channel or tab.
			Intent i = new Intent(this, WebBrowserActivity.class);
			i.putExtra("URL", "http://feedback.example/");
			i.putExtra("publicName", "投诉");
			startActivity(i);
		}
}
