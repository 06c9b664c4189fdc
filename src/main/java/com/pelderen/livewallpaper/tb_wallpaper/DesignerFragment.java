/*
 * Shows a page with two buttons and passes each click to the hosting activity through Listener:
 * one button means continue with ads, the other without. The listener is picked up in
 * onActivityCreated and dropped in onDestroy. A click before onActivityCreated, or while hosted by
 * an activity that does not implement Listener, does nothing.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ad choice shown after the loading screen when the settings ask for it: go on with ads, or
 * without them.
 */
public class DesignerFragment extends Fragment {

    /**
     * The host activity when it implements Listener; null before onActivityCreated, after
     * onDestroy, or for any other host.
     */
    private Listener mListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_designer, container, false);

        view.findViewById(R.id.designer_with_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the click when no host listens.
                if (mListener != null) {
                    mListener.onContinueWithAds();
                }
            }
        });
        view.findViewById(R.id.designer_without_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onContinueWithoutAds();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An activity that does not implement Listener leaves mListener null instead of causing a
        // ClassCastException.
        if (getActivity() instanceof Listener) {
            mListener = (Listener) getActivity();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared so the fragment keeps no reference to the activity once destroyed.
        mListener = null;
        super.onDestroy();
    }

    /**
     * Implemented by the hosting activity; each method answers one button.
     */
    public interface Listener {
        void onContinueWithAds();

        void onContinueWithoutAds();
    }
}
