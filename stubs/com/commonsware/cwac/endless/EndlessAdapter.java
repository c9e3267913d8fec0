/*
 * Stand-in for the cwac-endless library's EndlessAdapter, which no package registry serves: a
 * small working replacement with only the members this app's fragments call, written from those
 * calls.
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and adds one pending row at its end while appending is on. Showing that
 * row asks for more data with cacheInBackground().
 */
public abstract class EndlessAdapter extends BaseAdapter {
    private final ListAdapter mWrapped;
    private boolean mKeepOnAppending = true;
    private boolean mRunInBackground = true;
    private boolean mIsLoading = false;

    public EndlessAdapter(ListAdapter wrapped) {
        mWrapped = wrapped;
        mWrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Asks for more data; the result says whether to keep appending.
     */
    protected abstract boolean cacheInBackground() throws Exception;

    protected abstract void appendCachedData();

    protected abstract View getPendingView(ViewGroup parent);

    public void setRunInBackground(boolean runInBackground) {
        mRunInBackground = runInBackground;
    }

    public void stopAppending() {
        mKeepOnAppending = false;
        notifyDataSetChanged();
    }

    /**
     * Ends the pending load. A pending row that is still shown then asks for the next page.
     */
    public void onDataReady() {
        appendCachedData();
        mIsLoading = false;
        notifyDataSetChanged();
    }

    private boolean isPending(int position) {
        return mKeepOnAppending && position == mWrapped.getCount();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : mWrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? mWrapped.getViewTypeCount() : mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (!mIsLoading) {
            mIsLoading = true;
            if (mRunInBackground) {
                new AppendTask().execute();
            } else {
                keepOnAppending(cache());
            }
        }
        return convertView != null ? convertView : getPendingView(parent);
    }

    private boolean cache() {
        try {
            return cacheInBackground();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void keepOnAppending(boolean more) {
        if (!more) {
            stopAppending();
        }
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return cache();
        }

        @Override
        protected void onPostExecute(Boolean more) {
            keepOnAppending(more);
            onDataReady();
        }
    }
}
