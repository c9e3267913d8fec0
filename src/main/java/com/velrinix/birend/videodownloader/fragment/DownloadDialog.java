/*
 * Shows a dialog for one video that lets the user download it, play it or share it. The video
 * travels as Gson JSON: newInstance puts it in the arguments, onCreate parses it,
 * onSaveInstanceState writes the current copy back, and onCreateDialog prefers that saved copy.
 * The host activity must implement OnFragmentInteractionListener; onAttach keeps it, and each
 * action is handed to it. onCreateDialog first picks an unused target file, then asks the FbHelper
 * for resolution links and draws the HD/SD badge either at once or when mResListener is called.
 */
package com.velrinix.birend.videodownloader.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velrinix.birend.videodownloader.OnFragmentInteractionListener;
import com.velrinix.birend.videodownloader.R;
import com.velrinix.birend.videodownloader.helper.FbHelper;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.model.FbVideo;

import java.io.File;

public class DownloadDialog extends DialogFragment {

    private static final String ARG_VIDEO = "video";
    private FbVideo mVideo;
    private OnFragmentInteractionListener mListener;
    /**
     * The target file, set by setFileName at the start of onCreateDialog before the view shows its
     * name.
     */
    private File mFileName = null;
    private ProgressBar mProgress;
    private ProgressBar mHdProgress;
    private TextView mHdText;
    private FrameLayout mHdLayout;
    /**
     * Checks isAdded because the result can arrive after the dialog has been detached. At that
     * point getResources in updateSdHdSign would throw an IllegalStateException.
     */
    private FbHelper.OnGetResVideos mResListener = new FbHelper.OnGetResVideos() {
        @Override
        public void onVideos(FbVideo video) {
            if (isAdded()) {
                mHdProgress.setVisibility(View.GONE);
                updateSdHdSign(video);
            }
        }
    };

    public DownloadDialog() {
        // Required empty public constructor
    }

