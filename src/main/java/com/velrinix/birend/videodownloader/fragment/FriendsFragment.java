/*
 * Lists the friends returned by the activity's FbHelper and opens a friend's videos when one is
 * tapped. onCreateView finds the views, builds the adapter and requests the friends. The helper
 * answers through mDataListener, which replaces mFriends, sets the refresh flag, updates the empty
 * message and redraws the list. The adapter reads mFriends directly and may add one trailing
 * refresh row, and tapping that row asks the helper again with refresh set to true. Each friend
 * row shows the name and a cover image whose URL the helper builds at the thumbnail size taken
 * from resources.
 */
package com.velrinix.birend.videodownloader.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.devspark.robototextview.widget.RobotoTextView;
import com.velrinix.birend.videodownloader.OnFragmentInteractionListener;
import com.velrinix.birend.videodownloader.R;
import com.velrinix.birend.videodownloader.helper.FbHelper;
import com.velrinix.birend.videodownloader.model.FbFriend;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends Fragment {

    private ListView mListFriends;
    private ProgressBar mProgress;
    private FriendsAdapter mAdapter;
    private OnFragmentInteractionListener mListener;
    private RobotoTextView mNothingView;

    /**
     * Shared with the adapter, which reads it on every count and bind; only mDataListener changes
     * it.
     */
    private List<FbFriend> mFriends = new ArrayList<>();

    public FriendsFragment() {}

    /**
     * Bound to the looper of the thread that creates the fragment, and used here only to delay the
     * scroll to the top.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_items, container, false);
        handleViews(rootView);
        createAdapter();
        loadFriends(false);

        return rootView;
    }

    private void createAdapter() {
        mAdapter = new FriendsAdapter();
        mListFriends.setAdapter(mAdapter);

        mListFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position at or past the friend count is the refresh row (with 3 friends,
                // position 3), and tapping it forces a reload instead of opening a friend.
                if (mAdapter.isRefresh(position)) {
                    loadFriends(true);
                } else {
                    FbFriend friend = (FbFriend) mAdapter.getItem(position);
                    if (mListener != null) {
                        mListener.toFriendVideos(friend);
                    }
                }
            }
        });
    }

    private void handleViews(View rootView) {
        mListFriends = (ListView) rootView.findViewById(R.id.items);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        mNothingView = (RobotoTextView) rootView.findViewById(R.id.text_nothing);
        ((RobotoTextView) rootView.findViewById(R.id.fragment_title)).setText(R.string.title_friends);
    }

    /**
     * Does nothing while detached. Otherwise it shows the spinner, which stays until a result or
     * an error from the helper hides it.
     */
    private void loadFriends(boolean refresh) {
        if (mListener != null) {
            mProgress.setVisibility(View.VISIBLE);
            mListener.getFbHelper().getFriends(
                    getChildFragmentManager(), refresh, mDataListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            mListener.updateToolbar(R.string.app_name, R.color.toolbar_semi_transparent);
            mListener.showBottomBanner();
        }
    }

    /**
     * onFriends ignores results once the fragment is no longer added, so the views of a removed
     * fragment are not touched.
     */
    private FbHelper.OnGetFriends mDataListener = new FbHelper.OnGetFriends() {
        @Override
        public void onFriends(List<FbFriend> friends, boolean canRefresh) {
            if (isAdded()) {
                mProgress.setVisibility(View.GONE);
                mFriends.clear();
                if (friends != null) {
                    mFriends.addAll(friends);
                    // Scrolls back to the first row after a 100 ms delay, which is after the
                    // notifyDataSetChanged below has already run on this thread.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListFriends.setSelection(0);
                        }
                    }, 100);
                }
                // The refresh row stays only while the helper allows refreshing, and the message
                // shows whenever no friends came back.
                mAdapter.canRefresh(canRefresh);
                if (mFriends.isEmpty()) {
                    mNothingView.setText(R.string.no_friends_found);
                    mNothingView.setVisibility(View.VISIBLE);
                } else {
                    mNothingView.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(String error) {
            // The empty message shows only when getCount is zero. While refreshing is enabled,
            // getCount is never zero because of the refresh row.
            mProgress.setVisibility(View.GONE);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
            if (mAdapter.getCount() == 0) {
                mNothingView.setVisibility(View.VISIBLE);
            }
        }
    };

    class FriendsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * The constructor replaces these defaults with the thumbnail dimensions in pixels, which
         * are passed to the helper when it builds cover URLs.
         */
        private int mImageSizeW = 100;
        private int mImageSizeH = 80;
        /**
         * Starts true, so a single refresh row is visible before the first result arrives.
         */
        private boolean mCanRefresh = true;

        public FriendsAdapter() {
            if(getActivity() != null) {
                mInflater = getActivity().getLayoutInflater();
            }

            mImageSizeW = getResources().getDimensionPixelSize(R.dimen.thumb_width);
            mImageSizeH = getResources().getDimensionPixelSize(R.dimen.thumb_height);
        }

        @Override
        public int getCount() {
            // For example, 5 friends with refreshing enabled give 6 rows, and the last one is the
            // refresh row.
            return mFriends.size() + (mCanRefresh ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // the trailing refresh row has no friend behind it
            return position >= mFriends.size() ? null : mFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_layout, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.build(position);

            return convertView;
        }

        /**
         * Positions past the friends exist only while mCanRefresh is true, and then exactly one
         * such position is counted.
         */
        public boolean isRefresh(int position) {
            return position >= mFriends.size();
        }
        /**
         * Redraws immediately, and mDataListener redraws again after it updates the empty message.
         */
        public void canRefresh(boolean canRefresh) {
            mCanRefresh = canRefresh;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            private RoundedImageView image;
            private ImageView play;
            private ProgressBar progress;
            private RobotoTextView title;
            private RobotoTextView subtitle;
            private RobotoTextView date;
            private ImageLoader loader;

            private LinearLayout layoutMain;
            private FrameLayout layoutRefresh;

            /**
             * The play icon, subtitle and date are hidden once per inflated row because friend
             * rows never use them. The holder is stored in the tag so it can be reused.
             */
            public ViewHolder(View rootView) {
                image = (RoundedImageView)rootView.findViewById(R.id.thumb);
                play = (ImageView) rootView.findViewById(R.id.image_play);
                play.setVisibility(View.GONE);

                progress = (ProgressBar) rootView.findViewById(R.id.progress);
                title = (RobotoTextView) rootView.findViewById(R.id.text_title);

                subtitle = (RobotoTextView) rootView.findViewById(R.id.text_subtitle);
                subtitle.setVisibility(View.GONE);

                date = (RobotoTextView) rootView.findViewById(R.id.text_date);
                date.setVisibility(View.GONE);

                loader = ImageLoader.getInstance();

                layoutMain = (LinearLayout) rootView.findViewById(R.id.main_layout);
                layoutRefresh = (FrameLayout) rootView.findViewById(R.id.refresh_layout);
                rootView.setTag(this);
            }

            public void build(int position) {
                // Each row holds both a main layout and a refresh layout, and only one of them is
                // shown.
                if (isRefresh(position)) {
                    layoutRefresh.setVisibility(View.VISIBLE);
                    layoutMain.setVisibility(View.GONE);
                } else {
                    layoutRefresh.setVisibility(View.GONE);
                    layoutMain.setVisibility(View.VISIBLE);

                    FbFriend item = (FbFriend) getItem(position);
                    // A missing name shows as an empty title.
                    title.setText(item.name != null ? item.name : "");

                    // With no id, no cover URL is built and the image is hidden. Otherwise
                    // displayImage is called on every bind, with no check for a URL already
                    // loaded.
                    if (item.id != null) {
                        String url = mListener.getFbHelper().getFriendCoverLink(item,
                                mImageSizeW, mImageSizeH);
                        loader.displayImage(url, image, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                image.setVisibility(View.GONE);
                                progress.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                progress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                progress.setVisibility(View.GONE);
                                image.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                progress.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        image.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

}
