/*
 * Runs the clock widgets' work on one background thread. It tracks the set of placed widget ids
 * and keeps them, with the next alarm time, in a private preferences file. It rebuilds every
 * widget's RemoteViews from SettingsFacade values. Commands arrive from DigitalClockWidgetProvider
 * through onStartCommand as an integer type extra, and minute ticks and configuration changes
 * arrive through a receiver registered in onCreate; each becomes a Runnable posted to the same
 * Handler. Because the id set and alarm time are loaded by the first Runnable posted in onCreate,
 * later Runnables find them already loaded. The static helpers let other code read and write the
 * same preferences with any Context.
 */
package com.sonyericsson.digitalclockwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Service that keeps the digital clock widgets updated. The widgets
 * show the time in nice color digits on your homescreen.
 */
public class DigitalClockService extends Service {

   /**
    * APPWIDGET_ID_PREFIX is the prefix for APPWIDGET_ID_X
    */
    static final String APPWIDGET_ID_PREFIX = "com.sonyericsson.digitalclockwidget.APPWIDGET_ID_";

   /**
    * APPWIDGET_IDS_COUNT is the key of the number of
    * APPWIDGET_ID_X entries in the preferences file.
    * The prefix + number is the key for the corresponding id in the
    * preferences file.
    */
    static final String APPWIDGET_IDS_COUNT = "com.sonyericsson.digitalclockwidget.APPWIDGET_IDS_COUNT";

   /**
    * ALARM_TIME contains the time for the next alarm.
    */
    static final String ALARM_TIME = "com.sonyericsson.digitalclockwidget.ALARM_TIME";

   /**
    * DIGITAL_CLOCK_WIDGET_PREFERENCES is the name of the preferences file
    * used to save the alarm time and the widget ids.
    */
    static final String DIGITAL_CLOCK_WIDGET_PREFERENCES = "com.sonyericsson.digitalclockwidget.DIGITAL_CLOCK_WIDGET_PREFERENCES";

