/*
 * Feeds the main navigation list with a fixed set of eight entries, each an action id, a title
 * string resource and an icon drawable. The entries live in a static list built once, and getCount
 * and getItem read from it instead of the ArrayAdapter's own storage. Rows are inflated once and
 * reused through a ViewHolder stored in each row view's tag.
 */
package com.velrinix.birend.videodownloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.velrinix.birend.videodownloader.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuAdapter extends ArrayAdapter<MainMenuAdapter.MenuItem> {

    /**
     * Shared by every adapter instance and filled once at class load, in the order the rows
     * appear.
     */
    private static final List<MenuItem> mItems = new ArrayList<>();

    static {
        mItems.add(new MenuItem(R.id.action_uploaded, R.string.action_uploaded, R.drawable.ic_uploaded));
        mItems.add(new MenuItem(R.id.action_tagged, R.string.action_tagged, R.drawable.ic_tagged));
        mItems.add(new MenuItem(R.id.action_page, R.string.action_page, R.drawable.ic_page));
        mItems.add(new MenuItem(R.id.action_friends, R.string.action_friends, R.drawable.ic_friends));
        mItems.add(new MenuItem(R.id.action_explorer, R.string.action_explorer, R.drawable.ic_explorer));
        mItems.add(new MenuItem(R.id.action_funny, R.string.action_funny, R.drawable.ic_funny));
        mItems.add(new MenuItem(R.id.action_downloaded, R.string.action_downloaded, R.drawable.ic_downloaded));
        mItems.add(new MenuItem(R.id.action_logoff, R.string.action_logoff, R.drawable.ic_logoff));
    }

    private LayoutInflater mInflater;

    public MainMenuAdapter(Context context) {
        // Passes 0 as the resource because getView inflates rows itself; the base adapter's own
        // list stays empty, which is why getCount and getItem are overridden.
        super(context, 0);

        mInflater = LayoutInflater.from(getContext());
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a fresh holder, which stores itself in the tag; a recycled row reuses
        // that holder, so both paths end with a holder bound to this position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu_item, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.build(position);
        return convertView;
    }

    /**
     * All three fields are resource ids: the action id used to identify the tapped entry, a string
     * resource for the title and a drawable for the icon.
     */
    public static class MenuItem {
        private int id;
        private int title;
        private int image;
        public MenuItem(int id, int title, int image) {
            this.id = id;
            this.title = title;
            this.image = image;
        }
        public int getTitle() {
            return title;
        }
        public int getImage() {
            return image;
        }
        public int getId() {
            return id;
        }
    }

    /**
     * Declared non-static so build can call the adapter's getItem.
     */
    private class ViewHolder {

        private RobotoTextView text;
        private ImageView image;
        public ViewHolder(View rootView) {
            text = (RobotoTextView) rootView.findViewById(R.id.text);
            image = (ImageView) rootView.findViewById(R.id.image);
            // Stored on the view so getView can recover the holder when the row is recycled.
            rootView.setTag(this);
        }

        public void build(int position) {
            MenuItem item = getItem(position);
            text.setText(item.getTitle());
            image.setImageResource(item.getImage());
        }
    }
}
