/*
 * Draws a home-screen widget from a JSON snapshot that the app hands to save(). save() stamps the
 * snapshot with the current local day, stores it and redraws every placed instance. onUpdate() and
 * updateAll() both build their views through views(), which reads the stored snapshot. It chooses
 * the title and subtitle from the login state, today's plan entry and the done flag. Display texts
 * come from the snapshot's labels object, with built-in defaults for any missing key.
 */
package com.obnotor.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Widget ekranu startowego: seria dni i trening na dziś, na podstawie danych
 * zapisanych przez {@link #save}.
 *
 * Format (JSON):
 *   {streak:n, loggedIn:b, activeToday:b, labels:{…}, days:[{date,title,minutes}]}
 */
public class TrainingWidget extends AppWidgetProvider {

    /**
     * Kept apart from the reminder preferences. It holds one key, "data".
     */
    private static final String PREFS = "training_widget";

    /** Zapis danych widgetu i odświeżenie wszystkich jego instancji. */
    static void save(Context context, String data) {
        // savedDay = dzień zapisu, żeby flaga activeToday nie przechodziła na kolejne dni
        try {
            // Input that is not JSON skips the stamp and is stored as given. views() then falls
            // back to an empty state.
            org.json.JSONObject o = new org.json.JSONObject(data);
            o.put("savedDay", new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date()));
            data = o.toString();
        } catch (Exception ignored) {
        }
        // apply() updates the in-memory preferences at once, so updateAll() below already renders
        // the new data.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("data", data).apply();
        updateAll(context);
    }

    /** Odświeża wszystkie instancje widgetu. */
    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName host = new ComponentName(context, TrainingWidget.class);
        // With no widget placed there is nothing to redraw, so save() then only stores the data.
        int[] ids = manager.getAppWidgetIds(host);
        if (ids == null || ids.length == 0) return;
        for (int id : ids) {
            // views() rereads the preferences for each instance, and every instance shows the same
            // content.
            manager.updateAppWidget(id, views(context));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            // Redraws from whatever was saved last. A new local day can therefore change the title
            // without a new save.
            manager.updateAppWidget(id, views(context));
        }
    }

    /**
     * Builds the content from the stored snapshot and the device's current local date each time it
     * is called.
     */
    private static RemoteViews views(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_training);
        org.json.JSONObject state;
        try {
            state = new org.json.JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("data", "{}"));
        } catch (Exception e) {
            state = new org.json.JSONObject();
        }
        org.json.JSONObject labels = state.optJSONObject("labels");
        if (labels == null) labels = new org.json.JSONObject(); // brak etykiet — teksty domyślne

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        views.setTextViewText(R.id.w_streak, String.valueOf(state.optInt("streak", 0)));
        views.setTextViewText(R.id.w_streak_label, labels.optString("streak", "dni serii"));
        views.setTextViewText(R.id.w_label, labels.optString("today", "Dziś"));

        String title;
        String sub = "";
        // Checks run in this order: not logged in, then no days at all, then no entry for today (a
        // rest day), then today's entry.
        if (!state.optBoolean("loggedIn", false)) {
            title = labels.optString("login", "Zaloguj się, aby zobaczyć plan");
        } else {
            org.json.JSONArray days = state.optJSONArray("days");
            org.json.JSONObject todayDay = null;
            if (days != null) {
                for (int i = 0; i < days.length(); i++) {
                    org.json.JSONObject d = days.optJSONObject(i);
                    if (d != null && today.equals(d.optString("date"))) {
                        todayDay = d;
                        break;
                    }
                }
            }
            if (days == null || days.length() == 0) {
                title = labels.optString("noPlan", "Nie masz jeszcze planu treningowego");
            } else {
                // dzisiejszego dnia nie ma w planie — dzień odpoczynku
                if (todayDay == null) {
                    title = labels.optString("rest", "Dzień odpoczynku \u2013 zregeneruj się");
                } else {
                    title = "\uD83D\uDCAA " + todayDay.optString("title", "Trening");
                    // Minutes show only when positive: 45 gives "45 min", while 0 or a missing
                    // value leaves the subtitle empty.
                    if (todayDay.optInt("minutes", 0) > 0) {
                        sub = todayDay.optInt("minutes") + " min";
                    }
                }
            }
            // "zrobione" tylko, gdy dane zapisano dzisiaj
            if (state.optBoolean("activeToday", false)
                    && today.equals(state.optString("savedDay", today))) {
                // A missing savedDay defaults to today, so data without the stamp still counts as
                // done. The done label is appended to the minutes with a separator, or stands
                // alone when there are no minutes.
                sub = sub.isEmpty() ? labels.optString("done", "Dziś zrobione \u2713")
                        : sub + " \u00b7 " + labels.optString("done", "Dziś zrobione \u2713");
            }
        }
        views.setTextViewText(R.id.w_title, title);
        views.setTextViewText(R.id.w_sub, sub);
        // dotknięcie widgetu otwiera plan w aplikacji
        android.app.PendingIntent open = android.app.PendingIntent.getActivity(
                context, 7,
                new Intent(context, MainActivity.class)
                        .putExtra(TrainingReminders.EXTRA_OPEN, "plan")
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        // Request code 7 keeps this PendingIntent apart from the notification's (code 1), even
        // though both open the same activity with the same extra.
        views.setOnClickPendingIntent(R.id.w_root, open);
        return views;
    }
}
