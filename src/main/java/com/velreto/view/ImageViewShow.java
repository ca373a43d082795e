/*
 * Shows a swipeable pager of pictures from the intent, one ImageView per page, and keeps a "title
 * n/total" caption in step with the page on screen. The adapter builds each page on demand. It
 * either decodes a local file or hands the address to imageDownloadLocation. A page-change
 * listener and one direct call keep the caption current.
 */
package com.velreto.view;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreto.view.base.NightModeActivity;

/**
 * The picture viewer: pages through the pictures "imgSrc" (addresses, or file paths when
 * "locFiles" is set), starting at index "id", under the title "title".
 */
public class ImageViewShow extends NightModeActivity {
    private String[] images;
    private String title;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_show);
        images = getIntent().getStringArrayExtra("imgSrc");
        // A missing extra becomes an empty array, so getCount and showTitle can read images.length
        // without a null check.
        if (images == null) {
            images = new String[0];
        }
        title = getIntent().getStringExtra("title");
        titleView = (TextView) findViewById(R.id.tvItemTitle);
        final boolean localFiles = getIntent().getBooleanExtra("locFiles", false);
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a new view, and that view is the key returned to the pager:
                // isViewFromObject compares it by identity and destroyItem removes it.
                ImageView view = new ImageView(ImageViewShow.this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (localFiles) {
                    view.setImageBitmap(BitmapFactory.decodeFile(images[position]));
                } else {
                    imageDownloadLocation.download(images[position], view);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        int start = getIntent().getIntExtra("id", 0);
        pager.setCurrentItem(start);
        // Setting the page that is already current (start 0) fires no onPageSelected, so the
        // caption is set here directly.
        showTitle(start);
    }

    private void showTitle(int position) {
        // Positions are zero-based, so title "Trip" at position 2 of 5 pictures reads "Trip 3/5";
        // with no title it reads "3/5".
        titleView.setText((title == null ? "" : title + " ") + (position + 1) + "/"
                + images.length);
    }
}
