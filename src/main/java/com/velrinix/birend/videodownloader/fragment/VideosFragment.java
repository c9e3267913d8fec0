/*
 * Shows a scrolling list of videos from one of four sources and offers a download when a row with
 * a playable source is tapped. The factory methods store the source kind, an optional parent id
 * and a title resource in the arguments, and onCreate reads them back. onCreateView wraps an
 * ArrayAdapter over mItems in an EndlessAdapter. Its pending row makes loadVideos ask the
 * activity's helper for the next page. The helper answers through onVideos or onError, which
 * append rows, keep the cursor and stop further loading after the last page.
 */
package com.velrinix.birend.videodownloader.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.devspark.robototextview.widget.RobotoTextView;
import com.velrinix.birend.videodownloader.OnFragmentInteractionListener;
import com.velrinix.birend.videodownloader.R;
import com.velrinix.birend.videodownloader.helper.FbHelper;
import com.velrinix.birend.videodownloader.helper.Utils;
import com.velrinix.birend.videodownloader.model.FbVideo;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents list of {@link com.velrinix.birend.videodownloader.model.FbVideo}.
 */
public class VideosFragment extends Fragment implements FbHelper.OnGetVideos {

    @SuppressWarnings("unused")
    private static final String TAG = "VideosFragment";

    private static final String ARG_PARENT_ID = "parent_id";
    /**
     * The source kind is stored as the enum constant's name and read back through
     * VideoType.toType.
     */
    private static final String ARG_TYPE = "parent_type";
    private static final String ARG_TITLE = "title";

    @SuppressWarnings("unused")
    private static final String ARG_NEXT = "next";
    @SuppressWarnings("unused")
    private static final String ARG_LIST = "list";
    @SuppressWarnings("unused")
    private static final String ARG_DATA = "data";

    /**
     * This list is shared with the wrapped VideosAdapter, so videos appended in onVideos appear
     * without copying.
     */
    private List<FbVideo> mItems = new ArrayList<FbVideo>();
    private EndlessVideosAdapter mEndlessAdapter = null;
    /**
     * The id of the object whose videos are listed. The factory methods for the ID and FRIENDS
     * kinds fill it, and the SELF and TAGGED ones leave it null.
     */
    private String mParentId;
    /**
     * Paging cursor sent with every request; null asks for the first page and, after a response,
     * means there are no more pages.
     */
    private String mNext = null;
    /**
     * Zero stands for no title, since Bundle.getInt gives 0 when the key is missing.
     */
    private int mTitle;

    private ListView mVideos;
    private RobotoTextView mNothingView;
    private RobotoTextView mTitleView;

    private OnFragmentInteractionListener mListener;

    private VideoType mType = VideoType.SELF;

    private enum VideoType {
        SELF, TAGGED, ID, FRIENDS;
        /**
         * A null or unknown name makes valueOf throw, which falls back to SELF, so "TAGGED" gives
         * TAGGED but null gives SELF.
         */
        public static VideoType toType(String type) {
            try {
                return valueOf(type);
            }
            catch (Exception ex) {
                return SELF;
            }
        }
    }

    /**
     * Use this factory method to create a new instance of videos list.
     *
     * @param title string resource of the title
     * @return A new instance of fragment VideosFragment.
     */
    public static VideosFragment newInstanceSelf(int title) {
        return newInstance(title, null, VideoType.SELF);
    }

    public static VideosFragment newInstanceTagged(int title) {
        return newInstance(title, null, VideoType.TAGGED);
    }

    /**
     * The target id is stored under the parent-id key and sent with every request for the FRIENDS
     * kind.
     */
    public static VideosFragment newInstanceFriends(int title, String targetId) {
        return newInstance(title, targetId, VideoType.FRIENDS);
    }

    /**
     * The only public factory that keeps the ID kind, for listing the videos of the given parent
     * id.
     */
    public static VideosFragment newInstance(int title, String parentId) {
        return newInstance(title, parentId, VideoType.ID);
    }

