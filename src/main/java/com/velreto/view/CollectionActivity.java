/*
 * Lists the kept articles from DBService in a ListView that has an empty view, and opens the
 * matching reader for a tapped row. The list is read once in onCreate, so entries added or removed
 * elsewhere appear only when the screen is created again.
 */
package com.velreto.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velreto.dto.Collection;
import com.velreto.view.base.NightModeActivity;
import com.velreto.view.shop.CarsActivitysContentActivity;

/**
 * The user's collection ("我的收藏"): the articles kept in DBService, the last kept first. A row
 * opens its article in the reader it was kept from.
 */
public class CollectionActivity extends NightModeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection);
        ((TextView) findViewById(R.id.tvItemTitle)).setText(R.string.collection_title);
        // The empty view is shown instead of the list whenever the adapter has no rows.
        ListView list = (ListView) findViewById(R.id.listView_collection);
        list.setEmptyView(findViewById(R.id.noItem));
        list.setAdapter(new ArrayAdapter<Collection>(this, R.layout.collection_item,
                R.id.collection_title, mDBService.selectCollectionList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base ArrayAdapter view is reused for inflation and recycling, and both text
                // fields are then set from the item, overwriting the toString text it put in the
                // title.
                View row = super.getView(position, convertView, parent);
                Collection item = getItem(position);
                ((TextView) row.findViewById(R.id.collection_title)).setText(item.getTitle());
                ((TextView) row.findViewById(R.id.collection_source))
                        .setText(item.getType() + "  " + item.getDate());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Collection item = (Collection) parent.getItemAtPosition(position);
                // Rows kept by ContentGalleryActivity carry its INTENT_TYPE; any other intenttype,
                // null included, opens CarsActivitysContentActivity.
                Class<?> reader = ContentGalleryActivity.INTENT_TYPE.equals(item.getIntenttype())
                        ? ContentGalleryActivity.class : CarsActivitysContentActivity.class;
                // The reader gets only the channel and the article id and no list, so
                // ContentGalleryActivity shows that one article alone.
                startActivity(new Intent(CollectionActivity.this, reader)
                        .putExtra("sectionid", item.getChanneltype())
                        .putExtra("id", item.getTypeid()));
            }
        });
    }
}
