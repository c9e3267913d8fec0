/*
 * Shows a scrolling list of pages of one of two kinds, liked or funny, and opens a page's videos
 * when a row is tapped. The factory methods store the kind and a title resource in the arguments,
 * and onCreate reads them back. onCreateView builds the list and wraps an ArrayAdapter over mItems
 * in an EndlessAdapter. When its pending row appears, the EndlessAdapter asks the helper supplied
 * by the hosting activity for pages. The helper answers through onPages or onError, which append
 * to mItems, keep the next-page cursor and decide whether more rows are requested.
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
import com.velrinix.birend.videodownloader.model.FbPage;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents list of {@link com.velrinix.birend.videodownloader.model.FbPage}.
 */
public class PagesFragment extends Fragment implements FbHelper.OnGetPages {

    private static final String ARG_PARENT_ID = "parent_id";
    /**
     * The kind is stored as the enum constant's name and turned back into a PagesType by
     * PagesType.toType.
     */
    private static final String ARG_TYPE = "parent_type";
    private static final String ARG_TITLE = "title";

    /**
     * This list is shared with the wrapped PagesAdapter, so pages added in onPages show up without
     * any copy.
     */
    private List<FbPage> mItems = new ArrayList<FbPage>();
    private EndlessPagesAdapter mEndlessAdapter = null;
    /**
     * Cursor for the next request; it is null before the first load and after the last page.
     */
    private String mNext = null;
    /**
     * Zero means no title was given, because Bundle.getInt returns 0 for a missing key.
     */
    private int mTitle;

    private ListView mPages;
    private RobotoTextView mNothingView;
    private RobotoTextView mTitleView;

    private OnFragmentInteractionListener mListener;

    private PagesType mType = PagesType.LIKED;

    private enum PagesType {
        LIKED, FUNNY;
        /**
         * valueOf throws on an unknown name and on null, and both fall back to LIKED, so "FUNNY"
         * gives FUNNY while null or "OTHER" gives LIKED.
         */
        public static PagesType toType(String type) {
            try {
                return valueOf(type);
            }
            catch (Exception ex) {
                return LIKED;
            }
        }
    }

    /**
     * Use this factory method to create a new instance of pages list.
     *
     * @param title string resource of the title
     * @return A new instance of fragment PagesFragment.
     */
    public static PagesFragment newInstanceLiked(int title) {
        return newInstance(title, PagesType.LIKED);
    }

    public static PagesFragment newInstanceFunny(int title) {
        return newInstance(title, PagesType.FUNNY);
    }

