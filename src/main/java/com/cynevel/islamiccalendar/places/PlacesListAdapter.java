/*
 * Binds a list of PlacesListItem rows to a list view, one row per item in list order, with the
 * position doubling as the id. getView reuses the row view it is handed when there is one and sets
 * all three texts each time, so no text from an earlier row stays behind.
 */
package com.cynevel.islamiccalendar.places;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynevel.islamiccalendar.R;

import java.util.ArrayList;

/**
 * Shows each place's name, address and its links, which open when tapped.
 */
public class PlacesListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The adapter keeps the caller's list itself, not a copy.
     */
    private ArrayList<PlacesListItem> placesListItems;

    public PlacesListAdapter(Context context, ArrayList<PlacesListItem> placesListItems) {
        this.context = context;
        this.placesListItems = placesListItems;
    }

    @Override
    public int getCount() {
        return placesListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return placesListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.places_list_item, parent, false);
        }
        PlacesListItem item = placesListItems.get(position);
        ((TextView) convertView.findViewById(R.id.place_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.place_address)).setText(item.getAddress());
        TextView direction = (TextView) convertView.findViewById(R.id.place_direction);
        // The direction string is parsed as HTML so its anchors become links; the movement method
        // is what makes a tap on a link open it.
        direction.setText(Html.fromHtml(item.getDirection()));
        direction.setMovementMethod(LinkMovementMethod.getInstance());
        return convertView;
    }
}
