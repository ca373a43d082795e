/*
 * Screen for writing a new forum thread: a title, a body that can hold face images, and up to nine
 * attached pictures, sent in the background with the forum id taken from the intent. Each picture
 * comes from the camera or the gallery and is copied to a temporary path held in filePath. It then
 * goes through ArtFilterActivity, and only after the filter returns is it added to imagelist,
 * which backs the thumbnail grid. The typed text, filePath and imagelist are kept in the saved
 * instance state. Unsent text is stored as a draft on finish and offered again on the next open.
 * On success the pictures are rescaled in place and uploaded with the text, credits are requested,
 * and the screen closes.
 */
package com.velreto.view.forum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velreto.dto.BBSFileData;
import com.velreto.dto.FaceDto;
import com.velreto.service.BBSService;
import com.velreto.service.SendCreditsManager;
import com.velreto.service.UserManager;
import com.velreto.util.DensityUtils;
import com.velreto.util.FileUtil;
import com.velreto.util.ImageUtil;
import com.velreto.util.PrettyDateFormat;
import com.velreto.util.StringUtil;
import com.velreto.util.VoiceUtil;
import com.velreto.util.XmlUtil;
import com.velreto.view.ImageViewShow;
import com.velreto.view.R;
import com.velreto.view.base.NightModeActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BBSSendPostContentActivity extends NightModeActivity {
    private EditText editTextContent;
    private TextView editTextPostsTitle; 
    private Button btnSubmit;
    private String fid;
    private String fname;
    private LayoutInflater inflater;
    private GridView addpicGridView;
    private LinearLayout addpicLinearLayout;
    private TextView itemNameTextView;
    /**
     * One fifth of the screen width in pixels. It is the side of every grid cell and the height of
     * one grid row.
     */
    private int itemWidth;
    private GridAdapter gridAdapter;
    /**
     * Holds either the cache directory ending in '/' or the full path of the picture being
     * captured or filtered. The picker paths strip it back to the directory before appending a new
     * file name.
     */
    private String filePath;
    /**
     * Attached pictures in display order. A list index is what grid cells carry as their tag and
     * what delete and preview use, so after a removal the tags of later cells shift once the grid
     * redraws.
     */
    private ArrayList<BBSFileData> imagelist = new ArrayList<BBSFileData>();
    private String reContent;
    private String reTitle;
    /**
     * Request codes that let onActivityResult tell which step returned: camera capture, filter
     * result or gallery pick.
     */
    private final static int PHOTOHRAPH = 15885;
    private final static int FINAL_IMAGE =98574;
    private final static int LOCAL_IMAGE =98674;
    private ImageView currentView;
    private Dialog mFacePopupWindow;
    private GridView face_gridview;
    private FaceAdapter faceAdapter;
    private Button addface_btn;
    /**
     * Set on the background thread from the send result. onPostExecute and finish() read it
     * afterwards to choose between closing after success and keeping a draft.
     */
    private boolean finshState = false;
    /**
     * Side length in pixels that face images are scaled to, twice the content text size.
     */
    private float editTextLineHeight;
    /**
     * Reads the forum id and name from the intent and builds the views. On recreation it puts back
     * filePath, the text and the pictures, then resizes the grid to fit them. restorePost runs on
     * every creation but only prompts when a draft was stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bbssendpost);
        fid = getIntent().getStringExtra("fid");
        fname = getIntent().getStringExtra("fname");
        init();
        if(savedInstanceState!=null){
            restoreInstanceState(savedInstanceState);
            loadPicData();
        }
        restorePost();
    }
    
    public void init() {
        ((TextView)findViewById(R.id.tvItemTitle)).setText("发帖");
        itemNameTextView = (TextView) findViewById(R.id.itemName);
        itemNameTextView.setText("帖子所在版块:"+fname);
        inflater = getLayoutInflater();
        addpicGridView = (GridView) findViewById(R.id.addpic);
        Display display = getWindowManager().getDefaultDisplay();  
        // On a 1080-pixel wide screen each cell is 216 pixels. The grid gets the full five-cell
        // width minus 24dp but shows four columns, and starts one row high.
        itemWidth = display.getWidth()/5;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth*5-DensityUtils.dip2px(this, 24), itemWidth);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addpicGridView.setLayoutParams(params);
        addpicGridView.setFadingEdgeLength(0);
        addpicGridView.setNumColumns(4);  
        gridAdapter = new GridAdapter(this);
        addpicGridView.setAdapter(gridAdapter);
        
        editTextPostsTitle = (TextView)findViewById(R.id.editText_postTitle);
        addface_btn = (Button)findViewById(R.id.addface_btn);
        // Disables the face button while the title has focus, because faces are only ever inserted
        // into the content field.
        editTextPostsTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    addface_btn.setClickable(false);
                } else {
                    addface_btn.setClickable(true);
                }
            }
        });
        editTextContent = (EditText)findViewById(R.id.editText_postcontent);
        editTextLineHeight = editTextContent.getTextSize()*2f;
        btnSubmit = (Button)findViewById(R.id.submit);
        btnSubmit.setVisibility(View.VISIBLE);
        btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_submit_bk));
        btnSubmit.setOnClickListener(submitClick);
        inflater = LayoutInflater.from(this);
        // Pictures go to a folder on external storage when it is mounted, otherwise to the app's
        // private cache directory. Either value ends with '/', which the later substring calls
        // rely on.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            filePath = Environment.getExternalStorageDirectory()+"/velreto_cache/";
        } else {
            filePath = getApplicationContext().getCacheDir().getPath() + "/";
        }
    }
    
    /**
     * Checks the input, then sends it. An empty title or body, a body whose
     * StringUtil.chineseLength is 4 or less once face symbols are removed, or a title of length 4
     * or less each show a toast and stop.
     */
    View.OnClickListener submitClick = new View.OnClickListener(){
        public void onClick(View v){
            final String title = editTextPostsTitle.getText()+"";
            final String content =editTextContent.getText()+"";
            if (title.equals("")){
                Toast.makeText(BBSSendPostContentActivity.this, "亲，要写个标题哦~", Toast.LENGTH_SHORT).show();
            } else if (content.equals("")){
                Toast.makeText(BBSSendPostContentActivity.this, "亲，还没有写帖子内容哦~", Toast.LENGTH_SHORT).show();
            } else {
                // face symbols do not count towards the content length
                String checkContent = content.replaceAll("\\{:smiley_\\d+:\\}", "");
                // With faces stripped, a body such as "{:smiley_3:}{:smiley_7:}ok" is checked as
                // "ok", so a post made mostly of faces is rejected as too short.
                if (StringUtil.chineseLength(checkContent)<=4) {
                    Toast.makeText(BBSSendPostContentActivity.this, "亲，帖子写的有点短，多写几个字", Toast.LENGTH_SHORT).show();
                }else if (StringUtil.chineseLength(title)<=4) {
                    Toast.makeText(BBSSendPostContentActivity.this, "亲，标题多写几个字哦~", Toast.LENGTH_SHORT).show();
                } else {
                    // The progress dialog is shown only when one exists and is not already
                    // visible.
                    if(mProgressDialog!=null&&!mProgressDialog.isShowing()){
                        mProgressDialog.show();
                    }
                    new AsyncTask<Void, Void, Void>(){

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs the upload off the main thread. Credits are requested only when
                            // the service reports success.
                            finshState= sendNewSubject(content,title);
                            if(finshState){
                                SendCreditsManager.getInstance().sendDefaultCredits(
                                    BBSSendPostContentActivity.this,
                                    mDBService,
                                    SendCreditsManager.SendCreditsTo.SEND_POST_BBS, SendCreditsManager.SendCreditsFrom.SEND_BBS);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if(mProgressDialog!=null && mProgressDialog.isShowing()){
                                mProgressDialog.dismiss();
                            }
                            // On success the list screen's refresh flag is raised and finish()
                            // runs with finshState true, which clears the stored draft. On failure
                            // the form stays open so the user can try again.
                            if(finshState){
                                BBSListActivity.needRefresh =true;
                                BBSSendPostContentActivity.this.finish();
                            } else {
                                Toast.makeText(BBSSendPostContentActivity.this, "发帖不成功，请重新发送", Toast.LENGTH_SHORT).show();
                            }
                        }
                        
                    }.execute((Void)null);
                    
                }
            }
        }
    };
    
    /**
     * Click handler for a grid image. Only the add cell has a null tag, and it opens the source
     * menu unless nine pictures are already attached. currentView remembers the tapped view.
     */
    public void OnClicaddPic(View view){
        ImageView img = (ImageView) view;
        if (img.getTag()==null){
            if (imagelist != null && imagelist.size()>=9  ) {
                Toast.makeText(getApplicationContext(), "超过最大张数",Toast.LENGTH_SHORT).show();
            } else {
                currentView = img;
                showShareMenu();
            }
        }
    }
    
    /**
     * Chains the picture steps. A gallery pick is copied to a fresh temp file, a camera shot is
     * checked for existence, and both are passed to the filter. Only a FINAL_IMAGE result adds
     * filePath to imagelist, and the filter's returned intent is not read, so the filtered picture
     * is expected at filePath. Cancelled results change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FINAL_IMAGE:
                    imagelist.add(new BBSFileData(filePath));
                    loadPicData();
                    break;
                case PHOTOHRAPH:
                    // The camera writes to the EXTRA_OUTPUT file set in getPicFromCamera. If that
                    // file is missing, nothing was saved, so the filter step is skipped.
                    File file = new File(filePath);
                    if(file.exists()){
                        filterPic(filePath);
                    }
                    break;
                case LOCAL_IMAGE:
                    if (data != null) {
                        Uri uri = data.getData();  
                        String sourceFilePath = ImageUtil.getFilePathFromUri(this, uri);
                        // Trims filePath back to its directory, then names the copy from the
                        // current millis plus a formatted date. Each pick therefore gets a new
                        // file, and the rescale in sendNewSubject never touches the gallery
                        // original.
                        filePath = filePath.substring(0, filePath.lastIndexOf("/")+1);
                        filePath = filePath+ System.currentTimeMillis() +"TempImageIcon" + PrettyDateFormat.getDate2All(new Date()) + ".jpg";
                        try {
                            FileUtil.copyFile(sourceFilePath, filePath);
                            filterPic(filePath);
                        } catch (Exception e) {
                            // A failed copy is only logged: no filter starts and the list stays
                            // unchanged.
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }
    
    /**
     * Hands a picture path to ArtFilterActivity and waits for its result under FINAL_IMAGE.
     */
    private void filterPic(String filePath){
        Intent intent = new Intent(this,ArtFilterActivity .class);
        intent.putExtra("filepath",filePath);
        startActivityForResult(intent,FINAL_IMAGE);
    }
    
    /**
     * Adapter for the picture grid, with one cell per entry in imagelist plus a final add cell.
     * Thumbnails are decoded at 50x50 on each getView call and tracked through weak references in
     * bitmapSet, so replaceNewData can recycle any that are still alive.
     */
    final class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public GridAdapter(Context mContext){ 
            inflater = LayoutInflater.from(mContext); 
        }  
        Set<WeakReference<Bitmap>> bitmapSet = new HashSet<WeakReference<Bitmap>>();
        
        /**
         * Ignores its argument, because the adapter always reads the activity's imagelist. It
         * recycles the tracked thumbnails before asking the grid to redraw, so the redraw decodes
         * them fresh.
         */
        public void replaceNewData(ArrayList<BBSFileData> imageList){
            recyleBitmaps(bitmapSet);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // The extra item is the add cell, so an empty list still shows one cell and nine
            // pictures show ten.
            return imagelist.size()+1;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.bbssendpostgriditem,null);
                holder = new ViewHolder();
                holder.pic = (ImageView)view.findViewById(R.id.item);
                holder.x = (ImageView)view.findViewById(R.id.x);
                // Cells are square at itemWidth, so the row height used by loadPicData matches
                // them.
                GridView.LayoutParams params = new GridView.LayoutParams(itemWidth,itemWidth);
                view.setLayoutParams(params);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }  
            // Every position except the last is a picture. Its index, as a string, goes on both
            // the image and its delete badge so the listeners can find it.
            if (position!=getCount()-1){
                Bitmap newBitmap = ImageUtil.zoomBitmap(
                        imagelist.get(position).getFilePath(), 50, 50);
                bitmapSet.add(new WeakReference<Bitmap>(newBitmap));
                holder.x.setTag(String.valueOf(position));
                holder.x.setVisibility(View.VISIBLE);
                holder.x.setOnClickListener(onXClickListener);
                holder.pic.setImageBitmap(newBitmap);
                holder.pic.setTag(String.valueOf(position));
                holder.pic.setOnLongClickListener(imageLongclickListener);
                holder.pic.setOnClickListener(imageClickListener);
            } else {
                holder.pic.setImageResource(R.drawable.bbs_sendpost_addpic);
                // A null tag marks the add cell. A long-click listener left over from a recycled
                // picture cell checks for it and turns the long press into a click.
                holder.pic.setTag(null);
               
                // Applies the same nine-picture limit as OnClicaddPic before opening the source
                // menu.
                holder.pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imagelist != null && imagelist.size()>=9  ) {
                            Toast.makeText(getApplicationContext(),
                                    "超过最大张数",Toast.LENGTH_SHORT).show();
                        } else {
                            showShareMenu();
                        }
                    }
                });
                holder.x.setVisibility(View.GONE);
            }
            return view;
        }

        final class ViewHolder{
            ImageView pic;
            ImageView x;
        }
    }
    
    /**
     * Delete badge handler: after confirmation it removes the picture whose index is in the tag.
     * Integer.parseInt yields an int, so ArrayList.remove(int) removes by position, not by value.
     */
    View.OnClickListener onXClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String tag = (String)view.getTag(); 
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    BBSSendPostContentActivity.this)
                    .setTitle("删除图片")
                    .setMessage("您确定删除该图片吗？")
                    .setPositiveButton("删除",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    imagelist.remove(Integer.parseInt(tag));
                                    loadPicData();
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            });
            builder.show();
        }
    };
    
    /**
     * Resizes the grid to the rows needed for the pictures plus the add cell, then redraws it.
     * With itemWidth 216, 5 pictures give (5/4+1)=2 rows, or 432 pixels. 3 pictures give one row,
     * and 4 give two because the add cell wraps.
     */
    private void loadPicData() {
        int height = (imagelist.size()/4+1)*(itemWidth);
        addpicGridView.getLayoutParams().height = height;
        gridAdapter.notifyDataSetChanged();
    }
    
    /**
     * Offers camera or gallery. For the camera, a new file path is built first and handed to the
     * capture intent. For the gallery, only the directory is kept here, and onActivityResult names
     * the copy.
     */
    public void showShareMenu() {
        String[] choices = new String[] {"相机","本地"};
        DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        filePath = filePath.substring(0, filePath.lastIndexOf("/")+1);
                        filePath = filePath+ System.currentTimeMillis() +"TempImageIcon" + PrettyDateFormat.getDate2All(new Date()) + ".jpg";
                        getPicFromCamera(filePath);
                        dialog.cancel();
                        break;
                    case 1:
                        filePath = filePath.substring(0, filePath.lastIndexOf("/")+1);
                        Intent intent = new Intent();
                        /* 开启Pictures画面Type设定为image */
                        intent.setType("image/*");
                        /* 使用Intent.ACTION_GET_CONTENT这个Action */
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        /* 取得相片后返回本画面 */
                        startActivityForResult(intent, LOCAL_IMAGE);
                        dialog.cancel();
                        break;
                    default:
                        break;
                }
                return;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("图片来源")
                .setItems(choices, onselect);
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Puts back the saved values, skipping empty strings so they don't overwrite the fields or the
     * initial directory. It is called from onCreate and again from onRestoreInstanceState with the
     * same bundle, which applies the same values twice.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        String filePath = savedInstanceState.getString("filePath");
        if (!TextUtils.isEmpty(filePath)) {
            this.filePath = filePath;
        }
        
        String title = savedInstanceState.getString("reTitle");
        if(! TextUtils.isEmpty(title)){
            editTextPostsTitle.setText(title);
        }
        String content = savedInstanceState.getString("reContent");
        if(! TextUtils.isEmpty(content)){
            editTextContent.setText(content);
        }
        // The unchecked cast relies on onSaveInstanceState having stored an ArrayList under this
        // key. If the key is missing, the current empty list is kept.
        ArrayList<BBSFileData>  tempList = (ArrayList<BBSFileData>) savedInstanceState.getSerializable("data");
        if(tempList!=null)
           imagelist=tempList;
    }
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreInstanceState(savedInstanceState);
    }
    
    /**
     * Saves the typed text, the pending filePath and the list. A picture that returns from the
     * camera or the filter after the activity was recreated therefore still lands at the right
     * path.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String title = editTextPostsTitle.getText().toString();
        String content = editTextContent.getText().toString();
        outState.putString("reTitle", title);
        outState.putString("reContent", content);
        outState.putString("filePath", filePath);
        outState.putSerializable("data", imagelist);
    }
    
    /**
     * Asks the camera app to write the full picture to filePath as a file Uri. The result arrives
     * under PHOTOHRAPH, with no data to read.
     */
    public void getPicFromCamera(String filePath){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(filePath)));
        startActivityForResult(intent,PHOTOHRAPH);
    }
    /**
     * Voice input goes to the title when it has focus, otherwise to the content field. The title
     * view is declared as TextView, and the cast assumes the layout supplies an EditText.
     */
    public void onClickVoice(View view){
        EditText editText = null;
        if(editTextPostsTitle.hasFocus()){
            editText = (EditText)editTextPostsTitle;
        }else {
            editText = editTextContent;
        }
        VoiceUtil.showDialog(this, editText);
    }
    
    /**
     * Runs on the background thread. It builds the request for BBSService from the user's id and
     * name, the forum id, the subject, the message and a list of picture paths.
     */
    private boolean sendNewSubject(String content, String title){
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("uid", UserManager.sharedUserManager(getApplicationContext()).getUid());
        param.put("username", UserManager.sharedUserManager(getApplicationContext()).getUserName());
        param.put("fid", fid);
        param.put("subject", title);
        param.put("message", content);

        List<String> files = new LinkedList<String>();
        // Each picture is scaled by ImageUtil.zoomCompressBitmap with 400, 600 and 100, written
        // back over its own file, and its path is queued. An exception or OutOfMemoryError from
        // the scaling skips only that picture, so the post is still sent without it.
        for (int i = 0; i < imagelist.size(); i++) {
            try {
                Bitmap bitmap = ImageUtil.zoomCompressBitmap(imagelist.get(i)
                        .getFilePath(),400,600,100);
                saveMyBitmap(imagelist.get(i).getFilePath(), bitmap);
                files.add(imagelist.get(i).getFilePath());
            } catch (OutOfMemoryError e) {
            } catch (Exception ex) {
            }
        }
        param.put("files", files);
        
        // Returns the service result unchanged, and onClick stores it in finshState.
        return BBSService.getInstance().sendNewSubjectWithPic(param);
    }
    
    /**
     * Replaces the file at bitmapPath: written beside it, then renamed over it, so the thumbnail
     * grid, which reads the same file, never sees half of it. Every failure is caught here, so
     * callers can't tell whether the file was rewritten.
     */
    public void saveMyBitmap(String bitmapPath,Bitmap mbitmap) {
       try{
           File f = new File(bitmapPath + ".part");
           // createNewFile does nothing if a .part file already exists, and the FileOutputStream
           // then truncates it.
           f.createNewFile();
           FileOutputStream fOut = null;
           try {
               fOut = new FileOutputStream(f);
           } catch (FileNotFoundException e) {
               e.printStackTrace();
           }
           // PNG is lossless, so the quality argument 100 has no effect.
           mbitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
           try {
               fOut.flush();
           } catch (IOException e) {
               e.printStackTrace();
           }
           try {
               fOut.close();
           } catch (IOException e) {
               e.printStackTrace();
           }
           f.renameTo(new File(bitmapPath));
       }catch(Exception e){
           
       }
    }
    
    /**
     * Builds a new face picker dialog on every call. A tapped face is inserted at the content
     * cursor as its text symbol carrying an ImageSpan. The field shows the picture, while getText
     * still holds the symbol that is sent and that the length check strips.
     */
    private void showFacePopupWindow() {
        mFacePopupWindow = new Dialog(this, R.style.theme_dialog_alert);
        mFacePopupWindow.setContentView(R.layout.bbsfacepopupwindow);
        face_gridview = (GridView)mFacePopupWindow.findViewById(R.id.face_gridview);
        faceAdapter = new FaceAdapter(FaceDto.getFaceData(), this);
        face_gridview.setAdapter(faceAdapter);
        face_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FaceAdapter.ViewHolder holder = (FaceAdapter.ViewHolder)view.getTag();
                FaceDto dto = holder.getDto();
                ImageSpan imageSpan = new ImageSpan(holder.getBitmap(),ImageSpan.ALIGN_BOTTOM);
                SpannableString text = new SpannableString(dto.getFaceSymbol()); 
                text.setSpan(imageSpan, 0, dto.getFaceSymbol().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
                int selectionStart = editTextContent.getSelectionStart();
                editTextContent.getText().insert(selectionStart, text);
                mFacePopupWindow.dismiss();
            }
        });
        mFacePopupWindow.show();
        mFacePopupWindow.setCanceledOnTouchOutside(true);
        mFacePopupWindow.setCancelable(true);
    }
    
    /**
     * Offers the draft stored by savePost. Accepting rebuilds the face images in the stored
     * content and fills both fields, while declining erases the draft. Closing the dialog with
     * back does neither, so the draft stays.
     */
    private void restorePost() {
        final String subject = XmlUtil.getString(this, "postsubjct");
        final String content = XmlUtil.getString(this, "postcontent");
        if(!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(content)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("发帖").setMessage("您上次编辑的帖子还没有发出，是否继续？");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SpannableString text = new SpannableString(content);
                    ArrayList<FaceDto> faceData = FaceDto.getFaceData();
                    String  temp = content;
                    for (FaceDto faceDto : faceData) {
                        // temp mirrors text character for character. Each found symbol gets a span
                        // at its index, then its first regex match in temp is overwritten with
                        // underscores of the same length. indexOf moves on while positions still
                        // line up with text: a 12-character symbol at 1 and again at 14 spans 1 to
                        // 13, then 14 to 26.
                        while (temp.contains(faceDto.getFaceSymbol())) {
                            try {
                                String faceName = faceDto.getFaceName();
                                String faceSymbol = faceDto.getFaceSymbol();
                                String faceRegex = faceDto.getFaceRegex();
                                ImageSpan imageSpan = new ImageSpan(getBigBitmapForStr(faceName),ImageSpan.ALIGN_BOTTOM);
                                int symbolStart = temp.indexOf(faceSymbol);
                                text.setSpan(imageSpan, temp.indexOf(faceSymbol), faceSymbol.length()+symbolStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // mask the handled symbol so the next occurrence is found
                                String mask="";
                                for (int i = 0; i < faceSymbol.length(); i++) {
                                    mask=mask+"_";
                                }
                                temp=temp.replaceFirst(faceRegex, mask);
                            }catch(Exception e){
                                // If the asset or the replacement throws, the loop for that face
                                // stops and its remaining copies stay as plain text.
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    editTextContent.setText(text);
                    editTextPostsTitle.setText(subject);
                }
            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearSavedPost();
                }
            });
            builder.show();
        }
    }
    
    /**
     * Writing empty strings is how the draft is cleared, and restorePost treats two empty values
     * as no draft.
     */
    private void clearSavedPost(){
        XmlUtil.saveString(this, "postcontent", "");
        XmlUtil.saveString(this, "postsubjct", "");
    }
    /**
     * Every close goes through here. After a successful send the draft is cleared, otherwise the
     * current text is saved so it can be offered next time.
     */
    public void finish() {
        if(!finshState){
            savePost();
        } else {
            clearSavedPost();
        }
        super.finish();
    }
    
    private void savePost(){
        if(!finshState){
            String subject = editTextPostsTitle.getText().toString();
            String content = editTextContent.getText().toString();
            // When both fields are empty nothing is written, so any earlier stored draft stays as
            // it was.
            if(! TextUtils.isEmpty(subject) || !TextUtils.isEmpty(content)){
                XmlUtil.saveString(this, "postcontent", content);
                XmlUtil.saveString(this, "postsubjct", subject);
            }
        }
    }
    
    /**
     * Adapter for the face picker. Each getView reads face/<name>.png from assets and scales it to
     * the face size. It stores the face and bitmap in a fresh holder set as the view's tag, which
     * the item click listener reads back.
     */
    class FaceAdapter extends BaseAdapter {
        ArrayList<FaceDto>  list ;
        Context context;

        public FaceAdapter(ArrayList<FaceDto> list, Context context) {
            super();
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return list.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaceDto dto = list.get(position);
            ViewHolder holder = new ViewHolder();   
            ImageView image;
            if(convertView==null){
                 image = (ImageView) LayoutInflater.from(context).inflate(R.layout.face_imgview, null);
            } else{
                image = (ImageView)convertView;
            }
            holder.setDto(dto);
            try {
                InputStream stream = getResources().getAssets().open("face/"+dto.getFaceName()+".png");
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                Bitmap bigBitmap = bitmapToBig(bitmap);
                holder.setBitmap(bigBitmap);
                image.setImageBitmap(bigBitmap);
            } catch (IOException e) {
                // When an asset is missing, the error is logged and the holder's bitmap stays
                // null, while the view keeps whatever image a recycled view had.
                e.printStackTrace();
            }
            image.setTag(holder);
            return image;
        }
        
        public class ViewHolder {
            private  FaceDto dto; 
            private Bitmap bitmap;
            public FaceDto getDto() {
                return dto;
            }
            public void setDto(FaceDto dto) {
                this.dto = dto;
            }
            public Bitmap getBitmap() {
                return bitmap;
            }
            public void setBitmap(Bitmap bitmap) {
                this.bitmap = bitmap;
            }
        }
    }
    
    public void onClickAddFace(View v) {
        showFacePopupWindow();
    }
    
    /**
     * Loads a face asset by name and scales it the same way the picker does. If scaling throws a
     * RuntimeException, the unscaled bitmap is returned. An IOException from opening the asset
     * goes to the caller.
     */
    private Bitmap getBigBitmapForStr(String str) throws IOException {
        InputStream stream = getResources().getAssets().open("face/"+str+".png");
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        try{
            bitmap = bitmapToBig(bitmap);
        } catch(RuntimeException e){
            
        }
        return bitmap;
    }
    
    /**
     * Scales a bitmap to a square of editTextLineHeight pixels, so a 40x40 face with 30px text
     * becomes 60x60. The source is recycled only when the size changed, because createBitmap can
     * return the source itself when nothing changes, and recycling it would then break the
     * returned bitmap.
     */
    private Bitmap bitmapToBig(Bitmap bmp) {
        int bmpWidth=bmp.getWidth();
        int bmpHeight=bmp.getHeight();
        float faceImgScaleWidth = (editTextLineHeight)/bmpWidth;
        float faceImgScaleHeight = (editTextLineHeight)/bmpHeight;
        // 大小变化
        Matrix matrix = new Matrix();
        matrix.postScale(faceImgScaleWidth, faceImgScaleHeight);
        Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,	bmpHeight,
                matrix, true);
        if(scaled.getHeight()!=bmpHeight || scaled.getWidth()!=bmpWidth){
            bmp.recycle();
        }
        return scaled;
    }
    
    /**
     * Recycles every thumbnail that has not yet been reclaimed, then empties the set so those
     * references are not visited again.
     */
    private void recyleBitmaps(Set<WeakReference<Bitmap>> bitmaps){
        for (Iterator<WeakReference<Bitmap>> iter = bitmaps.iterator(); iter.hasNext();) {
            WeakReference<Bitmap> next = iter.next();
            Bitmap bitmap = next.get();
            if(bitmap!=null){
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }
    
    /**
     * Opens the full-size viewer over all attached pictures, starting at the tapped cell's index.
     * locFiles marks the paths as local files.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String id = (String)view.getTag();
            
            int size = imagelist.size();
            String imgStr[] = new String[size];
            for (int i = 0; i < size; i++) {
                imgStr[i] = imagelist.get(i).getFilePath();
            }
            
            Intent intent = new Intent(BBSSendPostContentActivity.this,ImageViewShow.class);
            Bundle bundle = new Bundle();
            bundle.putInt("id", Integer.valueOf(id));
            bundle.putStringArray("imgSrc", imgStr);
            bundle.putBoolean("locFiles", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
    
    /**
     * Shows the same delete confirmation as the badge. A null tag belongs to the add cell, whose
     * long press is turned into a click so it opens the picker instead.
     */
    View.OnLongClickListener imageLongclickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final String tag = (String)view.getTag();
            if(tag==null){
                view.performClick();
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(BBSSendPostContentActivity.this)
                    .setTitle("删除图片")
                    .setMessage("您确定删除该图片吗？")
                    .setPositiveButton("删除",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    imagelist.remove(Integer.parseInt(tag));
                                    loadPicData();
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            });
            builder.show();
            return true;
        }
    };
}