    /**
     * The title and kind go into the arguments rather than fields, so onCreate can read them again
     * when the system recreates the fragment.
     */
    private static PagesFragment newInstance(int title, PagesType type) {
        PagesFragment fragment = new PagesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.toString());
        args.putInt(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public PagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the fragment keeps the LIKED default and a zero title.
            mType = PagesType.toType(getArguments().getString(ARG_TYPE));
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
        // The adapter and mItems outlive the view, so a recreated view gets back the pages already
        // loaded instead of starting again.
        if (mEndlessAdapter == null) {
            mEndlessAdapter = new EndlessPagesAdapter(mItems);
        }
        // With background work off, the EndlessAdapter calls cacheInBackground on the UI thread
        // and waits for onDataReady before it refreshes.
        mEndlessAdapter.setRunInBackground(false);
        mPages.setAdapter(mEndlessAdapter);
        mPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is read through the endless adapter, which passes it on to the
                // wrapped PagesAdapter.
                FbPage page = (FbPage) mEndlessAdapter.getItem(position);
                if (mListener != null) {
                    // The title handed on depends on the kind, for example a FUNNY list passes
                    // R.string.title_funny_page.
                    mListener.toPageVideos((mType == PagesType.LIKED ? R.string.title_liked_page : R.string.title_funny_page), page);
                }
            }
        });
    }

    private void handleViews(View rootView) {
        mPages = (ListView) rootView.findViewById(R.id.items);
        mNothingView = (RobotoTextView) rootView.findViewById(R.id.text_nothing);
        mTitleView = (RobotoTextView) rootView.findViewById(R.id.fragment_title);
        // A zero title leaves whatever text the layout already has.
        if (mTitle != 0) {
            mTitleView.setText(mTitle);
        }
    }

    @Override
    public void onPages(List<FbPage> pages, String next) {
        mNext = next;
        // A null cursor means there is no further page, so appending is switched off before the
        // refresh below removes the pending row.
        if (next == null) mEndlessAdapter.stopAppending();
        if (pages != null) {
            mItems.addAll(pages);
        }
        // This tells the EndlessAdapter the load it started has finished, so it redraws with the
        // new items.
        mEndlessAdapter.onDataReady();
        if (mItems.size() > 0) {
            mNothingView.setVisibility(View.GONE);
        }
        else {
            mNothingView.setVisibility(View.VISIBLE);
            mNothingView.setText(R.string.pages_not_found);
            // An empty result also stops appending even if a cursor came back, so an empty list
            // does not keep firing requests.
            mEndlessAdapter.stopAppending();
        }
    }

    @Override
    public void onError(String error) {
        // The toast needs a context, so it is skipped once the fragment has left its activity.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }
        // Ends loading as a last page would, so the pending row goes and an empty list says so.
        onPages(null, null);
    }

    private void loadPages() {
        if (mListener != null) {
            if (mType == PagesType.LIKED) {
                // For liked pages the stored cursor is passed, so each call fetches the page after
                // the last one received.
                mListener.getFbHelper().getPages(mNext, this);
            }
            else if (mType == PagesType.FUNNY) {
                // The funny request takes no cursor and gets only this callback.
                mListener.getFbHelper().getFunnyPages(this);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, and a wrong host fails at attach time
            // with a message naming it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener after detach makes loadPages, the row click and onResume do
        // nothing until the fragment is attached again.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            // Each time the list comes to the front it puts back the app-name title, the
            // semi-transparent toolbar colour and the bottom banner.
            mListener.updateToolbar(R.string.app_name, R.color.toolbar_semi_transparent);
            mListener.showBottomBanner();
        }
    }

    /**
     * Wraps PagesAdapter and adds a trailing pending row whose display triggers the next load.
     */
    class EndlessPagesAdapter extends EndlessAdapter {
        private LayoutInflater mInflater;

        public EndlessPagesAdapter(List<FbPage> items) {
            super(new PagesAdapter(getActivity(), items));
            if (getActivity() != null) {
                mInflater = getActivity().getLayoutInflater();
            }
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            // This only starts the request, and the answer arrives later in onPages or onError.
            // Returning true keeps the pending row in place until then.
            loadPages();
            return true;
        }

        @Override
        protected void appendCachedData() {

        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // The pending row uses the activity's inflater, which the constructor takes while the
            // fragment is attached.
            View view = mInflater.inflate(R.layout.list_pending_item_layout, parent, false);
            return view;
        }
    }

    class PagesAdapter extends ArrayAdapter<FbPage> {
        private LayoutInflater mInflater;
        private int mImageSizeW = 100;
        private int mImageSizeH = 80;

        public PagesAdapter(Context context, List<FbPage> items) {
            super(context, 0, items);
            if (getActivity() != null) {
                mInflater = getActivity().getLayoutInflater();
            }
            // The preset sizes are replaced by the thumbnail dimensions in pixels, which are then
            // used to build each cover link.
            mImageSizeW = getResources().getDimensionPixelSize(R.dimen.thumb_width);
            mImageSizeH = getResources().getDimensionPixelSize(R.dimen.thumb_height);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row builds a ViewHolder that stores itself as the view's tag, and a recycled
            // row gets that holder back from the tag.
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
                // A page row shows only a thumbnail and a name, so the play icon, subtitle and
                // date are hidden once per inflated row.
                play.setVisibility(View.GONE);
                progress = (ProgressBar) rootView.findViewById(R.id.progress);
                title = (RobotoTextView) rootView.findViewById(R.id.text_title);
                subtitle = (RobotoTextView) rootView.findViewById(R.id.text_subtitle);
                subtitle.setVisibility(View.GONE);
                date = (RobotoTextView) rootView.findViewById(R.id.text_date);
                date.setVisibility(View.GONE);
                loader = ImageLoader.getInstance();
                rootView.setTag(this);
            }

            public void build(int position) {
                FbPage item = getItem(position);

                // The title falls back from name to category to an empty string, so a page with
                // only a category shows that category.
                title.setText(item.name != null ? item.name : (item.category != null ? item.category : ""));

                if (item.id != null) {
                    // The cover link is built from the page and the thumbnail size, and it needs
                    // an attached listener to reach the helper.
                    String url = mListener.getFbHelper().getPageCoverLink(item, mImageSizeW, mImageSizeH);
                    loader.displayImage(url, image, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // The thumbnail stays hidden behind the spinner until a load
                            // completes.
                            image.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure or cancel only the spinner is hidden, so the thumbnail
                            // stays gone.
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
                }
                else {
                    // Without an id no cover is requested and the image is hidden.
                    image.setVisibility(View.GONE);
                }
            }
        }
    }
}
