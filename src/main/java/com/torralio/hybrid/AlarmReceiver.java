/*
 * Builds the notification from the TITLE, SUBTITLE and TICKER extras that AlarmHelper put on the
 * broadcast, and posts it under a number taken from the id extra.
 */
package com.torralio.hybrid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the notification of an alarm set by AlarmHelper when it fires; a tap opens MyMedLinks.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String notificationId = intent.getStringExtra(AlarmHelper.NOTIFICATION_ID);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MyMedLinks.class), 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(intent.getStringExtra(AlarmHelper.TITLE))
				.setContentText(intent.getStringExtra(AlarmHelper.SUBTITLE))
				.setTicker(intent.getStringExtra(AlarmHelper.TICKER))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id's hashCode is the notification number, so a daily alarm's next firing replaces
		// the notification its last one left; setAutoCancel removes it on a tap.
		manager.notify(notificationId.hashCode(), notification);
	}
}
