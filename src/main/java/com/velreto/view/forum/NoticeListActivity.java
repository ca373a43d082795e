/*
 * Shows the notices for the uid passed in the intent as a paged list read from the local message
 * database. onCreate loads the first page, and onScroll asks for the next page, starting from the
 * last row's time, once the bottom row is visible. A registered receiver inserts pushed notices at
 * the top. noticeList is the one list the adapter reads and every handler edits, and each edit is
 * followed by notifyDataSetChanged, which also toggles the empty view. A long press asks before
 * deleting, and leaving the screen marks every loaded notice read.
 */
package com.velreto.view.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyhy.comet.message.MessageBNS;
import com.hyhy.comet.message.MessageReceiver;
import com.hyhy.comet.message.notice.NoticeMessageBNS;
import com.hyhy.comet.message.notice.NoticeMessageDto;
import com.hyhy.comet.util.CometMessageDBUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知列表
 */
public class NoticeListActivity extends NightModeActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, android.content.DialogInterface.OnClickListener {

    /**
     * Intent extra key for the user id. startActivity below writes it, and onCreate reads it,
     * falling back to 0 when it is absent.
     */
    public static final String EXTRA_INT_UID = "uid";

    private int uid;
    private List<NoticeMessageBNS> noticeList;
    private NoticeAdapter adapter;
    private NoticeReceiver receiver; // 通知弹出时的广播接收器
    private ListView lvNotice;
    /**
     * Starts true and is cleared once a database page comes back short. After that it stays false,
     * so onScroll stops querying for the rest of the screen's life.
     */
    private boolean hasMore;
    private View viewNoItem;
    /**
     * The notice long pressed, kept until the dialog's positive button fires; a notice pushed
     * meanwhile shifts the rows but not this.
     */
    private NoticeMessageBNS whichBeLongClicked;

