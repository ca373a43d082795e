/*
 * Shows the prompts for the uid from the intent as a paged list read from the local message
 * database. onCreate loads the first page, and onScroll fetches the next page, starting from the
 * last row's time, when the bottom row is visible. A registered receiver inserts pushed prompts at
 * the top. promptList is the one list the adapter reads and all handlers change, and each change
 * is followed by notifyDataSetChanged. Tapping a row hands navigation to the message itself, and a
 * long press deletes after confirmation. An ignore-all button marks everything read in the
 * database and in memory, and finish marks each loaded prompt read.
 */
package com.velreto.view.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.MessageBNS;
import com.hyhy.comet.message.MessageReceiver;
import com.hyhy.comet.message.prompt.PromptMessageBNS;
import com.hyhy.comet.message.prompt.PromptMessageDto;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.MainTabActivity;
import com.velreto.view.R;
import com.velreto.view.base.NightModeFragmentActivity;
import com.velreto.view.fragment.PromptFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒列表
 */
public class PromptListActivity extends NightModeFragmentActivity implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, android.content.DialogInterface.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Intent extra key for the user id, written by startActivity below and read in onCreate with 0
     * as the fallback.
     */
    public static final String EXTRA_INT_UID = "uid";


    private int uid;
    private List<PromptMessageBNS> promptList;
    private PromptAdapter adapter;
    private PromptReceiver receiver; // 提醒弹出时的广播接收器
    private ListView lvPrompt;
    /**
     * Cleared after a short page and never set back, so it ends all further loading.
     */
    private boolean hasMore;
    private View viewNoItem;
    /**
     * Holds the prompt object chosen by long press, not its position. Prompts pushed before the
     * dialog is confirmed shift the rows but do not change which prompt gets deleted.
     */
    private PromptMessageBNS whichBeLongClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit() only schedules the transaction, so it runs after onCreate returns, by which
        // time setContentView has supplied the layout that holds R.id.content.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new PromptFragment()).commit();
        setContentView(R.layout.my_inbox_list_activity);
        // The shared inbox layout keeps the ignore-all button hidden unless a screen shows it, as
        // this one does.
        findViewById(R.id.button_ignoreAll).setVisibility(View.VISIBLE);
        receiver = new PromptReceiver();
        receiver.regist(this, 0);
        TextView tvTitle = (TextView) findViewById(R.id.tvItemTitle);
        tvTitle.setText("提醒");
        uid = getIntent().getIntExtra(EXTRA_INT_UID, 0);
        promptList = new ArrayList<PromptMessageBNS>();
        hasMore = true;
        adapter = new PromptAdapter();
        lvPrompt = (ListView) findViewById(R.id.listView_contentList);
        viewNoItem = findViewById(R.id.noItem);
        TextView tvNoItem = (TextView) viewNoItem.findViewById(R.id.textView_noItem);
        tvNoItem.setText("还没有提醒哦");
        lvPrompt.setAdapter(adapter);
        getMoreDataFromDB(-1);
        lvPrompt.setOnItemClickListener(this);
        lvPrompt.setOnScrollListener(this);
        lvPrompt.setOnItemLongClickListener(this);
    }

    /**
     * Marks all of uid's prompts read in the database, then sets the read flag on each loaded
     * item, so rows turn grey without a reload.
     */
    public void onClickIgnoreAll(View v) {
        CometMessageDBUtil.getInstance(this).readAllPrompt(uid);
        for (PromptMessageBNS bns : promptList) {
            bns.getData().setRead(true);
        }
        adapter.notifyDataSetChanged();
    }

    private void updateViewNoItem(){
        if(adapter.getCount() == 0){
            viewNoItem.setVisibility(View.GONE);
        }else{
            viewNoItem.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onDestroy() {
        // Only unregisters the receiver. The mark-as-read pass runs in finish instead.
        receiver.unregist(this);
        super.onDestroy();
    }

    /**
     * Appends the page for uid that starts at startTime (-1 for the first page) after the rows
     * already shown, so their positions stay the same.
     */
    private void getMoreDataFromDB(long startTime) {
        List<PromptMessageBNS> dbDataList = CometMessageDBUtil.getInstance(this)
                .getPromptMessageList(this, uid, startTime);
        // fewer than a full page of 20 means there is nothing more to load
        if (dbDataList.size() < 20) {
            hasMore = false;
        }
        promptList.addAll(dbDataList);

        adapter.notifyDataSetChanged();
    }

    /**
     * Inserts each pushed prompt at index 0 so the newest comes first. Other message types are
     * ignored.
     */
    private class PromptReceiver extends MessageReceiver {

        @Override
        protected void getNewMessage(MessageBNS message) {
            if (message instanceof PromptMessageBNS) {
                if (promptList != null) {
                    promptList.add(0, (PromptMessageBNS) message);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        whichBeLongClicked = promptList.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除提醒")
                .setMessage("确定要删除这条提醒吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定",this)
                .show();
        // Returning true consumes the press, so the row's onItemClick does not also run.
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 40 rows loaded, first visible 33 and 7 visible, 33 + 7 == 40, so the page
        // after the 40th row's time is requested. Once hasMore is false, reaching the bottom does
        // nothing.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && hasMore) {
            long startTime = -1;
            if(promptList != null && promptList.size() > 0){
                startTime = promptList.get(promptList.size() - 1).getData().getTime();
            }
            getMoreDataFromDB(startTime);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PromptMessageBNS msg = promptList.get(position);
        // Where the tap leads is decided by the message's own directToTargetPage. This screen does
        // not mark the row read here.
        msg.directToTargetPage(this);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        PromptMessageBNS bns = whichBeLongClicked;
        // Deletes by database id from the prompt_message table. The list changes only when at
        // least one row was deleted; otherwise a toast reports the failure and the row stays.
        int afterDeleted = CometMessageDBUtil.getInstance(this).deleteMessge("prompt_message",bns.getData().getId());
        if(afterDeleted > 0){
            promptList.remove(bns);
            adapter.notifyDataSetChanged();
        }else {
            Toast.makeText(this,"删除失败了",Toast.LENGTH_SHORT).show();
        }
    }

    private class PromptAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return promptList.size();
        }

        @Override
        public Object getItem(int position) {
            return promptList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions and shift whenever a pushed prompt is inserted at index 0.
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateViewNoItem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. The avatar, all texts and the subject colour are all
            // set again below for the current prompt.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.message_box_prompt_list_item, null);
            }
            PromptMessageBNS bns = promptList.get(position);
            PromptMessageDto data = bns.getData();
            ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.textView_eventTitle);
            TextView tvSubject = (TextView) convertView.findViewById(R.id.textView_eventSubject);
            TextView tvTime = (TextView) convertView.findViewById(R.id.textView_time);

            imageDownloader.download(data.getEventAvatar(), ivAvatar);
            // This plain title is replaced at the end by titleText. Only tvSubject keeps the plain
            // message.
            tvTitle.setText(data.getTitle());
            tvSubject.setText(data.getMessage());
            tvTime.setText(PrettyDateFormat.format(data.getTime(), "## HH:mm", "MM-dd HH:mm"));

            Spanned titleText;
            // The title line is built as HTML: the event user name, then the title. It is blue and
            // black when unread and both #999999 when read, and the subject colour follows the
            // same state.
            if (!data.isRead()) {
                titleText = Html.fromHtml("<font size=\"15\" color=\"#6793da\">" + data.getEventUserName() + "</font> <font size=\"15\" color=\"#000000\">" + data.getTitle() + "</font> ");
                tvSubject.setTextColor(Color.rgb(102,102,102));
            } else {
                titleText = Html.fromHtml("<font size=\"15\" color=\"#999999\">" + data.getEventUserName() + "</font> <font size=\"15\" color=\"#999999\">" + data.getTitle() + "</font> ");
                tvSubject.setTextColor(Color.rgb(153, 153, 153));
            }
            tvTitle.setText(titleText);

            return convertView;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return so row colours follow each prompt's read flag at that time.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainTabActivity.class);
            startActivity(intent);
        }
        // Every exit through finish marks each loaded prompt read, including prompts never tapped.
        if(promptList != null){
            for (PromptMessageBNS bns : promptList) {
                bns.hasRead(this);
            }
        }
        super.finish();
    }

    /**
     * Launch helper that pairs with EXTRA_INT_UID so onCreate gets the intended uid.
     */
    public static void startActivity(Context context, int uid) {
        Intent intent = new Intent(context, PromptListActivity.class);
        intent.putExtra(EXTRA_INT_UID, uid);
        context.startActivity(intent);

    }

}
