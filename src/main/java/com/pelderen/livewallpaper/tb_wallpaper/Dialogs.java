/*
 * Static helpers that show AlertDialogs titled with the app name: one asks whether to apply the
 * wallpaper or leave, the other confirms a successful apply. Each logs its own analytics event.
 * Apply is reported as a click event, and success is reported as its own event.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pelderen.livewallpaper.LWPUtils;
import com.pelderen.livewallpaper.analytics.Analytics;

public class Dialogs {

    /**
     * Asked when leaving while the wallpaper is not applied: apply it now, or leave the app.
     */
    public static void showNotAppliedDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_not_applied_message)
                .setPositiveButton(R.string.dialog_not_applied_apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs the click itself; the separate APPLY_WALLPAPER event is logged by
                        // showApplySuccessfully.
                        Analytics.tagEvent(Analytics.Event.CLICKED_APPLY_WALLPAPER);
                        LWPUtils.applyLWP(activity);
                    }
                })
                .setNegativeButton(R.string.dialog_not_applied_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the leave button finishes the activity; cancelling the dialog keeps
                        // the user in the app.
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * Tags APPLY_WALLPAPER on every call, so each call counts as one successful apply.
     */
    public static void showApplySuccessfully(Context context) {
        Analytics.tagEvent(Analytics.Event.APPLY_WALLPAPER);
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_apply_success_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