    /**
     * Source of the digit drawables, date, alarm text and 12-hour state used when drawing; it is
     * fetched again on the worker thread at start-up.
     */
    private SettingsFacade mSettings = SettingsFacade.getInstance();
    /* Handler and HandlerThread used to postpone the update from the broadcast receiver */
    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * Ids of the widgets to redraw; null until the load Runnable posted in onCreate has run, and
     * read and changed by Runnables on the worker thread.
     */
    private HashSet<Integer> mWidgetIdList = null;
    private BroadcastReceiver mReceiver = null;
    /**
     * A new UpdateRunner or DeleteRunner is made per command, so a queued runner keeps its own id
     * array even if another command arrives before it runs.
     */
    private UpdateRunner mUpdateRunner;
    private DeleteRunner mDeleteRunner;
    private Runnable mDisableRunner;
    private Runnable mGeneralReceiveRunner;
    private AlarmRunner mAlarmRunner;
    /**
     * Refreshed before each batch of updates; updateAllWidgets draws nothing while it is null.
     */
    private AppWidgetManager mLastAppWidgetManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // One worker thread serialises all loading, saving and drawing, so those steps run in the
        // order they were posted.
        mHandlerThread = new HandlerThread("com.sonyericsson.digitalclockwidget.worker_thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mAlarmRunner = new AlarmRunner();
        // Used when the last widget is removed: wipes the saved ids (keeping the alarm time) and
        // stops the service.
        mDisableRunner = new Runnable() {
            @Override
            public void run() {
                clearSavedData();
                stopSelf();
            }
        };
        mGeneralReceiveRunner = new Runnable() {
            @Override
            public void run() {
                mLastAppWidgetManager = AppWidgetManager.getInstance(DigitalClockService.this.getBaseContext());
                updateAllWidgets();
            }
        };

        // Posted before any command can be posted, so the id set and alarm time are in place
        // before any runner touches them; an onUpdate arriving right after creation adds to the
        // loaded set rather than to null.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSettings = SettingsFacade.getInstance();
                mSettings.setAlarmTime(loadAlarmTime());
                mWidgetIdList = loadWidgetIds();
            }
        });

        /* Creating the broadcast receiver */
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers
                // registered in code, so this receiver is registered here rather than declared in
                // the manifest.
                if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)
                    || action.equals(Intent.ACTION_TIME_TICK)) {
                     mHandler.post(mGeneralReceiveRunner);
                }
            }
        };

        /* Creating and setting the intent filter*/
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);

        // Stays registered for the service's lifetime and is removed in onDestroy.
        getBaseContext().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {

        getBaseContext().unregisterReceiver(mReceiver);
        // The worker thread ends once the work already posted has run.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandlerThread.quit();
            }
        });

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as when the system restarts the service, or a missing type extra falls
        // back to a plain redraw of every widget.
        int lastIntentType = DigitalClockWidgetProvider.SERVICE_REGULAR_UPDATE;

        if (intent != null) {
            lastIntentType = intent.getIntExtra(DigitalClockWidgetProvider.SERVICE_INTENT_TYPE,
                                   DigitalClockWidgetProvider.SERVICE_REGULAR_UPDATE);
        }
        mLastAppWidgetManager = AppWidgetManager.getInstance(DigitalClockService.this.getBaseContext());

        switch (lastIntentType) {
            case DigitalClockWidgetProvider.SERVICE_ALARM_CHANGED: {
                // Without an intent the stored alarm time becomes 0.
                long millis = 0;

                if (intent != null) {
                    millis = intent.getLongExtra("nextAlarm", 0);
                }

                // The time goes into mSettings at once on the calling thread; the posted runner
                // only saves it and redraws.
                mAlarmRunner.setMillis(millis);
                mHandler.post(mAlarmRunner);
                break;
            }
            case DigitalClockWidgetProvider.SERVICE_REGULAR_UPDATE:
                mHandler.post(mGeneralReceiveRunner);
                break;
            case DigitalClockWidgetProvider.SERVICE_ON_UPDATE: {
                int[] appWidgetIds = null;

                if (intent != null) {
                    appWidgetIds = intent.getIntArrayExtra(DigitalClockWidgetProvider.SERVICE_APP_WIDGET_IDS);
                }

                // A missing id array drops the command; nothing is posted.
                if (appWidgetIds != null) {
                    mUpdateRunner = new UpdateRunner();
                    mUpdateRunner.setWidgetIds(appWidgetIds);
                    mHandler.post(mUpdateRunner);
                }
                break;
            }
            case DigitalClockWidgetProvider.SERVICE_DELETE: {
                int[] appWidgetIds = null;

                if (intent != null) {
                    appWidgetIds = intent.getIntArrayExtra(DigitalClockWidgetProvider.SERVICE_APP_WIDGET_IDS);
                }

                if (appWidgetIds != null) {
                    mDeleteRunner = new DeleteRunner();
                    mDeleteRunner.setWidgetIds(appWidgetIds);
                    mHandler.post(mDeleteRunner);
                }
                break;
            }
            case DigitalClockWidgetProvider.SERVICE_DISABLED:
                mHandler.post(mDisableRunner);
                break;
            default:
                break;
        }
        // The service is not restarted after being killed; the provider's next startService call
        // brings it back.
        return START_NOT_STICKY;
    }


    /**
     * Refreshes the time and format values in mSettings, then pushes one RemoteViews to each
     * stored id; it draws nothing until both the manager and the id set exist.
     */
    void updateAllWidgets() {

        mSettings.updateSettings(DigitalClockService.this.getBaseContext());

        if (mLastAppWidgetManager != null && mWidgetIdList != null) {
            for (Iterator<Integer> iter = mWidgetIdList.iterator(); iter.hasNext(); ) {
                updateAppWidget(DigitalClockService.this.getBaseContext(), mLastAppWidgetManager, iter.next());
            }
        }
    }

    /**
     * This updates the actual views from the RemoteViews.
     * @param context The context to use.
     * @param appWidgetManager The widget manager to use.
     * @param appWidgetId The widget ID.
     */
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // A fresh RemoteViews is built for each widget, although every widget gets the same
        // content.
        RemoteViews views = updateView(context);

        // And remember to update the widget UI!
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    /**
     * Updates the view in RemoteViews.
     *
     * @param context The context to use
     * @return The updated remote views.
     */
    private RemoteViews updateView(Context context) {
        // Create RemoteViews
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.digitalclockwidget_provider);

        // GONE rather than INVISIBLE, so the alarm icon and text take no layout space when no
        // alarm is set.
        if (mSettings.alarmIsSet()) {
            views.setViewVisibility(R.id.AlarmIconView, View.VISIBLE);
            views.setViewVisibility(R.id.AlarmTextView, View.VISIBLE);
            views.setTextViewText(R.id.AlarmTextView,
                    " " + mSettings.getAlarmTime() + " ");
        } else {
            views.setViewVisibility(R.id.AlarmIconView, View.GONE);
            views.setViewVisibility(R.id.AlarmTextView, View.GONE);
        }

        // In 24-hour mode the AM/PM image is removed; in 12-hour mode it shows the AM or the PM
        // drawable according to getTwelveHourMode.
        if (mSettings.is12HourFormat()) {
            views.setViewVisibility(R.id.AmView, View.VISIBLE);
            if (mSettings.getTwelveHourMode() == SettingsFacade.TwelveHourModes.AM) {
                views.setImageViewResource(R.id.AmView,
                        R.drawable.widget_clock_am_normal);
            } else {
                views.setImageViewResource(R.id.AmView,
                        R.drawable.widget_clock_pm_normal);
            }
        } else {
            views.setViewVisibility(R.id.AmView, View.GONE);
        }

        views.setTextViewText(R.id.DateTextView, " " + mSettings.getDate() + " ");

        // The four digit views and the separator each get a drawable id from mSettings, the hour
        // digits in the first two views and the minute digits in the last two.
        views.setImageViewResource(R.id.FirstDigitView,
                mSettings.getFirstHourDigit());
        views.setImageViewResource(R.id.SecondDigitView,
                mSettings.getSecondHourDigit());
        views.setImageViewResource(R.id.SeparatorView, mSettings.getSeparator());
        views.setImageViewResource(R.id.ThirdDigitView,
                mSettings.getFirstMinuteDigit());
        views.setImageViewResource(R.id.FourthDigitView,
                mSettings.getSecondMinuteDigit());
        return views;
    }

    private void saveAlarmTime(long millis) {
        saveAlarmTime(millis, DigitalClockService.this.getBaseContext());
    }

    /**
     * commit writes synchronously, so the time is on disk before this returns.
     */
    static void saveAlarmTime(long millis, Context baseContext) {
        SharedPreferences preferences = baseContext.getSharedPreferences(
        DIGITAL_CLOCK_WIDGET_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(ALARM_TIME, millis);
        editor.commit();
    }

    private long loadAlarmTime() {
        return loadAlarmTime(DigitalClockService.this.getBaseContext());
    }

    /**
     * Returns 0 when no alarm time was ever saved.
     */
    static long loadAlarmTime(Context baseContext) {
        SharedPreferences preferences = baseContext.getSharedPreferences(
        DIGITAL_CLOCK_WIDGET_PREFERENCES, Context.MODE_PRIVATE);

        return preferences.getLong(ALARM_TIME, 0);
    }

    /**
     * Writes the count and then each id under the prefix plus 0..count-1, in set iteration order;
     * a null set writes nothing. Keys left from a larger earlier save are not removed but are
     * never read, because loading stops at the count: saving 3 ids and then 2 leaves the key
     * ending in 2 in the file, while loading reads only the keys ending in 0 and 1.
     */
    static void saveWidgetIds(HashSet<Integer> appWidgetIds,  Context context) {

        if (appWidgetIds != null) {
            SharedPreferences preferences = context.getSharedPreferences(DIGITAL_CLOCK_WIDGET_PREFERENCES,
                                                                         Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            int count = appWidgetIds.size();
            editor.putInt(APPWIDGET_IDS_COUNT, count);
            int i = 0;
            for (Iterator<Integer> iter = appWidgetIds.iterator(); iter.hasNext(); ) {
                editor.putInt(APPWIDGET_ID_PREFIX + i, iter.next());
                i++;
            }
            editor.commit();
        }
    }

    private void saveWidgetIds(HashSet<Integer> appWidgetIds) {
        saveWidgetIds(appWidgetIds, DigitalClockService.this.getBaseContext());
    }

    /**
     * Rebuilds the set from the count and the indexed keys; a missing key reads as -1 and is
     * skipped, and with no saved count the result is an empty set, never null.
     */
    static HashSet<Integer> loadWidgetIds(Context baseContext) {
        SharedPreferences preferences = baseContext.getSharedPreferences(DIGITAL_CLOCK_WIDGET_PREFERENCES,
                                                                         Context.MODE_PRIVATE);

        HashSet<Integer> values = new HashSet<Integer>();

        if (preferences != null) {
            int count = preferences.getInt(APPWIDGET_IDS_COUNT, 0 /* No ids saved, count = 0 */);

            for (int i = 0; i < count; i++) {
                int currentId = preferences.getInt(APPWIDGET_ID_PREFIX + i, -1);
                if (currentId != -1) {
                    values.add(currentId);
                }
            }
        }

        return values;
    }

    private HashSet<Integer> loadWidgetIds() {
        return loadWidgetIds(DigitalClockService.this.getBaseContext());
    }

    private void clearSavedData() {
        clearSavedData(DigitalClockService.this.getBaseContext());
    }

    /**
     * The alarm time is read before the clear and written back afterwards, so every other key,
     * including the widget ids and their count, is dropped.
     */
    static void clearSavedData(Context baseContext) {
        SharedPreferences preferences = baseContext.getSharedPreferences(DIGITAL_CLOCK_WIDGET_PREFERENCES,
                                                                         Context.MODE_PRIVATE);
        long alarmTime = preferences.getLong(ALARM_TIME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        editor.putLong(ALARM_TIME, alarmTime);
        editor.commit();
    }

    /**
     * Handles SERVICE_ON_UPDATE: merges the given ids into the set, where the HashSet ignores
     * duplicates. It saves the whole set and then redraws every widget, not only the new ones.
     */
    private class UpdateRunner implements Runnable {
        private int[] mWidgetIds = null;

        public void setWidgetIds(int[] widgetIds) {
            mWidgetIds = widgetIds;
        }

        @Override
        public void run() {

            for (int i = 0; i < mWidgetIds.length; i++) {
                mWidgetIdList.add(mWidgetIds[i]);
            }

            saveWidgetIds(mWidgetIdList);

            updateAllWidgets();
        }
    }

    /**
     * Handles SERVICE_DELETE: removes the given ids, ignoring any that are not present, and saves
     * the smaller set; no redraw is done.
     */
    private class DeleteRunner implements Runnable {
        private int[] mWidgetIds = null;

        public void setWidgetIds(int[] widgetIds) {
            mWidgetIds = widgetIds;
        }

        @Override
        public void run() {

            for (int i = 0; i < mWidgetIds.length; i++) {
                mWidgetIdList.remove(mWidgetIds[i]);
            }
            saveWidgetIds(mWidgetIdList);
        }
    }

    /**
     * Handles SERVICE_ALARM_CHANGED: setMillis updates mSettings immediately, while run saves the
     * value read back from mSettings and redraws so the alarm row is shown or hidden.
     */
    private class AlarmRunner implements Runnable {
        public void setMillis(long millis) {
            mSettings.setAlarmTime(millis);
        }

        @Override
        public void run() {
            saveAlarmTime(mSettings.getLongAlarmTime());
            updateAllWidgets();
        }
    }
}
