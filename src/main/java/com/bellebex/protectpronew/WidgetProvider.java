/*
 * Redraws every home-screen widget instance with a layout that reflects whether protection is
 * enabled, and makes a tap start WidgetService. onUpdate builds one RemoteViews, attaches a
 * PendingIntent to that layout's button, then pushes the same view to each widget ID.
 */
package com.bellebex.protectpronew;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

	public static final String WIDGET_ACTION_ON = "com.bellebex.protectpronew.widgeton";
	public static final String WIDGET_ACTION_OFF = "com.bellebex.protectpronew.widgetoff";

	private Setting setter;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		setter = new Setting(context);

		int widget_id;
		RemoteViews updateViews;
		final int N = appWidgetIds.length;
		
		// The service receives all widget IDs of this update through the standard extra.
		Intent clickInt = new Intent(context, WidgetService.class);
		clickInt.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		PendingIntent clickPending = PendingIntent.getService(context, 0, clickInt, 0);
		
		// Enabled state picks widget2 and its button; disabled picks widget and its button, so
		// each button ID must belong to the chosen layout.
		if(setter.isEnable()){
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget2);
			updateViews.setOnClickPendingIntent(R.id.widget2_button, clickPending);
		}else{
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			updateViews.setOnClickPendingIntent(R.id.widget_button, clickPending);
		}

		Log.i("carrot", "widget update in WidgetProvider!");

		for (int i = 0; i < N; i++) {
			widget_id = appWidgetIds[i];
			appWidgetManager.updateAppWidget(widget_id, updateViews);
		}
	}
}