    /**
     * The receiver is registered before noticeList and adapter exist, which is why its callback
     * skips the insert while either is null. The adapter is attached before the first load so the
     * notifyDataSetChanged inside getMoreDataFromDB refreshes a real list. The -1 asks for the
     * first page because there is no last row yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_inbox_list_activity);
        receiver = new NoticeReceiver();
        receiver.regist(this, 0);
        TextView tvTitle = (TextView) findViewById(R.id.tvItemTitle);
        tvTitle.setText("通知");
        uid = getIntent().getIntExtra(EXTRA_INT_UID, 0);
        noticeList = new ArrayList<NoticeMessageBNS>();
        hasMore = true;
        adapter = new NoticeAdapter();
        lvNotice = (ListView) findViewById(R.id.listView_contentList);
        viewNoItem = findViewById(R.id.noItem);
        TextView testViewNoItem = (TextView) viewNoItem.findViewById(R.id.textView_noItem);
        testViewNoItem.setText("还没有通知哦");
        lvNotice.setAdapter(adapter);
        getMoreDataFromDB(-1);
        lvNotice.setOnItemClickListener(this);
        lvNotice.setOnScrollListener(this);
        lvNotice.setOnItemLongClickListener(this);
    }

    /**
     * Called from the adapter's notifyDataSetChanged, so every change to the list keeps the
     * empty-state view in step with whether any notice is loaded.
     */
    private void updateViewNoItem(){
        if (noticeList.size() == 0 ){
            viewNoItem.setVisibility(View.VISIBLE);
        }else {
            viewNoItem.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Every notice that was loaded or pushed while the screen was open is marked read on
        // leaving, whether it was opened or not.
        receiver.unregist(this);
        if(noticeList != null){
            for (NoticeMessageBNS bns : noticeList) {
                bns.hasRead(this);
            }
        }
        super.onDestroy();
    }

    /**
     * Appends the page for uid that starts at startTime to the end of noticeList, so rows already
     * on screen keep their positions.
     */
    private void getMoreDataFromDB(long startTime) {
        List<NoticeMessageBNS> dbDataList = CometMessageDBUtil.getInstance(this)
                .getNoticeMessageList(this, uid, startTime);
        // fewer than a full page of 20 means there is nothing more to load
        if (dbDataList.size() < 20) {
            hasMore = false;
        }
        noticeList.addAll(dbDataList);

        adapter.notifyDataSetChanged();
    }

    /**
     * Puts each pushed notice at index 0 so the newest is shown first. Other message types are
     * ignored.
     */
    private class NoticeReceiver extends MessageReceiver {

        @Override
        protected void getNewMessage(MessageBNS message) {
            if (message instanceof NoticeMessageBNS) {
                if (noticeList != null) {
                    noticeList.add(0, (NoticeMessageBNS) message);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        whichBeLongClicked = noticeList.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除通知")
                .setMessage("确定要删除这条通知吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定",this)
                .show();
        // Returning true consumes the press, so onItemClick does not also fire for the same touch.
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 rows loaded, first visible 12 and 8 visible, 12 + 8 == 20, so the next
        // page is fetched. The last row's time becomes the query start, and -1 is used only when
        // the list is empty.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && hasMore) {
            long startTime = -1;
            if(noticeList != null && noticeList.size() > 0){
                startTime = noticeList.get(noticeList.size() - 1).getData().getTime();
            }
            getMoreDataFromDB(startTime);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The notice is marked read before NoticeActivity opens, so the row is drawn in read
        // colours when onResume refreshes the list.
        NoticeMessageBNS msg = noticeList.get(position);
        msg.hasRead(this);
        NoticeActivity.startActivity(this, msg);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Deletes by the stored notice's database id from the notice_message table. The row leaves
        // the list only when the database reports at least one deleted row; otherwise the list is
        // untouched and a toast reports the failure.
        NoticeMessageBNS bns = whichBeLongClicked;
        int afterDeleted = CometMessageDBUtil.getInstance(this).deleteMessge("notice_message",bns.getData().getId());
        if(afterDeleted > 0){
            noticeList.remove(bns);
            adapter.notifyDataSetChanged();
        }else {
            Toast.makeText(this,"删除失败了",Toast.LENGTH_SHORT).show();
        }
    }

    private class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return noticeList.size();
        }

        @Override
        public Object getItem(int position) {
            return noticeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever a pushed notice is inserted at the top.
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
            // Inflates only when the ListView offers no recycled row. A recycled row has its texts
            // and both colours reset below, so nothing from its previous notice carries over.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.message_box_notice_list_item, null);
            }
            TextView tvTitle = (TextView) convertView.findViewById(R.id.textView_author);
            TextView tvDesc = (TextView) convertView.findViewById(R.id.textView_desc);
            TextView tvTime = (TextView) convertView.findViewById(R.id.textView_time);

            NoticeMessageDto data = noticeList.get(position).getData();

            // Title and message are both rendered as HTML markup, not shown as raw text.
            tvTitle.setText(Html.fromHtml(data.getTitle()));
            tvDesc.setText(Html.fromHtml(data.getMessage()));
            tvTime.setText(PrettyDateFormat.format(data.getTime(), "## HH:mm", "MM-dd HH:mm"));
            // Unread rows use a blue title and a darker body. Read rows turn both texts grey (153,
            // 153, 153).
            if(!data.isRead()){
                tvTitle.setTextColor(Color.rgb(103, 147, 218));
                tvDesc.setTextColor(Color.rgb(102, 102, 102));
            }else{
                tvTitle.setTextColor(Color.rgb(153, 153, 153));
                tvDesc.setTextColor(Color.rgb(153, 153, 153));
            }

            return convertView;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every return to the screen, so row colours follow each item's read flag at
        // that time.
        adapter.notifyDataSetChanged();

    }

    /**
     * Launch helper that pairs with EXTRA_INT_UID, so onCreate receives a uid instead of the
     * default 0.
     */
    public static void startActivity(Context context, int uid) {
        Intent intent = new Intent(context, NoticeListActivity.class);
        intent.putExtra(EXTRA_INT_UID, uid);
        context.startActivity(intent);
    }

}
