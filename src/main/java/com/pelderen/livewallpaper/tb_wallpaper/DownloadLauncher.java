/*
 * Turns the inherited apply page into a launcher download page. In onActivityCreated it asks the
 * host activity for its custom settings. The host must be a TmeAppCompatActivity, or the cast
 * fails. When the settings arrive, the button label gets the launcher name, and a click opens the
 * launcher's store URL. Until the settings arrive, clicks do nothing.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeCustomSettings;
import com.dramerio.tmelib.TmeResultCallback;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.base.ApplyApp;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;

/**
 * Launcher promo page: its button opens the install page of the launcher the settings name.
 */
public class DownloadLauncher extends ApplyApp {

    /**
     * Null until the settings callback sets it, and stays null when castOrNull gives null.
     */
    protected CustomSettings mSettings;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // applyBtn comes from ApplyApp and may be null, in which case the page has no click
        // action.
        if (applyBtn != null) {
            applyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyTheme();
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((TmeAppCompatActivity) getActivity()).getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings tmeCustomSettings) {
                mSettings = Utils.castOrNull(tmeCustomSettings, CustomSettings.class);
                // The answer may come after the page is gone.
                if (mSettings != null && applyBtn != null && getContext() != null) {
                    // getString needs the fragment attached to a host, hence the getContext check.
                    applyBtn.setText(getString(R.string.download_launcher_button, mSettings.launcherName));
                }
            }
        });
    }

    @Override
    public void applyTheme() {
        // Ignores clicks that come before the settings answer.
        if (mSettings == null) {
            return;
        }
        Analytics.tagEvent(Analytics.Event.CLICKED_APPLY_LAUNCHER,
                new Analytics.ParamValue(Analytics.Param.NAME, mSettings.launcherName));
        // The URL comes from the same settings as the label, so the button opens the launcher it
        // names.
        UiUtils.openStoreUrl(mSettings.launcherUrl, getContext());
    }
}
