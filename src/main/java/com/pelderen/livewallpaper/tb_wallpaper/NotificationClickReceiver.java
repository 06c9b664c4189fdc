/*
 * Forwards taps on app notifications: the tap broadcast carries a notification name and the real
 * PendingIntent as extras, and the receiver records a click analytics event with that name and
 * then sends the wrapped intent so the tap still reaches its intended target.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelderen.livewallpaper.analytics.Analytics;

/**
 * Tags notification clicks and forwards them to the wrapped pending intent
 */
public class NotificationClickReceiver extends BroadcastReceiver
{
	public static final String EXTRA_PENDING_INTENT = "pending-intent";
	public static final String EXTRA_NOTIFICATION_NAME = "notification-name";

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		final String notificationName = intent.getStringExtra(EXTRA_NOTIFICATION_NAME);
		final Parcelable pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);

		// Both extras must be present and the parcel must really be a PendingIntent, otherwise the
		// broadcast is dropped without tagging; an empty name counts as missing.
		if(!TextUtils.isEmpty(notificationName) && pendingIntent != null && pendingIntent instanceof PendingIntent) {
			Analytics.tagEvent(Analytics.Event.CLICK_NOTIFICATION, new Analytics.ParamValue(Analytics.Param.NAME, notificationName));

			try {
				((PendingIntent)pendingIntent).send();
			} catch (PendingIntent.CanceledException e) {
				// the pending intent is no longer valid
			}
		}
	}
}
