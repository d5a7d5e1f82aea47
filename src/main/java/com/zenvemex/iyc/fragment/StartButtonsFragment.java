/*
 * Shows the home screen as a grid of custom buttons whose rows have a given height. The buttons
 * and row height are set by newInstance, written to the saved state and read back in onCreate, so
 * they survive the fragment being recreated by the system. The grid gets its adapter only when
 * there is at least one button, and each time the fragment resumes it sets the activity title to
 * the current jurisdiction's name.
 */
package com.zenvemex.iyc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.adapter.CustomButtonsGridAdapter;
import com.zenvemex.iyc.model.database.entity.CustomButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the home screen of the application as a grid of custom buttons.
 */
public class StartButtonsFragment extends Fragment {

    public static final String URL_TITLE = "url_title";
    public static final String URL = "url";
    /**
     * Bundle keys for the saved buttons and row height.
     */
    private static final String CUSTOM_BUTTONS = "CUSTOM_BUTTONS";
    private static final String ROW_HEIGHT = "ROW_HEIGHT";
    private List<CustomButton> customButtons;
    private int mRowHeight;

    /**
     * The fragment is not retained, so after recreation these values come back only through the
     * saved state.
     */
    public static StartButtonsFragment newInstance(List<CustomButton>
                                                           customButtons, int rowHeight) {
        StartButtonsFragment fragment = new StartButtonsFragment();
        fragment.customButtons = customButtons;
        fragment.mRowHeight = rowHeight;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because putParcelableArrayList takes that type. CustomButton
        // must be Parcelable. A null list is saved as none.
        outState.putParcelableArrayList(CUSTOM_BUTTONS, customButtons == null ? null
                : new ArrayList<CustomButton>(customButtons));
        outState.putInt(ROW_HEIGHT, mRowHeight);
    }

    /**
     * mRowHeight is always overwritten from the bundle, while the list is replaced only when a
     * saved list exists, so a saved null keeps the current value.
     */
    private void onRestoreInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mRowHeight = savedInstanceState.getInt(ROW_HEIGHT);
            List<CustomButton> savedCustomButtons =
                    savedInstanceState.getParcelableArrayList
                            (CUSTOM_BUTTONS);
            if (savedCustomButtons != null) {
                customButtons = savedCustomButtons;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onRestoreInstance(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Expects the host to be a MainActivity and a current jurisdiction to be set; otherwise
        // this throws.
        super.onResume();

        ((MainActivity) getActivity()).setTitle(ApplicationController.getCurrentJurisdiction().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView =
                (ViewGroup) inflater.inflate(R.layout.fragment_start_buttons, container,
                        false);

        // With a null or empty list the layout is returned with no adapter on its grid.
        if (customButtons != null && customButtons.size() > 0) {
            CustomButtonsGridAdapter customButtonsAdapter =
                    new CustomButtonsGridAdapter(getActivity(), customButtons,
                            mRowHeight);
            GridView grid = (GridView) rootView.findViewById(R.id.customButtonsGridView);
            // consume move events so the grid does not scroll
            grid.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down and up events return false, so taps still reach the buttons.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });

            grid.setAdapter(customButtonsAdapter);
        }

        return rootView;
    }
}
