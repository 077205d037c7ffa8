/*
 * Keeps every instance of this widget refreshed. On each update it gathers the ids of all
 * instances, schedules UpdateService to run every minute with a repeating alarm, and starts the
 * service at once so the widgets do not wait for the first tick.
 */
package com.torralio.hybrid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class MMLWidget extends AppWidgetProvider{
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try{
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			ComponentName thisWidget = new ComponentName(context,MMLWidget.class);
			int[] allwidgetids = appWidgetManager.getAppWidgetIds(thisWidget);
			Intent intent = new Intent(context.getApplicationContext(), UpdateService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allwidgetids);
			// The ids replace those of the alarm set before, so a widget added later is refreshed too.
			PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancelling any alarm already set for this PendingIntent keeps repeated onUpdate
			// calls from leaving a second schedule running.
			alarm.cancel(pending);  
			// The interval is 60000 ms, one minute.
			long interval = 60000;
			// ELAPSED_REALTIME does not wake a sleeping device, and the first trigger is due
			// immediately.
			alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),interval, pending);

			// This refreshes the widgets now instead of waiting for the alarm.
			context.startService(intent);
			}
		catch(Exception e){ System.out.println(e.toString()); }
	}
}
