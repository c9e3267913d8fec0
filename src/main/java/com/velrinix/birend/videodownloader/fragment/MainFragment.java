/*
 * Builds the main menu as a grid and turns a tap on an item into a navigation call on the host
 * activity. onCreateView fills the grid from MainMenuAdapter and sets the column count from the
 * current orientation. The click listener reads the tapped item's id, and onMenuItem maps that id
 * to one listener method. onResume sets the toolbar and either shows or hides the bottom banner
 * according to AppConstants.
 */
package com.velrinix.birend.videodownloader.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velrinix.birend.videodownloader.AppConstants;
import com.velrinix.birend.videodownloader.OnFragmentInteractionListener;
import com.velrinix.birend.videodownloader.R;
import com.velrinix.birend.videodownloader.adapter.MainMenuAdapter;

/**
 * The main menu: a grid of MainMenuAdapter's items. A tap opens the item's screen through the
 * host activity.
 */
public class MainFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_main, container, false);
        final MainMenuAdapter adapter = new MainMenuAdapter(getActivity());
        grid.setAdapter(adapter);
        // Fixed when the view is built: landscape uses GRID_COLUMN_L, and any other orientation
        // value, including undefined or square, uses GRID_COLUMN_P.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            grid.setNumColumns(AppConstants.GRID_COLUMN_L);
        } else {
            grid.setNumColumns(AppConstants.GRID_COLUMN_P);
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps while detached are ignored; onMenuItem relies on this check and uses
                // mListener without testing it.
                if (mListener != null) {
                    // Dispatch goes by the item's id rather than its position, so reordering the
                    // adapter's items does not change what each one opens.
                    onMenuItem(adapter.getItem(position).getId());
                }
            }
        });
        return grid;
    }

    private void onMenuItem(int id) {
        // An id with no case here does nothing, so a new adapter item also needs a case and a
        // listener method.
        switch (id) {
            case R.id.action_uploaded:
                mListener.toUploadedVideos();
                break;
            case R.id.action_tagged:
                mListener.toTaggedVideos();
                break;
            case R.id.action_page:
                mListener.toPages();
                break;
            case R.id.action_friends:
                mListener.toFriends();
                break;
            case R.id.action_explorer:
                mListener.toExplorer();
                break;
            case R.id.action_funny:
                mListener.toFunnyPages();
                break;
            case R.id.action_downloaded:
                mListener.toDownloaded();
                break;
            case R.id.action_logoff:
                mListener.logoff();
                break;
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
            // Unlike ExplorerModeFragment, which shows the banner on every resume, this screen
            // lets a constant decide.
            if (AppConstants.HIDE_BOTTOM_BANNER_ON_MAIN_SCREEN) {
                mListener.hideBottomBanner();
            } else {
                mListener.showBottomBanner();
            }
        }
    }
}