    /**
     * When the system recreates a fragment it uses the empty constructor and restores only the
     * arguments, so the video has to travel inside the Bundle as JSON.
     */
    public static DownloadDialog newInstance(FbVideo video) {
        DownloadDialog fragment = new DownloadDialog();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO, new Gson().toJson(video, FbVideo.class));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If the JSON is malformed, the exception is only printed and mVideo stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                String json = getArguments().getString(ARG_VIDEO);
                if (json != null) {
                    mVideo = new Gson().fromJson(json, FbVideo.class);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved copy wins over the arguments, so links merged in by updateSdHdSign survive
        // recreation. The "{}" fallback makes Gson return an FbVideo with every field null.
        if (savedInstanceState != null) {
            mVideo = new Gson().fromJson(savedInstanceState.getString(ARG_VIDEO, "{}"), FbVideo.class);
        }
        setFileName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_download_dialog, null, false);
        TextView title = (TextView)view.findViewById(R.id.title);
        mProgress = (ProgressBar) view.findViewById(R.id.progressLarge);
        // The title falls back in order: name, then description, then the undefined string.
        title.setText(mVideo.name != null ? mVideo.name :
                (mVideo.description != null ? mVideo.description : getString(R.string.undefined)));
        TextView saveas = (TextView)view.findViewById(R.id.name);
        saveas.setText(mFileName.getName());
        builder.setView(view);
        ImageButton btnCancel = (ImageButton) view.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ImageButton btnDownload = (ImageButton) view.findViewById(R.id.download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false means no share step follows the download.
                startDownloadVideo(false);
                dismiss();
            }
        });
        ImageButton btnPlay = (ImageButton) view.findViewById(R.id.play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks HD when the setting is on and an HD link exists, otherwise SD, otherwise
                // the generic source. For example, with the setting on, sourceHd null and sourceSd
                // "x", it plays "x".
                boolean isHd = SettingsHelper.getInstance().isSaveInHd();
                if (mListener != null) {
                    mListener.playVideo(isHd && mVideo.sourceHd != null ? mVideo.sourceHd :
                        (mVideo.sourceSd != null ? mVideo.sourceSd : mVideo.source));
                }
            }
        });
        ImageButton btnShare = (ImageButton) view.findViewById(R.id.share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog(view);
            }
        });
        mHdLayout = (FrameLayout) view.findViewById(R.id.frame_hd);
        mHdText = (TextView) view.findViewById(R.id.text_hd);
        mHdProgress = (ProgressBar) view.findViewById(R.id.progress);
        // When this returns true, the spinner stays visible until mResListener hides it and
        // redraws the badge. When it returns false, the badge is drawn at once from the links
        // already in mVideo.
        if (mListener.getFbHelper().getResVideoLinks(mVideo, mResListener)) {
            mHdProgress.setVisibility(View.VISIBLE);
        } else {
            updateSdHdSign(mVideo);
        }
        return builder.create();
    }

    /**
     * Uses the same link choice as the play button. isShareAfter is passed on to the listener
     * together with the chosen file.
     */
    private void startDownloadVideo(boolean isShareAfter) {
        boolean isHd = SettingsHelper.getInstance().isSaveInHd();
        if (mListener != null) {
            mListener.downloadVideo(mVideo, isHd && mVideo.sourceHd != null ? mVideo.sourceHd :
                    (mVideo.sourceSd != null ? mVideo.sourceSd : mVideo.source), mFileName, isShareAfter);
        }
    }

    /**
     * Takes the first name that does not exist: id.mp4, then id-1.mp4, id-2.mp4 and so on. If
     * abc.mp4 and abc-1.mp4 exist, it picks abc-2.mp4. The path is joined to the name with no
     * separator added, so the save path must end with one. If an exception is thrown, mFileName
     * keeps the last File that was built.
     */
    private void setFileName() {
        String path = SettingsHelper.getInstance().getSavePath();
        String fileName = mVideo.id;
        int i = 0;
        File file = new File(path);
        try {
            file.mkdirs();
            while (true) {
                String tmp = path + fileName + ".mp4";
                file = new File(tmp);
                if (!file.exists()) {
                    break;
                }
                fileName = mVideo.id + "-" + (++i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFileName = file;
    }

    /**
     * Facebook and Twitter show the spinner, which onResume hides when the dialog returns to the
     * front. Instagram first needs the file on disk, so it asks to download. WhatsApp shares the
     * link without a spinner. Any other item returns false so the menu treats it as unhandled.
     */
    private void showShareDialog(View v) {
        if (mListener != null) {
            PopupMenu menu = mListener.getShareMenu(v);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (mListener != null) {
                        switch (item.getItemId()) {
                            case R.id.action_share_facebook:
                                mProgress.setVisibility(View.VISIBLE);
                                mListener.shareViaFacebook(mVideo.id, mVideo.name,
                                        mVideo.description);
                                return true;
                            case R.id.action_share_twitter:
                                mProgress.setVisibility(View.VISIBLE);
                                mListener.shareViaTwitter(mVideo.id, mVideo.name,
                                        mVideo.description);
                                return true;
                            case R.id.action_share_instagram:
                                showDownloadVideoFirst();
                                return true;
                            case R.id.action_share_whatsapp:
                                mListener.shareLinkViaWhatsapp(mVideo.id, mVideo.name,
                                        mVideo.description);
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
     * Confirming downloads the file with isShareAfter set to true and closes this dialog; cancel
     * does nothing.
     */
    private void showDownloadVideoFirst() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(R.string.download_first);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(R.string.download_video, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startDownloadVideo(true);
                dismiss();
            }
        });
        b.show();
    }

    /**
     * Copies the fetched links into mVideo, unless it is the same object, so that later downloads,
     * play and saved state use them. The badge shows the preferred quality if it has a link,
     * otherwise the other one; if neither link exists, the badge is left as it was. With HD
     * preferred, sourceHd null and sourceSd set, it shows SD.
     */
    private void updateSdHdSign(FbVideo video) {
        if (video != mVideo) {
            mVideo.sourceHd = video.sourceHd;
            mVideo.sourceSd = video.sourceSd;
        }
        boolean isHd = SettingsHelper.getInstance().isSaveInHd();
        if (isHd) {
            if (mVideo.sourceHd != null) {
                mHdText.setText(R.string.hd);
                mHdText.setTextColor(getResources().getColor(R.color.hd_logo_hd));
                mHdLayout.setBackgroundResource(R.drawable.bg_hd);
            } else if (mVideo.sourceSd != null) {
                mHdText.setText(R.string.sd);
                mHdText.setTextColor(getResources().getColor(R.color.hd_logo_sd));
                mHdLayout.setBackgroundResource(R.drawable.bg_sd);
            }
        } else {
            if (mVideo.sourceSd != null) {
                mHdText.setText(R.string.sd);
                mHdText.setTextColor(getResources().getColor(R.color.hd_logo_sd));
                mHdLayout.setBackgroundResource(R.drawable.bg_sd);
            } else if (mVideo.sourceHd != null) {
                mHdText.setText(R.string.hd);
                mHdText.setTextColor(getResources().getColor(R.color.hd_logo_hd));
                mHdLayout.setBackgroundResource(R.drawable.bg_hd);
            }
        }
    }

    /**
     * Fails at once with a message naming the activity if it does not implement the listener
     * interface.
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
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_VIDEO, new Gson().toJson(mVideo));
    }

    /**
     * Hides the spinner shown before a Facebook or Twitter share once the dialog is back in the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        mProgress.setVisibility(View.GONE);
    }
}