    /**
     * Everything goes into the arguments, so a fragment the system recreates rebuilds its kind,
     * parent id and title in onCreate.
     */
    private static VideosFragment newInstance(int title, String parentId, VideoType type) {
        VideosFragment fragment = new VideosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_ID, parentId);
        args.putString(ARG_TYPE, type.toString());
        args.putInt(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public VideosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParentId = getArguments().getString(ARG_PARENT_ID);
            mType = VideoType.toType(getArguments().getString(ARG_TYPE));
            mTitle = getArguments().getInt(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_items, container, false);

        handleViews(rootView);
        createAdapter();

        return rootView;
    }

    private void createAdapter() {
        // The adapter and mItems outlive the view, so a rebuilt view shows the videos already
        // fetched and resumes from the saved cursor.
        if (mEndlessAdapter == null) {
            mEndlessAdapter = new EndlessVideosAdapter(mItems);
        }
        // With background work off, the EndlessAdapter calls cacheInBackground on the UI thread
        // and waits for onDataReady.
        mEndlessAdapter.setRunInBackground(false);
        mVideos.setAdapter(mEndlessAdapter);
    }

    private void handleViews(View rootView) {
        mVideos = (ListView) rootView.findViewById(R.id.items);
        mNothingView = (RobotoTextView) rootView.findViewById(R.id.text_nothing);
        mTitleView = (RobotoTextView) rootView.findViewById(R.id.fragment_title);
        // A zero title keeps the layout's own text.
        if (mTitle != 0) {
            mTitleView.setText(mTitle);
        }
        mVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FbVideo video = (FbVideo) mEndlessAdapter.getItem(position);
                // Only a video with a source opens the download dialog, and taps on other rows are
                // ignored.
                if (video != null && video.source != null) {
                    if (mListener != null) {
                        mListener.showDownloadDialog(video);
                    }
                }
            }
        });
    }

    @Override
    public void onVideos(List<FbVideo> videos, String next) {
        mNext = next;
        // A null cursor marks the last page, so appending is turned off before onDataReady removes
        // the pending row.
        if (next == null) mEndlessAdapter.stopAppending();
        if (videos != null) {
            mItems.addAll(videos);
        }
        // This signals the end of the load the EndlessAdapter started, so it refreshes with the
        // new rows.
        mEndlessAdapter.onDataReady();
        if (mItems.size() > 0) {
            mNothingView.setVisibility(View.GONE);
        }
        else {
            mNothingView.setVisibility(View.VISIBLE);
            mNothingView.setText(R.string.videos_not_found);
            // An empty total stops further requests even if a cursor was returned, and it shows
            // the not-found text.
            mEndlessAdapter.stopAppending();
        }
    }

    @Override
    public void onError(String error) {
        // The toast is skipped when the fragment has no activity, since it needs a context.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }
        // Ends loading as a last page would, so the pending row goes and an empty list says so.
        onVideos(null, null);
    }

    private void loadVideos() {
        if (mListener != null) {
            // The stored cursor goes with each request so the helper returns the page after the
            // last one received.
            if (mType == VideoType.SELF) {
                mListener.getFbHelper().getSelfVideos(mNext, this);
            }
            else if (mType == VideoType.TAGGED) {
                mListener.getFbHelper().getTaggedVideos(mNext, this);
            }
            else if (mType == VideoType.FRIENDS) {
                // The FRIENDS request also gets the child fragment manager and the stored target
                // id.
                mListener.getFbHelper().getFriendsVideos(getChildFragmentManager(), mParentId, mNext, this);
            }
            else {
                // Any kind not matched above, which here is only ID, lists the videos of
                // mParentId.
                mListener.getFbHelper().getVideos(mParentId, mNext, this);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a message naming that
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, loadVideos and the row click do nothing, and the cover lookup in a row,
        // which needs the listener, would fail if run.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            // Each return to the front puts back the app-name title, the semi-transparent toolbar
            // colour and the bottom banner.
            mListener.updateToolbar(R.string.app_name, R.color.toolbar_semi_transparent);
            mListener.showBottomBanner();
        }
    }

    /**
     * Adds a trailing pending row to VideosAdapter, and showing that row asks for the next page.
     */
    class EndlessVideosAdapter extends EndlessAdapter {
        private LayoutInflater mInflater;

        public EndlessVideosAdapter(List<FbVideo> items) {
            super(new VideosAdapter(getActivity(), items));
            if (getActivity() != null) {
                mInflater = getActivity().getLayoutInflater();
            }
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            // Only the request is started here, and the result arrives in onVideos or onError.
            // Returning true keeps the pending row until then.
            loadVideos();
            return true;
        }

        @Override
        protected void appendCachedData() {

        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // Uses the activity's inflater, which the constructor takes while the fragment is
            // attached.
            View view = mInflater.inflate(R.layout.list_pending_item_layout, parent, false);
            return view;
        }
    }

    class VideosAdapter extends ArrayAdapter<FbVideo> {
        private LayoutInflater mInflater;
        private int mImageSizeW = 100;
        private int mImageSizeH = 80;

        public VideosAdapter(Context context, List<FbVideo> items) {
            super(context, 0, items);
            if (getActivity() != null) {
                mInflater = getActivity().getLayoutInflater();
            }
            // The default 100 by 80 is replaced by the thumbnail dimensions in pixels, which are
            // used to build each cover link.
            mImageSizeW = getResources().getDimensionPixelSize(R.dimen.thumb_width);
            mImageSizeH = getResources().getDimensionPixelSize(R.dimen.thumb_height);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row creates a ViewHolder that tags itself onto the view, and a recycled row
            // gets that holder back through getTag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_layout, parent, false);
                holder = new ViewHolder(convertView);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.build(position);
            return convertView;
        }

        private class ViewHolder {
            private RoundedImageView image;
            private ImageView play;
            private ProgressBar progress;
            private RobotoTextView title;
            private RobotoTextView subtitle;
            private RobotoTextView date;
            private ImageLoader loader;

            public ViewHolder(View rootView) {
                image = (RoundedImageView) rootView.findViewById(R.id.thumb);
                play = (ImageView) rootView.findViewById(R.id.image_play);
                progress = (ProgressBar) rootView.findViewById(R.id.progress);
                title = (RobotoTextView) rootView.findViewById(R.id.text_title);
                subtitle = (RobotoTextView) rootView.findViewById(R.id.text_subtitle);
                date = (RobotoTextView) rootView.findViewById(R.id.text_date);
                loader = ImageLoader.getInstance();
                rootView.setTag(this);
            }

            public void build(int position) {
                FbVideo item = getItem(position);

                // The title falls back from name to description to the generic video string, so a
                // video with neither still shows a label.
                title.setText(item.name != null ? item.name :
                                (item.description != null ? item.description : getString(R.string.video)));
                // The subtitle is cleared when there is no poster name, so a recycled row does not
                // keep the previous video's poster.
                if (item.from != null && item.from.name != null) {
                    subtitle.setText(item.from.name);
                }
                else {
                    subtitle.setText("");
                }
                // The relative date uses the creation time when it exists and otherwise the update
                // time.
                date.setText(item.created_time != null ?
                        Utils.getRelativeDate(item.created_time) :
                        Utils.getRelativeDate(item.updated_time));

                if (item.id != null) {
                    // The cover link is built from the video and the thumbnail size, and it needs
                    // an attached listener to reach the helper.
                    String url = mListener.getFbHelper().getVideoCoverLink(item, mImageSizeW, mImageSizeH);
                    loader.displayImage(url, image, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // The thumbnail and play icon stay hidden while the spinner shows.
                            image.setVisibility(View.GONE);
                            play.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure or cancel only the spinner is hidden, so neither the
                            // thumbnail nor the play icon comes back.
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progress.setVisibility(View.GONE);
                            image.setVisibility(View.VISIBLE);
                            // The play icon is shown only together with a loaded thumbnail.
                            play.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            progress.setVisibility(View.GONE);
                        }
                    });
                }
                else {
                    // Without an id no cover is requested, and both the thumbnail and the play
                    // icon are hidden.
                    image.setVisibility(View.GONE);
                    play.setVisibility(View.GONE);
                }
            }
        }
    }
}
