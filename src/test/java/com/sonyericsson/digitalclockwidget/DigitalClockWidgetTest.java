/*
 * Drives the clock widget through Robolectric the way the system would: a broadcast reaches the
 * provider, the provider starts DigitalClockService, and the test runs that start and then idles
 * the service's HandlerThread looper so the posted drawing work runs. ShadowAppWidgetManager then
 * yields the views each widget was given. The first start builds the service through mController,
 * and later starts reuse that same instance, with mStartId counting the starts. showClockAt moves
 * the JVM default time zone so the real clock reads a chosen time, and tearDown restores it. Work
 * is always delivered first and drained second.
 */
package com.sonyericsson.digitalclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.locks.LockSupport;

/**
 * The jobs of the widget, each started as the launcher and the system start it: a broadcast to
 * the provider, the service it starts, the service's worker thread, then what the widgets show.
 * After them, grouped, the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalClockWidgetTest {
    /**
     * Indexed by digit value, so DIGITS[9] is the drawable for a 9; assertions compare these
     * resource ids with the ones the widget's images were created from.
     */
    private static final int[] DIGITS = {
        R.drawable.widget_clock_digit_0, R.drawable.widget_clock_digit_1,
        R.drawable.widget_clock_digit_2, R.drawable.widget_clock_digit_3,
        R.drawable.widget_clock_digit_4, R.drawable.widget_clock_digit_5,
        R.drawable.widget_clock_digit_6, R.drawable.widget_clock_digit_7,
        R.drawable.widget_clock_digit_8, R.drawable.widget_clock_digit_9,
    };
    /**
     * Expected in the first position when a 12-hour hour has one digit, e.g. 9:45 pm is drawn as
     * BLANK, 9, 4, 5.
     */
    private static final int BLANK = R.drawable.widget_clock_digit_bg;

    /**
     * Captured when the test instance is built, before showClockAt changes it, so tearDown can put
     * the real zone back.
     */
    private final TimeZone mDefaultZone = TimeZone.getDefault();
    private Application mApp;
    private ShadowAppWidgetManager mWidgets;
    private ComponentName mProvider;
    /**
     * Null until the first deliver creates the service; later deliveries reuse it as a running
     * service would be reused, and it is set back to null after destroy so the next start builds a
     * fresh one.
     */
    private ServiceController<DigitalClockService> mController;
    /**
     * Pre-incremented per start command, so start ids run 1, 2, 3 within a test.
     */
    private int mStartId;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
        mProvider = new ComponentName(mApp, DigitalClockWidgetProvider.class);
        // The getInstance() object outlives each test, so the alarm time an earlier test left in
        // it is reset here.
        SettingsFacade.getInstance().setAlarmTime(0);
    }

    @After
    public void tearDown() {
        // Without this, the shifted zone from showClockAt would leak into later tests in the same
        // JVM.
        TimeZone.setDefault(mDefaultZone);
    }

    // ---- The jobs ----

    @Test
    public void placingWidgetsSavesTheirIdsAndDrawsTheTime() {
        // 21:45 in 12-hour form is 9:45 pm, giving BLANK, 9, 4, 5 and the pm image below.
        useSystemClock("12");
        showClockAt(21, 45);
        place(3, 8);

        assertEquals(new HashSet<>(Arrays.asList(3, 8)), DigitalClockService.loadWidgetIds(mApp));
        for (int id : new int[] {3, 8}) {
            assertDigits(id, BLANK, DIGITS[9], DIGITS[4], DIGITS[5]);
            assertImage(id, R.id.SeparatorView, R.drawable.widget_clock_colon);
            assertImage(id, R.id.AmView, R.drawable.widget_clock_pm_normal);
            // Formatted in the same shifted default zone the widget uses; only the start of the
            // text is compared.
            String monthAndDay = new SimpleDateFormat("MMMM d, ").format(new Date());
            assertTrue(text(id, R.id.DateTextView).startsWith(" " + monthAndDay));
            // Gone because setUp cleared the alarm time.
            assertEquals(View.GONE, view(id, R.id.AlarmIconView).getVisibility());
        }

        // Two more placed so fast that both start commands come before the worker runs.
        shadowOf(worker()).pause();
        // Without drainWorker, both start commands sit queued on the paused worker looper.
        deliver(placement(20));
        deliver(placement(21));
        drainWorker();
        // All four ids are expected, so the second queued placement must not drop the ids saved by
        // the first.
        assertEquals(new HashSet<>(Arrays.asList(3, 8, 20, 21)), DigitalClockService.loadWidgetIds(mApp));
        assertDigits(20, BLANK, DIGITS[9], DIGITS[4], DIGITS[5]);
    }

    @Test
    public void eachTickChangeAndUpdateRedrawsEveryWidget() {
        // Each assertRedrawnAfter call flips the hour setting, so a broadcast that did not redraw
        // would leave digits in the other form and fail.
        useSystemClock("24");
        showClockAt(13, 27);
        place(4, 6);

        // The running service's own receiver
        assertRedrawnAfter("12", () -> receive(new Intent(Intent.ACTION_TIME_TICK)));
        assertRedrawnAfter("24", () -> receive(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
        // The provider, which starts the service again
        assertRedrawnAfter("12", () -> start(new Intent(Intent.ACTION_TIME_CHANGED)));
        assertRedrawnAfter("24", () -> start(new Intent(Intent.ACTION_TIMEZONE_CHANGED)));
        assertRedrawnAfter("12", () -> start(new Intent(Intent.ACTION_USER_PRESENT)));
        assertRedrawnAfter("24", () -> start(new Intent(DigitalClockWidgetProvider.UPDATE_DIGITAL_CLOCK_WIDGET)));
    }

    /** Switches the system's hour setting, sends the broadcast, and sees both widgets follow. */
    private void assertRedrawnAfter(String hours, Runnable broadcast) {
        useSystemClock(hours);
        // Recomputes the zone for the current moment, so the clock still reads 13:27 even if a
        // minute has passed since the last call.
        showClockAt(13, 27);
        broadcast.run();
        for (int id : new int[] {4, 6}) {
            if (hours.equals("12")) {
                // 13:27 in 12-hour form is 1:27, so the first position is blank.
                assertDigits(id, BLANK, DIGITS[1], DIGITS[2], DIGITS[7]);
            } else {
                assertDigits(id, DIGITS[1], DIGITS[3], DIGITS[2], DIGITS[7]);
            }
        }
    }

    @Test
    public void anAlarmWithinADayIsSavedAndShown() {
        useSystemClock("24");
        showClockAt(6, 5);
        place(5);
        // One hour after 6:05 is 7:05, which falls inside the next day.
        long alarm = System.currentTimeMillis() + 60 * 60 * 1000;

        start(alarmChanged(alarm));

        assertEquals(alarm, DigitalClockService.loadAlarmTime(mApp));
        assertEquals(View.VISIBLE, view(5, R.id.AlarmIconView).getVisibility());
        assertEquals(View.VISIBLE, view(5, R.id.AlarmTextView).getVisibility());
        // 24-hour text padded with a space on each side.
        assertEquals(" 07:05 ", text(5, R.id.AlarmTextView));

        // An alarm time of 0 hides both the icon and the text.
        start(alarmChanged(0));

        assertEquals(View.GONE, view(5, R.id.AlarmIconView).getVisibility());
        assertEquals(View.GONE, view(5, R.id.AlarmTextView).getVisibility());
    }

    @Test
    public void removingAWidgetKeepsTheOthersDrawn() {
        useSystemClock("24");
        showClockAt(10, 10);
        place(1, 2);

        // Only id 1 is deleted, so id 2 must stay saved.
        start(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(mProvider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        assertEquals(new HashSet<>(Arrays.asList(2)), DigitalClockService.loadWidgetIds(mApp));

        useSystemClock("12");
        receive(new Intent(Intent.ACTION_TIME_TICK));
        // 10:10 in 12-hour form keeps two hour digits: 1, 0, 1, 0.
        assertDigits(2, DIGITS[1], DIGITS[0], DIGITS[1], DIGITS[0]);
        assertImage(2, R.id.AmView, R.drawable.widget_clock_am_normal);
        // Widget 1 keeps its last 24-hour drawing, where AmView is gone, which shows the tick did
        // not redraw it.
        assertEquals(View.GONE, view(1, R.id.AmView).getVisibility());
    }

    @Test
    public void removingTheLastWidgetClearsTheIdsKeepsTheAlarmAndStops() {
        // The digits are not checked here, so the hour setting and time zone are left as they are.
        place(7);
        long alarm = System.currentTimeMillis() + 60 * 60 * 1000;
        start(alarmChanged(alarm));

        start(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(mProvider));

        assertTrue(DigitalClockService.loadWidgetIds(mApp).isEmpty());
        assertEquals(alarm, DigitalClockService.loadAlarmTime(mApp));
        // The service stopped itself after the last widget was disabled.
        assertTrue(shadowOf(mController.get()).isStoppedBySelf());
    }

    @Test
    public void aRestartedServiceDrawsTheSavedWidgetsAndAlarm() {
        useSystemClock("24");
        place(11, 12);
        long alarm = System.currentTimeMillis() + 60 * 60 * 1000;
        start(alarmChanged(alarm));
        // The alarm held in the singleton is cleared too, so the icon can come back only from the
        // saved alarm time.
        mController.destroy();
        mController = null;
        SettingsFacade.getInstance().setAlarmTime(0);

        // With 12-hour form set, a visible AmView shows the new service redrew the saved ids.
        useSystemClock("12");
        start(new Intent(Intent.ACTION_USER_PRESENT));

        for (int id : new int[] {11, 12}) {
            assertEquals(View.VISIBLE, view(id, R.id.AmView).getVisibility());
            assertEquals(View.VISIBLE, view(id, R.id.AlarmIconView).getVisibility());
        }
    }

    // ---- The rules the jobs rest on ----

    @Test
    public void theAlarmShowsOnlyWithinTheNextDay() {
        SettingsFacade settings = SettingsFacade.getInstance();
        Calendar now = Calendar.getInstance();

        // 23 hours ahead is within the window, so the alarm is set and its text is non-empty.
        settings.setNextAlarm((Calendar) now.clone(), at(now, Calendar.HOUR, 23));
        assertTrue(settings.alarmIsSet());
        assertFalse(settings.getAlarmTime().isEmpty());

        // A minute in the past is not shown and gives empty text.
        settings.setNextAlarm((Calendar) now.clone(), at(now, Calendar.MINUTE, -1));
        assertFalse(settings.alarmIsSet());
        assertEquals("", settings.getAlarmTime());

        // Exactly one day ahead already falls outside the window.
        settings.setNextAlarm((Calendar) now.clone(), at(now, Calendar.DAY_OF_YEAR, 1));
        assertFalse(settings.alarmIsSet());
    }

    @Test
    public void alarmTextInTwelveHourForm() {
        Calendar evening = Calendar.getInstance();
        evening.set(2026, Calendar.DECEMBER, 15, 19, 5);
        assertEquals("7:05 pm", SettingsFacade.getAlarmStringFromCalendar(evening, true));

        Calendar midnight = Calendar.getInstance();
        midnight.set(2026, Calendar.DECEMBER, 15, 0, 30);
        // Hour 0 is written as 12 am, not 0.
        assertEquals("12:30 am", SettingsFacade.getAlarmStringFromCalendar(midnight, true));
    }

    @Test
    public void hourDigitsInBothForms() {
        SettingsFacade settings = SettingsFacade.getInstance();

        useSystemClock("12");
        showClockAt(0, 7);
        // Reads the clock and the hour setting; 0:07 in 12-hour form is 12:07 am, giving 1, 2, 0,
        // 7.
        settings.updateSettings(mApp);
        assertEquals(SettingsFacade.TwelveHourModes.AM, settings.getTwelveHourMode());
        assertEquals(DIGITS[1], settings.getFirstHourDigit());
        assertEquals(DIGITS[2], settings.getSecondHourDigit());
        assertEquals(DIGITS[0], settings.getFirstMinuteDigit());
        assertEquals(DIGITS[7], settings.getSecondMinuteDigit());

        useSystemClock("24");
        showClockAt(9, 5);
        settings.updateSettings(mApp);
        assertEquals(SettingsFacade.TwelveHourModes.NONE, settings.getTwelveHourMode());
        assertEquals(DIGITS[0], settings.getFirstHourDigit());
        // In 24-hour form, 9:05 keeps a leading zero instead of the blank used in 12-hour form.
        assertEquals(DIGITS[9], settings.getSecondHourDigit());
    }

    // ---- Helpers ----

    private void place(int... ids) {
        start(placement(ids));
    }

    /** The launcher binds the ids, then sends APPWIDGET_UPDATE with them. */
    private Intent placement(int... ids) {
        // Bound to the provider so AppWidgetManager accepts updates for these ids and getViewFor
        // can return their views.
        for (int id : ids) {
            mWidgets.bindAppWidgetId(id, mProvider);
        }
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    }

    /** Broadcasts the intent, runs the service start that the provider asked for, then its work. */
    private void start(Intent broadcast) {
        deliver(broadcast);
        drainWorker();
    }

    /** Broadcasts the intent and runs the service start, but not yet the work it posts. */
    private void deliver(Intent broadcast) {
        mApp.sendBroadcast(broadcast);
        // The broadcast is delivered on the main looper; idling it runs the provider, whose
        // startService call the shadow records.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the recorded start off the queue, so each delivery sees only its own start.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertNotNull("the provider started no service for " + broadcast, started);
        if (mController == null) {
            mController = Robolectric.buildService(DigitalClockService.class, started).create();
        } else {
            // A running service gets the new intent, then a start command with the next start id.
            mController.withIntent(started);
        }
        mController.startCommand(0, ++mStartId);
    }

    /** What the alarm clock broadcasts when the next alarm changes. */
    private static Intent alarmChanged(long nextAlarm) {
        // The action name and the nextAlarm extra are what the service reads the alarm time from.
        return new Intent("android.intent.action.ALARM_CHANGED").putExtra("nextAlarm", nextAlarm);
    }

    /** A broadcast that the running service's own receiver takes. */
    private void receive(Intent broadcast) {
        mApp.sendBroadcast(broadcast);
        // The service's receiver runs on the main looper and posts its drawing to the worker.
        shadowOf(Looper.getMainLooper()).idle();
        drainWorker();
    }

    private void drainWorker() {
        // Runs everything queued on the worker looper at this moment.
        shadowOf(worker()).idle();
    }

    private Looper worker() {
        // Read by reflection from the created service, so a deliver must come first.
        HandlerThread worker = ReflectionHelpers.getField(mController.get(), "mHandlerThread");
        return worker.getLooper();
    }

    private void useSystemClock(String hours) {
        // The system's hour setting, as "12" or "24".
        Settings.System.putString(mApp.getContentResolver(), Settings.System.TIME_12_24, hours);
    }

    /**
     * Picks a default time zone in which the real clock now reads hour:minute. Near the end of a
     * minute it first waits for the next one, so the test reads the same minute throughout.
     */
    private static void showClockAt(int hour, int minute) {
        // Past 50 s into a minute, waits in 0.1 s steps for the next minute, leaving at least 10 s
        // at the same minute.
        while (System.currentTimeMillis() % 60000 > 50000) {
            LockSupport.parkNanos(100000000L);
        }
        long millis = System.currentTimeMillis();
        // Minutes of the day wanted minus minutes of the day now in UTC, wrapped into 0..1439 by
        // floorMod even when negative; e.g. 21:45 is 1305, and at 10:00 UTC (600) the offset is
        // 705, giving GMT+11:45.
        long offset = Math.floorMod(hour * 60 + minute - millis / 60000 % 1440, 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(
                String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    private static Calendar at(Calendar now, int field, int amount) {
        // Cloned so the caller's now stays unchanged across its several uses.
        Calendar result = (Calendar) now.clone();
        result.add(field, amount);
        return result;
    }

    private View view(int widgetId, int viewId) {
        View widget = mWidgets.getViewFor(widgetId);
        // Null when the widget was never given views.
        assertNotNull("widget " + widgetId + " was never drawn", widget);
        View view = widget.findViewById(viewId);
        assertNotNull(view);
        return view;
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private void assertImage(int widgetId, int viewId, int drawable) {
        ImageView image = (ImageView) view(widgetId, viewId);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Compares the resource id the drawable was loaded from, not the drawable object.
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * In order: tens of hours, units of hours, tens of minutes, units of minutes.
     */
    private void assertDigits(int widgetId, int first, int second, int third, int fourth) {
        assertImage(widgetId, R.id.FirstDigitView, first);
        assertImage(widgetId, R.id.SecondDigitView, second);
        assertImage(widgetId, R.id.ThirdDigitView, third);
        assertImage(widgetId, R.id.FourthDigitView, fourth);
    }
}
