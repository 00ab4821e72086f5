/*
 * Drives the training reminders through page.saveReminders and checks the alarms in Robolectric's
 * AlarmManager shadow and the notifications shown when they fire. A plan is JSON with "on", "time"
 * and "days", each day holding a yyyy-MM-dd date, title, text, blocks and an optional img id.
 * Because LocalNoon puts the clock at 12:00 and some seconds, a "12:00" plan has already passed
 * for today, so scheduling skips to the next day, and other plan times show how far late or early
 * an alarm may fire. Expected times come from at(), which uses the same default zone.
 */
package com.obnotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class TrainingRemindersTest {
    private TimeZone zone;
    private MainActivity.Bridge page;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Without LocalNoon the expected trigger days below would depend on the hour of the run;
        // the zone it replaced is put back in tearDown.
        zone = LocalNoon.set();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.Bridge) shadowOf((WebView) shadowOf(activity).getContentView())
                .getJavascriptInterface("Android");
        alarms = activity.getSystemService(AlarmManager.class);
        notifications = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Formats in the default zone, the same zone at() and the scheduling use, so a day's date
     * matches the alarm day.
     */
    private static String date(int fromToday) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at(fromToday, 0, 0));
    }

    /**
     * Seconds and milliseconds are zeroed so the result equals a scheduled trigger time exactly:
     * at(1, 12, 0) is tomorrow at 12:00:00.000.
     */
    private static long at(int fromToday, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static JSONObject day(int fromToday, String title) throws Exception {
        return new JSONObject().put("date", date(fromToday)).put("title", title)
                .put("text", "Rozgrzewka").put("blocks", new JSONArray().put("Przysiad").put("Wykrok"));
    }

    /**
     * "on" is true here; a plan is switched off by overwriting it with "on": false.
     */
    private static String plan(String time, JSONObject... days) throws Exception {
        return new JSONObject().put("on", true).put("time", time).put("days", new JSONArray(days)).toString();
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /**
     * The shadow delivers the alarm's PendingIntent; idling the main looper runs the broadcast it
     * sends before the test reads notifications.
     */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void alarmAtPlanTimeShowsTheDaysNotification() throws Exception {
        page.saveReminders(plan("12:00", day(0, "Nogi"), day(1, "Plecy")));
        // Today's 12:00 has just passed, so the one alarm is tomorrow's.
        assertEquals(1, scheduled().size());
        // Today's 12:00 is some seconds past, so the alarm goes to tomorrow at 12:00.
        assertEquals(at(1, 12, 0), scheduled().get(0).triggerAtTime);

        // The alarm set yesterday for today fires at the plan time.
        fire(scheduled().get(0));
        // Fired now, the alarm shows today's day, "Nogi", and not tomorrow's "Plecy".
        Notification n = shown().get(0);
        assertEquals("Nogi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rozgrzewka", n.extras.getString(Notification.EXTRA_TEXT));
        // The big text is the day's text followed on a new line by its blocks joined with a
        // separator.
        assertEquals("Rozgrzewka\nPrzysiad  \u203a  Wykrok", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Otwórz plan", n.actions[0].title);
        assertEquals("Za godzinę", n.actions[1].title);
        // The content intent carries EXTRA_OPEN "plan", which MainActivity.open turns into the
        // "#plan" fragment.
        assertEquals("plan", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(TrainingReminders.EXTRA_OPEN));
        // After firing, exactly one alarm is still scheduled.
        assertEquals(1, scheduled().size());
    }

    @Test
    public void snoozeShowsTheSameDayAnHourLater() throws Exception {
        page.saveReminders(plan("12:00", day(0, "Nogi"), day(1, "Plecy")));
        fire(scheduled().get(0));
        // before is taken just before the snooze tap, so the tolerance below only has to cover the
        // time between tap and scheduling.
        long before = System.currentTimeMillis();
        shown().get(0).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The snooze action removes the shown notification.
        assertTrue(shown().isEmpty());

        ScheduledAlarm snoozed = scheduled().stream().filter(a -> TrainingReminders.ACTION_SNOOZED
                .equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
        // The snoozed alarm is about one hour (3,600,000 ms) after the tap, within 5 seconds.
        assertTrue(Math.abs(snoozed.triggerAtTime - before - 3_600_000L) < 5_000L);
        fire(snoozed);
        assertEquals("Nogi", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dayImageShowsAsBigPicture() throws Exception {
        // A 1600 by 400 bitmap is 4:1; it is sent as base64 PNG under id "nogi-1", the id the
        // day's img then names.
        Bitmap bitmap = Bitmap.createBitmap(1600, 400, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        page.saveImage("nogi-1", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        page.saveReminders(plan("12:00", day(0, "Nogi").put("img", "nogi-1"), day(1, "Plecy")));
        fire(scheduled().get(0));
        Notification n = shown().get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        // the 4:1 photo sits in the 2:1 canvas (scaled down by the notification)
        assertEquals(picture.getWidth(), 2 * picture.getHeight());
    }

    @Test
    public void bootSetsTheAlarmAgainAndOffCancelsBoth() throws Exception {
        page.saveReminders(plan("12:00", day(0, "Nogi"), day(1, "Plecy")));
        // Cancelling the alarm leaves only the stored plan; the boot broadcast must schedule
        // tomorrow's 12:00 again from it.
        alarms.cancel(scheduled().get(0).operation); // a restart clears the alarms
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at(1, 12, 0), scheduled().get(0).triggerAtTime);

        fire(scheduled().get(0));
        shown().get(0).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // After a snooze two alarms exist, the daily one and the snoozed one, and saving the plan
        // with "on": false removes both.
        assertEquals(2, scheduled().size());
        page.saveReminders(new JSONObject(plan("12:00", day(1, "Plecy"))).put("on", false).toString());
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void earliestFutureDayWinsWhateverTheOrder() throws Exception {
        // Days come out of order, one with a past date and one whose date "jutro" is not
        // yyyy-MM-dd; today's 12:00 has passed and there is no day 1, so the earliest future alarm
        // is day 2.
        page.saveReminders(plan("12:00", day(3, "C"), day(-1, "Wczoraj"), day(0, "Dziś"),
                new JSONObject().put("date", "jutro"), day(2, "B")));
        assertEquals(at(2, 12, 0), scheduled().get(0).triggerAtTime);
        // Only past days and today's passed time leave no alarm at all.
        page.saveReminders(plan("12:00", day(-2, "Dawno"), day(0, "Dziś")));
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void reminderOutsideTheLatenessWindowIsDropped() throws Exception {
        // Fired near 12:00, a 05:00 plan is about seven hours late and a 12:03 plan about three
        // minutes early, and neither shows; a 07:00 plan, about five hours late, does.
        page.saveReminders(plan("05:00", day(0, "Za późno"), day(1, "Jutro")));
        fire(scheduled().get(0));
        page.saveReminders(plan("12:03", day(0, "Za wcześnie")));
        fire(scheduled().get(0));
        assertTrue(shown().isEmpty());
        page.saveReminders(plan("07:00", day(0, "W oknie"), day(1, "Jutro")));
        fire(scheduled().get(0));
        assertEquals("W oknie", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
