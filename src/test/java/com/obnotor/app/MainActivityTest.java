/*
 * Checks how the manifest routes intents to this app's activities and what each activity does on
 * start: MainActivity loads the page and reloads it with a "#" fragment on a new intent, and
 * HealthPrivacyActivity opens the privacy policy and finishes.
 */
package com.obnotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setPackage keeps activities of other installed apps out of the match; resolveActivity
     * returns the one entry the manifest gives for the intent.
     */
    private static ResolveInfo resolve(Intent intent) {
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    }

    @Test
    public void launcherOpensThePageAndATapOpensThePlan() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        assertEquals(MainActivity.class.getName(), resolve(launcher).activityInfo.name);
        // The launcher intent carries no EXTRA_OPEN, so the page loads without a fragment.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        WebView web = (WebView) shadowOf(app.get()).getContentView();
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());

        // the widget's or the reminder's tap, while the app is open
        app.newIntent(new Intent(app.get(), MainActivity.class)
                .putExtra(TrainingReminders.EXTRA_OPEN, "plan")
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        // newIntent goes through onNewIntent, which reloads the same WebView with "#plan" rather
        // than creating a new activity.
        assertEquals("https://app.example/#plan", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void healthConnectRationaleOpensThePolicyAndCloses() {
        Intent rationale = new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
                .addCategory("android.intent.category.HEALTH_PERMISSIONS");
        ResolveInfo info = resolve(rationale);
        assertEquals(HealthPrivacyActivity.class.getName(), info.activityInfo.name);
        // The activity requires START_VIEW_PERMISSION_USAGE, so only a caller holding that
        // permission can start it.
        assertEquals("android.permission.START_VIEW_PERMISSION_USAGE", info.activityInfo.permission);
        Activity screen = Robolectric.buildActivity(HealthPrivacyActivity.class, rationale).setup().get();
        // On start the screen asks to view the policy page at its health-connect fragment and
        // finishes itself straight away.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/polityka-prywatnosci.html#health-connect", view.getDataString());
        assertTrue(screen.isFinishing());
    }
}
