/*
 * Fills the home-screen widgets with the latest glucose reading. onStart reads every record from
 * MyMediaLinksDatabase and keeps the date, level and status of the last one. It then writes the
 * formatted date, time and level into each widget id passed in the starting intent, with a tap
 * that opens MyMedLinks. When there are no records, it shows "No records" instead. The fields are
 * shared by onStart and onCreate.
 */
package com.torralio.hybrid;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.torralio.database.MyMedia;
import com.torralio.database.MyMediaLinksDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UpdateService extends Service {
	int[] allWidgetIds;
	AppWidgetManager appManager;
	List<MyMedia> myMedias;
	MyMediaLinksDatabase linksDatabase;
	String date = null;
	String gcLevel = null;
	int status = 0;
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("UpdateService: onStart");
		try {
			appManager = AppWidgetManager.getInstance(this.getApplicationContext());
		
				// The ids come from the intent built by MMLWidget, which holds every instance of
				// the widget.
				allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				
				linksDatabase = new MyMediaLinksDatabase(getApplicationContext());
				linksDatabase.openDb();
				myMedias = linksDatabase.getDataMyMediaLink();
				// keeps the values of the last record; null when the database could not be read
				for(int i=0;myMedias!=null && i<myMedias.size();i++){
					date = myMedias.get(i).getGcDateTime();
					gcLevel = myMedias.get(i).getgcLevel();
					status = myMedias.get(i).getStatus();
				}
				// The database is closed before any view is built, since only the copied field
				// values are used afterwards.
				linksDatabase.closeDb();
	
				if(myMedias!=null && myMedias.size()>0){
					for (int i=0;i<myMedias.size();i++){
						for (int widgetId : allWidgetIds) {
							Intent appIntent = new Intent(getApplicationContext(), MyMedLinks.class);
							appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			      
							// Tapping the widget opens MyMedLinks with FLAG_ACTIVITY_CLEAR_TASK
							// set.
							PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, 0 );
				        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
				        
				        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				        // The stored value must match "yyyy-MM-dd HH:mm:ss". A parse failure
				        // throws, jumps to the catch and skips the remaining widgets.
				        Date myDate = simpleDateFormatter.parse(date);
				         
				        // date
				        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
				        String localDate = dateFormat.format(myDate);
				        
				        // time
				        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
				        // For example, a stored time of 14:05:00 is shown as 02:05 PM.
				        String localTime = timeFormat.format(myDate);
				        
				        remoteViews.setOnClickPendingIntent(R.id.relLayout, pendingIntent);
				        
				        remoteViews.setTextViewText(R.id.date, localDate);
				        remoteViews.setTextViewText(R.id.time, localTime);
				        
				        // A level of "110" becomes "110 mg/dL".
				        StringBuffer contentBuf = new StringBuffer(gcLevel).append(" ").append("mg/dL");
				        remoteViews.setTextViewText(R.id.glucoseValue, contentBuf.toString());
				        appManager.updateAppWidget(widgetId, remoteViews);
			        }
				}
			}
			else
			{
					// If the intent carries no ids, this loop throws and the catch only logs the
					// error.
					for (int widgetId : allWidgetIds) {
						Intent appIntent = new Intent(getApplicationContext(), MyMedLinks.class);
						appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		      
						PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT );
			        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
			        remoteViews.setOnClickPendingIntent(R.id.relLayout, pendingIntent);
			        // Only the date field is set here; the time and level views keep whatever the
			        // layout defines.
			        remoteViews.setTextViewText(R.id.date, "No records");
			        appManager.updateAppWidget(widgetId, remoteViews);
					}
			}
			super.onStart(intent, startId);
		} catch (Exception e) {
			// Any failure is printed and the rest of the update is dropped, so the widgets keep
			// their previous content.
			System.out.println(e.toString());
		}
	}

	@Override
	public void onCreate() {
		try{
			super.onCreate();
			if(myMedias!=null && myMedias.size()>0)
			{
		for (int i=0;i<myMedias.size();i++){
			for (int widgetId : allWidgetIds) {
				// These views make a tap broadcast ACTION_APPWIDGET_UPDATE to MMLWidget for every
				// id, which reschedules the alarm and restarts this service.
				Intent updateIntent = new Intent(getApplicationContext(), MMLWidget.class);
				updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		      
		        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
		        
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		        remoteViews.setOnClickPendingIntent(R.id.relLayout, pendingIntent);

		        appManager.updateAppWidget(widgetId, remoteViews);
				
			}
		}  
		
	}
	}
		
		catch (Exception e) {
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service runs only through startService.
		return null;
	}

}
