/*
 * Turns the ACTION_CROSS_PROMO broadcast into a launch of MainActivity with
 * HYPER_PUSH_OPEN_CROSS_PROMO set to true, and ignores every other action.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;

public class HyperPushReceiver extends BroadcastReceiver
{
    public static final String ACTION_CROSS_PROMO = "com.timmy.hyperpush.action.CROSS_PROMO";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // A null action makes the String switch throw; the catch below ends the call quietly,
            // as it does for any failure to start the activity.
            switch(intent.getAction())
            {
                case ACTION_CROSS_PROMO:
                    Intent openMainActivityIntent= new Intent(context, MainActivity.class);
                    // A receiver's context has no activity task, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    openMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    openMainActivityIntent.putExtra(BaseMainActivity.HYPER_PUSH_OPEN_CROSS_PROMO, true);
                    context.startActivity(openMainActivityIntent);
                    break;
            }
        }
        catch(Throwable e)
        {
        }
    }
}
