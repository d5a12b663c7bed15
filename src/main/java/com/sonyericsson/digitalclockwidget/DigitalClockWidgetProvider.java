/*
 * Turns widget and system broadcasts into startService calls to DigitalClockService, tagging each
 * intent with one of the SERVICE_* type codes that the service's onStartCommand switches on.
 * Update and delete events carry the affected widget ids. Time, timezone, user-present and custom
 * update broadcasts all map to a plain redraw, and alarm changes forward the next alarm time. The
 * provider keeps no state of its own.
 */
package com.sonyericsson.digitalclockwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * DigitalClockWidgetProvider forwards the widget events to DigitalClockService.
 * This widget shows the time in nice color digits on your homescreen.
 */
public class DigitalClockWidgetProvider extends AppWidgetProvider {
    /**
     * Extra keys read by DigitalClockService; both sides must use the same strings.
     */
    static final String SERVICE_APP_WIDGET_IDS = "com.sonyericsson.digitalclockwidget.SERVICE_APP_WIDGET_IDS";
    static final String SERVICE_INTENT_TYPE = "com.sonyericsson.digitalclockwidget.SERVICE_INTENT_TYPE";

    /**
     * The type codes must stay distinct because the service switches on them; 0 is also what the
     * service assumes when the extra is missing.
     */
    static final int SERVICE_REGULAR_UPDATE = 0;
    static final int SERVICE_ALARM_CHANGED = 1;
    static final int SERVICE_DELETE = 2;
    static final int SERVICE_DISABLED = 3;
    static final int SERVICE_ON_UPDATE = 4;

    static final boolean LOGV_ENABLED = false;
    static final String UPDATE_DIGITAL_CLOCK_WIDGET =
            "com.sonyericsson.digitalclockwidget.UPDATE_DIGITAL_CLOCK_WIDGET";
    static final String LOGTAG = "DigitalClockWidget";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Intent serviceIntent = new Intent(context, DigitalClockService.class);
        serviceIntent.putExtra(SERVICE_APP_WIDGET_IDS, appWidgetIds);
        serviceIntent.putExtra(SERVICE_INTENT_TYPE, SERVICE_DELETE);
        context.startService(serviceIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Intent serviceIntent = new Intent(context, DigitalClockService.class);
        serviceIntent.putExtra(SERVICE_APP_WIDGET_IDS, appWidgetIds);
        serviceIntent.putExtra(SERVICE_INTENT_TYPE, SERVICE_ON_UPDATE);
        context.startService(serviceIntent);
    }

    /**
    * Tell the service that the last widget is gone
    */
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Intent serviceIntent = new Intent(context, DigitalClockService.class);
        // No ids are sent; the service clears its saved ids while keeping the alarm time, then
        // stops itself.
        serviceIntent.putExtra(SERVICE_INTENT_TYPE, SERVICE_DISABLED);
        context.startService(serviceIntent);
    }
    /**
    * On time, timezone, user present or alarm changes update our UI
    */
    public void onReceive(Context context, Intent intent) {
        boolean startService = true;
        Intent serviceIntent = new Intent(context, DigitalClockService.class);

            // Unknown actions, including the standard widget broadcasts, go to
            // AppWidgetProvider.onReceive, which dispatches them to onUpdate, onDeleted or
            // onDisabled above; those start the service themselves, so no second start happens
            // here.
            String receivedAction = intent.getAction();

            if (receivedAction.equals(DigitalClockWidgetProvider.UPDATE_DIGITAL_CLOCK_WIDGET)) {
                serviceIntent.putExtra(SERVICE_INTENT_TYPE, SERVICE_REGULAR_UPDATE);
            } else if(receivedAction.equals(Intent.ACTION_TIME_CHANGED)) {
                serviceIntent.putExtra(SERVICE_INTENT_TYPE, SERVICE_REGULAR_UPDATE);
            } else if(receivedAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                 serviceIntent.putExtra(SERVICE_INTENT_TYPE, SERVICE_REGULAR_UPDATE);
            } else if(receivedAction.equals(Intent.ACTION_USER_PRESENT)){
                serviceIntent.putExtra(SERVICE_INTENT_TYPE, SERVICE_REGULAR_UPDATE);
            } else if (receivedAction.equals("android.intent.action.ALARM_CHANGED")){
                long millis = intent.getLongExtra("nextAlarm", 0);
                serviceIntent.putExtra("nextAlarm", millis);
                serviceIntent.putExtra(SERVICE_INTENT_TYPE, SERVICE_ALARM_CHANGED);
            } else {
                super.onReceive(context, intent);
                startService = false;
            }
            if (startService) {
                context.startService(serviceIntent);
            }
    }
}
