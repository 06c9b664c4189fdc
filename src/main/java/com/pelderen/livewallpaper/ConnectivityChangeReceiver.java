/*
 * Reacts to each broadcast it receives by checking Utils.isOffline: when offline it asks the
 * BaseMainActivity it was built with to show its connection-failed dialog; otherwise it asks it to
 * hide that dialog and post an event.
 */
package com.pelderen.livewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    protected BaseMainActivity mActivity;

    public ConnectivityChangeReceiver(BaseMainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.isOffline(context)) {
            mActivity.showConnectionFailedDialog();
        } else {
            mActivity.hideConnectionFailedDialogAndPostEvent();
        }
    }
}
