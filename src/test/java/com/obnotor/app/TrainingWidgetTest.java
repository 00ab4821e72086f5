/*
 * Checks the home-screen widget drawn from the snapshot the page sends through saveWidget, using
 * Robolectric's AppWidgetManager shadow to place widgets and read their views. today is formatted
 * like the page's dates, so a day entry with that date is treated as today. Each saveWidget
 * redraws the placed widgets, and a widget placed later is drawn from the stored snapshot.
 */
package com.obnotor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TrainingWidgetTest {
    /**
     * Taken once per test instance in the default zone, the same format the snapshot's day dates
     * use.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private MainActivity activity;
    private MainActivity.Bridge page;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.Bridge) shadowOf((WebView) shadowOf(activity).getContentView())
                .getJavascriptInterface("Android");
        widgets = shadowOf(AppWidgetManager.getInstance(activity));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetsShowTheSnapshotAndOpenThePlan() {
        // The first widget is placed before any snapshot exists, so its view checked below comes
        // from the save's redraw.
        int first = widgets.createWidget(TrainingWidget.class, R.layout.widget_training);
        page.saveWidget("{streak:5, loggedIn:true, activeToday:true, labels:{streak:'dni'},"
                + " days:[{date:'" + today + "', title:'Nogi', minutes:45}]}");
        // placed after the save: the launcher's update draws it from the stored snapshot
        int second = widgets.createWidget(TrainingWidget.class, R.layout.widget_training);
        for (int id : new int[]{first, second}) {
            View widget = widgets.getViewFor(id);
            assertEquals("5", text(widget, R.id.w_streak));
            assertEquals("dni", text(widget, R.id.w_streak_label));
            // A day dated today gives the "Dziś" label, the title with a prefix, and a subtitle
            // joining the minutes with the done mark because activeToday is true.
            assertEquals("Dziś", text(widget, R.id.w_label));
            assertEquals("\uD83D\uDCAA Nogi", text(widget, R.id.w_title));
            assertEquals("45 min \u00b7 Dziś zrobione \u2713", text(widget, R.id.w_sub));
        }

        // Tapping the widget root starts MainActivity with EXTRA_OPEN "plan".
        widgets.getViewFor(first).findViewById(R.id.w_root).performClick();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("plan", tap.getStringExtra(TrainingReminders.EXTRA_OPEN));
    }

    @Test
    public void titleFollowsLoginPlanAndRestDay() {
        int id = widgets.createWidget(TrainingWidget.class, R.layout.widget_training);
        page.saveWidget("{loggedIn:false, days:[{date:'" + today + "', title:'Nogi'}]}");
        // loggedIn false shows the login prompt even when a day is planned for today.
        assertEquals("Zaloguj się, aby zobaczyć plan", text(widgets.getViewFor(id), R.id.w_title));
        page.saveWidget("{loggedIn:true, days:[], labels:{noPlan:'Brak planu'}}");
        // With no days, the title is the page's labels.noPlan text.
        assertEquals("Brak planu", text(widgets.getViewFor(id), R.id.w_title));
        page.saveWidget("{loggedIn:true, activeToday:true, days:[{date:'2000-01-01', title:'Nogi'}]}");
        // A day that is not today gives the rest-day title, and activeToday alone still fills the
        // subtitle with the done text.
        assertEquals("Dzień odpoczynku \u2013 zregeneruj się", text(widgets.getViewFor(id), R.id.w_title));
        assertEquals("Dziś zrobione \u2713", text(widgets.getViewFor(id), R.id.w_sub));
        page.saveWidget("{loggedIn:true, days:[{date:'" + today + "', minutes:0}]}");
        // A day without a title falls back to "Trening", and 0 minutes with no activeToday leaves
        // the subtitle empty.
        assertEquals("\uD83D\uDCAA Trening", text(widgets.getViewFor(id), R.id.w_title));
        assertEquals("", text(widgets.getViewFor(id), R.id.w_sub));
    }
}
