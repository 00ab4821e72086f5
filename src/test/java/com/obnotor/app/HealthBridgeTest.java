/*
 * Exercises the Health Connect calls of the page bridge, calling MainActivity.Bridge as the page
 * would and reading what the page gets back. setUp fixes the clock near local noon, runs
 * HealthConnectStandIn.install before building the activity, then takes the WebView and its
 * "Android" interface from Robolectric's shadows. Tests grant permissions by index into
 * HealthBridge.PERMS, wait for answers that arrive through the WebView's last evaluated script,
 * and inspect the records held in HealthConnectStandIn.RECORDS. Times are built relative to today
 * in the default zone, so each record lands on the day the assertion expects.
 */
package com.obnotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HydrationRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthBridgeTest {
    private TimeZone zone;
    private MainActivity activity;
    private WebView web;
    private MainActivity.Bridge page;

    @Before
    public void setUp() {
        // LocalNoon.set makes local time 12:00 and some seconds, so every "today" time used below
        // (06:30, 08:00 to 09:00, 10:00) has already passed whatever the hour of the run; the old
        // zone is kept for tearDown.
        zone = LocalNoon.set();
        HealthConnectStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) shadowOf(activity).getContentView();
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        // Puts back the zone LocalNoon replaced, so later tests in the same JVM see the original
        // default.
        TimeZone.setDefault(zone);
    }

    /**
     * Each argument is an index into HealthBridge.PERMS, not a permission name: grant(0, 4) grants
     * the first and the fifth entries to the application.
     */
    private void grant(int... perms) {
        Application app = activity.getApplication();
        for (int p : perms) shadowOf(app).grantPermissions(HealthBridge.PERMS[p]);
    }

    /** What the page gets for a bridge call whose answer comes from Health Connect's thread. */
    private String answer(Runnable call) throws InterruptedException {
        // Evaluating an empty script makes the last evaluated JavaScript "", which the loop below
        // reads as "no answer yet"; without it an earlier answer in the same test would end the
        // wait at once.
        web.evaluateJavascript("", null);
        call.run();
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each time so anything posted by toPage runs; if nothing arrives the empty string is
        // returned and the caller's assertion fails.
        for (int i = 0; i < 500 && shadowOf(web).getLastEvaluatedJavascript().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * For example at(-1, 23, 0) is yesterday at 23:00 in the current default zone, which setUp has
     * already moved.
     */
    private static Instant at(int fromToday, int hour, int minute) {
        ZoneId z = ZoneId.systemDefault();
        return LocalDate.now(z).plusDays(fromToday).atTime(hour, minute).atZone(z).toInstant();
    }

    /**
     * Collects every stored record of the given type in the map's iteration order; the get(0)
     * calls below only make sense because one record of that type is expected.
     */
    private static <T> ArrayList<T> stored(Class<T> type) {
        ArrayList<T> found = new ArrayList<>();
        HealthConnectStandIn.RECORDS.values().forEach(r -> { if (type.isInstance(r)) found.add(type.cast(r)); });
        return found;
    }

    @Test
    public void statusFollowsTheGrantsAndTheRequestAsksForAllFive() {
        // With no grants the status is "none"; granting two of the five entries makes it
        // "partial".
        assertEquals("none", page.healthStatus());
        grant(0, 4);
        assertEquals("partial", page.healthStatus());
        page.healthRequest();
        shadowOf(Looper.getMainLooper()).idle();
        // The request asks for the whole HealthBridge.PERMS array, in order.
        assertArrayEquals(HealthBridge.PERMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Launch.answer(activity);
        // Once Launch.answer has delivered the result, onRequestPermissionsResult's REQ_HEALTH
        // branch reports HealthBridge.status afresh, here "ok".
        assertEquals("onNative(\"health\",\"ok\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void workoutStoresTheSessionAndItsCalories() throws Exception {
        grant(0, 1);
        long start = at(0, 10, 0).toEpochMilli();
        // The JSON uses unquoted keys and single quotes, which org.json accepts; the workout runs
        // from today 10:00 to 30 minutes later (1,800,000 ms).
        String workout = "{start:" + start + ", end:" + (start + 1_800_000) + ", title:'Nogi', kcal:250}";
        assertEquals("onNative(\"workout\",\"ok\")", answer(() -> page.writeWorkout(workout)));
        // Writing the same workout a second time still leaves one session and one calorie record,
        // two records in all as checked below.
        answer(() -> page.writeWorkout(workout)); // the same workout again replaces it
        assertEquals("Nogi", stored(ExerciseSessionRecord.class).get(0).getTitle());
        assertEquals(ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING, stored(ExerciseSessionRecord.class).get(0).getExerciseType());
        assertEquals(1, stored(ExerciseSessionRecord.class).size());
        // The 250 kcal of the workout is stored as 250,000 calories.
        assertEquals(250_000, stored(ActiveCaloriesBurnedRecord.class).get(0).getEnergy().getInCalories(), 0.001);
        assertEquals(2, HealthConnectStandIn.RECORDS.size());
    }

    @Test
    public void workoutWritesWhatItsPermissionsAllow() throws Exception {
        String workout = "{start:" + at(0, 10, 0).toEpochMilli() + ", end:0, kcal:";
        // No grants gives "denied"; with only index 1 granted, kcal 0 still gives "denied" while
        // kcal 250 gives "ok" and stores just the calorie record, with no session.
        assertEquals("onNative(\"workout\",\"denied\")", answer(() -> page.writeWorkout(workout + "250}")));
        grant(1);
        assertEquals("onNative(\"workout\",\"denied\")", answer(() -> page.writeWorkout(workout + "0}")));
        assertEquals("onNative(\"workout\",\"ok\")", answer(() -> page.writeWorkout(workout + "250}")));
        assertEquals(1, stored(ActiveCaloriesBurnedRecord.class).size());
        assertEquals(1, HealthConnectStandIn.RECORDS.size());
    }

    @Test
    public void hydrationIsStoredInLitres() throws Exception {
        // Hydration is "denied" without index 4; with it, 0 ml is still "denied" and 330 ml is
        // stored as 0.33 litres.
        assertEquals("onNative(\"hydration\",\"denied\")", answer(() -> page.writeHydration(330)));
        grant(4);
        assertEquals("onNative(\"hydration\",\"denied\")", answer(() -> page.writeHydration(0)));
        assertEquals("onNative(\"hydration\",\"ok\")", answer(() -> page.writeHydration(330)));
        assertEquals(0.33, stored(HydrationRecord.class).get(0).getVolume().getInLiters(), 1e-9);
    }

    @Test
    public void recoveryReadsSleepSinceLastEveningAndStepsPerDay() throws Exception {
        Metadata m = new Metadata.Builder().build();
        // Sleep from yesterday 23:00 to today 06:30 is 450 minutes; steps yesterday are 4000 +
        // 1000 = 5000, today 2500, and the 9999 steps from two days ago count in neither.
        HealthConnectStandIn.RECORDS.put("sleep", new SleepSessionRecord.Builder(m, at(-1, 23, 0), at(0, 6, 30)).build());
        HealthConnectStandIn.RECORDS.put("s1", new StepsRecord.Builder(m, at(-1, 10, 0), at(-1, 11, 0), 4000).build());
        HealthConnectStandIn.RECORDS.put("s2", new StepsRecord.Builder(m, at(-1, 18, 0), at(-1, 19, 0), 1000).build());
        HealthConnectStandIn.RECORDS.put("s3", new StepsRecord.Builder(m, at(0, 8, 0), at(0, 9, 0), 2500).build());
        HealthConnectStandIn.RECORDS.put("old", new StepsRecord.Builder(m, at(-2, 8, 0), at(-2, 9, 0), 9999).build());
        grant(2, 3);
        // The recovery JSON is quoted a second time by JSONObject.quote, so its own quotes reach
        // the page escaped.
        assertEquals("onNative(\"recovery\",\"{\\\"status\\\":\\\"ok\\\",\\\"sleepMin\\\":450,"
                + "\\\"stepsYesterday\\\":5000,\\\"stepsToday\\\":2500}\")", answer(page::readRecovery));
    }

    @Test
    public void recoveryMarksAMissingPermissionAndGivesZeroWithoutData() throws Exception {
        // With only index 3 granted, sleep comes back as -1 while the status stays "ok", and with
        // no step records put in this test both step counts are 0.
        grant(3);
        assertEquals("onNative(\"recovery\",\"{\\\"status\\\":\\\"ok\\\",\\\"sleepMin\\\":-1,"
                + "\\\"stepsYesterday\\\":0,\\\"stepsToday\\\":0}\")", answer(page::readRecovery));
    }
}
