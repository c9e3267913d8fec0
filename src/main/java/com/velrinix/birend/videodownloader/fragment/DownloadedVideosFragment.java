package com.velrinix.birend.videodownloader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.devspark.robototextview.widget.RobotoTextView;
import com.velrinix.birend.videodownloader.AppConstants;
import com.velrinix.birend.videodownloader.OnFragmentInteractionListener;
import com.velrinix.birend.videodownloader.R;
import com.velrinix.birend.videodownloader.db.DBAdapter;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class DownloadedVideosFragment extends Fragment {

    private static final String ARG_GRID = "grid";
    /**
     * When true, every cell the adapter builds shows its own delete button. The popup menu sets it
     * and the OK button clears it, and each change is followed by notifyDataSetChanged so the
     * visible cells are rebuilt.
     */
    private boolean mIsDeleteMultipleMode = false;

    private ProgressBar mProgress;
    private RobotoTextView mTextNothing;

    private OnFragmentInteractionListener mListener;
    private DownloadedAdapter mAdapter;

    private GridView mGrid;
    private ImageButton mBtnOk;

    public DownloadedVideosFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloaded_videos, container, false);
        handleViews(rootView);
        createAdapter();

        loadItems();

        // Restores the grid's scroll position that onSaveInstanceState stored under ARG_GRID,
        // after loadItems has already filled the adapter.
        if (savedInstanceState != null) {
            mGrid.onRestoreInstanceState(savedInstanceState.getParcelable(ARG_GRID));
        }
        return rootView;
    }

    private void loadItems() {
        // Returns early when the fragment has no activity, leaving the grid and the empty text
        // unchanged.
        if (getActivity() == null)  {
            return;
        }
        List<String> paths = new ArrayList<>();

        try {
            File dir = new File(SettingsHelper.getInstance().getSavePath());
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".mp4");
                }
            });

            if (files != null) {
                for (File file : files) {
                    paths.add("file://" + file.getAbsolutePath());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError(getString(R.string.filed_load_files, e.getMessage()));
        }

        // Runs even after an exception and adds whatever paths were collected before it, so the
        // empty-state text below is always updated.
        mAdapter.addAll(paths);

        if (mAdapter.getCount() == 0) {
            mTextNothing.setVisibility(View.VISIBLE);
        } else {
            mTextNothing.setVisibility(View.GONE);
        }
    }

    private void showError(String string) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
        }
    }

    private void createAdapter() {
        mAdapter = new DownloadedAdapter(getActivity());
        mGrid.setAdapter(mAdapter);
    }

    private void handleViews(View rootView) {
        mGrid = (GridView) rootView.findViewById(R.id.items);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        mGrid.setOnItemClickListener(onGridItemClick);
        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // Returning true consumes the long press, so the click listener does not also
                // start playback.
                showPopupMenu(view, mAdapter.getItem(position));
                return true;
            }
        });

        // The column count follows the orientation at the time the view is created, and any
        // orientation other than landscape uses the portrait count.
        if (getActivity()!= null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGrid.setNumColumns(AppConstants.GRID_COLUMN_L);
        } else {
            mGrid.setNumColumns(AppConstants.GRID_COLUMN_P);
        }

        mTextNothing = (RobotoTextView) rootView.findViewById(R.id.text_nothing);

        mBtnOk = (ImageButton) rootView.findViewById(R.id.button_ok);
        // Leaves multi-delete mode and rebuilds the visible cells so that their delete buttons are
        // hidden again.
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsDeleteMultipleMode = false;
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                mBtnOk.setVisibility(View.GONE);
            }
        });
    }

    private AdapterView.OnItemClickListener onGridItemClick = new AdapterView.OnItemClickListener() {
        @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String path = mAdapter.getItem(position);
            if (mListener != null) {
                mListener.playVideo(path);
            }
        }
    };


    /**
     * Throws a ClassCastException naming the activity if it does not implement the listener,
     * because playback, sharing and the database all come through it.
     */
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
        // Cleared so that any later callbacks skip the activity calls, which are guarded by null
        // checks.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mGrid is null if the view was never created, and in that case no grid state is stored.
        if (mGrid != null) {
            outState.putParcelable(ARG_GRID, mGrid.onSaveInstanceState());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            mListener.updateToolbar(R.string.app_name, R.color.toolbar_semi_transparent);
            mListener.showBottomBanner();
        }
        // Hides the spinner that the Facebook and Twitter share actions show, once the fragment
        // resumes.
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Builds on the activity's share menu and appends two delete entries. Their order values, 999
     * and 1000, place them after any entry with a lower order value, with delete coming before
     * delete-multiple.
     */
    private void showPopupMenu(View v, final String path) {
        if (mListener != null) {
            String filename = (path.startsWith("file://")) ? path.substring(7) : path;

            // link is null when the database has no entry for this file. Each share action then
            // falls back to the local URI or path, except Twitter, which shows a message instead.
            final DBAdapter.VideoLink link = mListener.getDbAdapter().getLink(filename);
            final Uri uri = Uri.parse(path);

            PopupMenu menu = mListener.getShareMenu(v);

            menu.getMenu().add(0, R.id.action_delete, 999, R.string.delete);
            menu.getMenu().findItem(R.id.action_delete).setIcon(R.drawable.ic_action_delete);

            menu.getMenu().add(0, R.id.action_delete_multiple, 1000, R.string.delete_multiple);
            menu.getMenu().findItem(R.id.action_delete_multiple).setIcon(R.drawable.ic_action_delete);

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Items not handled here, and any click after detach, return false.
                    if (mListener != null) {
                        switch (item.getItemId()) {
                            case R.id.action_share_facebook:
                                if  (link != null) {
                                    mListener.shareViaFacebook(link.getVideoId(), link.getTitle(), null);
                                } else {
                                    mListener.shareViaFacebook(uri, "Saved video", null);
                                }
                                mProgress.setVisibility(View.VISIBLE);
                                return true;
                            case R.id.action_share_twitter:
                                if (link != null) {
                                    mListener.shareViaTwitter(link.getVideoId(), link.getTitle(), null);
                                    mProgress.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(getActivity(), R.string.video_id_not_found, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            case R.id.action_share_whatsapp:
                                if (link != null) {
                                    mListener.shareLinkViaWhatsapp(link.getVideoId(), link.getTitle(), null);
                                } else {
                                    mListener.shareViaWhatsapp(path, "Saved video", null);
                                }
                                return true;
                            case R.id.action_share_instagram:
                                mListener.shareViaInstagram(path,
                                        link != null ? link.getTitle() : getString(R.string.downloaded_video), null);
                                return true;
                            case R.id.action_delete:
                                askDeleteItem(path);
                                return true;
                            case R.id.action_delete_multiple:
                                // Only switches into multi-delete mode; the file under the long
                                // press is not deleted here.
                                mIsDeleteMultipleMode = true;
                                mBtnOk.setVisibility(View.VISIBLE);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                return true;
                        }
                    }
                    return false;
                }
            });

            menu.show();
        }

    }

    /**
     * Shows the plain path in a confirmation dialog. Only the positive button deletes, and cancel
     * just closes the dialog.
     */
    private void askDeleteItem(final String path) {
        final String fileToRemove = (path.startsWith("file://")) ? path.substring(7) : path;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_file, fileToRemove));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem(path);
            }
        });

        builder.show();
    }

    /**
     * The file is deleted first, and the database link and grid entry are removed only if
     * File.delete returned true. A failed delete changes nothing and shows no message. The
     * per-cell delete buttons in multi-delete mode call this directly, with no confirmation.
     */
    private void deleteItem(final String path) {
        final String fileToRemove = (path.startsWith("file://")) ? path.substring(7) : path;

        File file = new File(fileToRemove);
        if (file.delete()) {
            if (mListener != null) {
                mListener.getDbAdapter().removeLink(fileToRemove);
            }
            // Removes by the prefixed path, the same string loadItems added.
            mAdapter.remove(path);
            mAdapter.notifyDataSetChanged();
            if (mAdapter.getCount() == 0) {
                mTextNothing.setVisibility(View.VISIBLE);
            }
        }
    }

    private class DownloadedAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;

        public DownloadedAdapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.downloaded_item, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Binds on every call, including for recycled views, so the delete button's visibility
            // and listener match the current mode and path.
            holder.build(position);

            return convertView;
        }


        private class ViewHolder {
            private RoundedImageView image;
            private ProgressBar progress;
            private ImageButton delete;

            private ImageLoader loader;
            /**
             * The path whose thumbnail this holder last loaded successfully, or null.
             */
            private String downloadedLink = null;

            public ViewHolder(View rootView) {
                image = (RoundedImageView) rootView.findViewById(R.id.thumb);
                progress = (ProgressBar) rootView.findViewById(R.id.progress);
                delete = (ImageButton) rootView.findViewById(R.id.delete);

                loader = ImageLoader.getInstance();

                rootView.setTag(this);
            }

            public void build(int position) {
                final String path = getItem(position);

                if (mIsDeleteMultipleMode) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }

                // The listener is replaced on every bind, so a recycled cell deletes the path it
                // now shows and not the one it showed before.
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItem(path);
                    }
                });
                if (path != null) {
                    // Skips reloading when this holder already finished loading the same path.
                    // downloadedLink is set only on success and cleared when another load starts,
                    // so failed, cancelled or replaced loads are retried on the next bind.
                    if (!path.equals(downloadedLink)) {
                        downloadedLink = null;
                        loader.displayImage(path, image, new ImageLoadingListener() {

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
                                downloadedLink = path;
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                progress.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    image.setVisibility(View.GONE);
                }
            }
        }
    }

}
