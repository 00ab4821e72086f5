/*
 * Turns a schedule pushed from the WebView into daily training notifications. save() stores the
 * JSON and calls scheduleNext(), which keeps a single alarm at the plan time on the earliest
 * future plan date. When that alarm fires, onReceive() shows the day's notification through
 * notifyDay() and schedules the next alarm. The snooze button sends ACTION_SNOOZE, which removes
 * the notification and sets a one-hour ACTION_SNOOZED alarm carrying the same date. Day images
 * arrive separately through saveImage(), and loadImage() reads them back while the notification is
 * built.
 */
package com.obnotor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Przypomnienia o treningu. Harmonogram przychodzi z WebView i trafia do
 * SharedPreferences; AlarmManager budzi odbiornik o godzinie z planu
 * (lokalna strefa czasu telefonu), a ten pokazuje powiadomienie dnia.
 * Obrazy dni zapisuje {@link #saveImage} w pamięci urządzenia.
 *
 * Harmonogram (JSON):
 *   {on, time:"HH:MM", snooze, open, channel,
 *    days:[{date,title,text,body,sub,blocks:[...],img}]}
 */
public class TrainingReminders extends BroadcastReceiver {

    /**
     * The schedule is stored as the raw string from the WebView and is parsed again on every use.
     */
    private static final String PREFS = "training_reminders";
    private static final String KEY = "plan";
    /**
     * One fixed id means each new reminder replaces the last one, and snooze can cancel it without
     * tracking ids.
     */
    private static final int NOTIF_ID = 1001;
    /**
     * These actions are matched in onReceive(). Together with different request codes (0 remind, 2
     * snoozed, 3 snooze button), they keep the PendingIntents separate.
     */
    static final String ACTION_REMIND = "com.obnotor.app.TRAINING_REMINDER";
    static final String ACTION_SNOOZE = "com.obnotor.app.TRAINING_SNOOZE";
    static final String ACTION_SNOOZED = "com.obnotor.app.TRAINING_SNOOZED";
    /** Intent-extra niosące datę dnia (yyyy-MM-dd). */
    private static final String EXTRA_DATE = "date";
    private static final long SNOOZE = 60L * 60 * 1000; // 1 h
    /** Maksymalne spóźnienie alarmu, po którym powiadomienie jest pomijane. */
    private static final long LATE_MAX = 6L * 60 * 60 * 1000; // 6 h
    /**
     * Channel id used from Android 8 on. notifyDay() creates this channel on each notification and
     * deletes the "training" channel.
     */
    private static final String CHANNEL = "training_v2";
    private static final int ACCENT = 0xFF22D3EE;

    /** Extra wskazujące ekran, który ma otworzyć aplikacja. */
    static final String EXTRA_OPEN = "com.obnotor.app.OPEN";

    /** Zapis harmonogramu z WebView i zaplanowanie najbliższego alarmu. */
    static void save(Context context, String schedule) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so scheduleNext() already reads the new schedule.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, schedule).apply();
        scheduleNext(context);
    }

    /** Zapis obrazu dnia przekazanego z WebView jako Base64. */
    static void saveImage(final Context context, String id, final String data) {
        // id trafia do nazwy pliku, więc dopuszczamy tylko bezpieczne znaki
        if (id == null || !id.matches("[a-z0-9-]{1,40}")) return;
        // Overwrites any earlier image with the same id. loadImage() later finds it through a
        // day's img value.
        try (FileOutputStream osStream = new FileOutputStream(imageFile(context, id))) {
            osStream.write(Base64.decode(data, Base64.DEFAULT));
        } catch (Exception ignored) {
            // nieudany zapis obrazu pomijamy
        }
    }

    /** Plik ze zdjęciem o podanym id. */
    private static File imageFile(Context context, String id) {
        // The id pattern checked in saveImage() allows no path separators, so the file always
        // stays directly in the app's files directory.
        return new File(context.getFilesDir(), "fig_" + id + ".img");
    }

    /**
     * A missing or malformed schedule gives an empty object, so callers see "on" as false and do
     * nothing.
     */
    private static JSONObject load(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Czas dnia w lokalnej strefie urządzenia. */
    private static long timeOf(String date, String hhmm) throws Exception {
        // The date parse and the Calendar both use the device's default time zone, so the result
        // is the plan time on the phone's clock. "18:05" sets hour 18 and minute 5 on the parsed
        // day. A time without ':' or a date that cannot be parsed throws, and callers then skip
        // that day.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date day = fmt.parse(date);
        String[] parts = hhmm.split(":");
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Extras are not part of PendingIntent matching. A later call with the same code and action
     * therefore reuses the same PendingIntent, and FLAG_UPDATE_CURRENT replaces its stored date.
     */
    private static PendingIntent broadcast(Context context, int code, String action, String date) {
        Intent intent = new Intent(context, TrainingReminders.class).setAction(action);
        if (date != null) {
            intent.putExtra(EXTRA_DATE, date);
        }
        return PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Planuje najbliższy przyszły alarm spośród dni z planu, o godzinie z planu. */
    static void scheduleNext(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // Cancelling first leaves at most one reminder alarm. The date extra is null because the
        // remind path reads today's date when the alarm fires.
        PendingIntent pending = broadcast(context, 0, ACTION_REMIND, null);
        alarmManager.cancel(pending);
        JSONObject schedule = load(context);
        if (!schedule.optBoolean("on", false)) {
            // przypomnienia wyłączone — kasujemy też odłożone
            alarmManager.cancel(broadcast(context, 2, ACTION_SNOOZED, null));
            return;
        }

        // Both here and in notifyDay(), a missing time defaults to "08:00", so the two agree on
        // the planned moment.
        String time = schedule.optString("time", "08:00");
        JSONArray days = schedule.optJSONArray("days");
        if (days == null) return;
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (int i = 0; i < days.length(); i++) {
            try {
                long when = timeOf(days.getJSONObject(i).getString("date"), time);
                // Picks the earliest date whose plan time is still strictly in the future; the
                // days need not be sorted. At 09:00 with time "08:00", today's entry is skipped
                // and the next listed date wins.
                if (when > now && when < next) {
                    next = when;
                }
            } catch (Exception ignored) {
                // błędna data w planie — pomijamy dzień
            }
        }
        // When no day is in the future, no alarm is set until save() or onReceive() runs again.
        if (next == Long.MAX_VALUE) return;
        // alarm niedokładny, ale dozwolony także w trybie uśpienia
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_SNOOZE.equals(action)) {
            // odłożenie — usuwamy powiadomienie i ponawiamy je za godzinę dla tego samego dnia
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Uses code 2, the same PendingIntent that scheduleNext() cancels when reminders
                // are off. A second snooze replaces the first instead of adding another alarm.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + SNOOZE,
                        broadcast(context, 2, ACTION_SNOOZED, intent.getStringExtra(EXTRA_DATE)));
            }
            return;
        }
        // A snoozed reminder skips the lateness window and returns before rescheduling, so the
        // regular alarm stays as it was.
        if (ACTION_SNOOZED.equals(action)) {
            notifyDay(context, intent.getStringExtra(EXTRA_DATE), true);
            return;
        }
        if (ACTION_REMIND.equals(action)) {
            // Today is read from the clock when the alarm fires. That is why notifyDay() checks
            // that this moment is close to the plan time.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            notifyDay(context, today, false);
        }
        // po każdym zdarzeniu planujemy kolejny alarm i odświeżamy widget
        scheduleNext(context);
        // Any other action also reaches this point and only reschedules and refreshes the widget.
        try {
            TrainingWidget.updateAll(context);
        } catch (Exception ignored) {
            // błąd widgetu nie blokuje przypomnień
        }
    }

    /**
     * Finds the plan entry whose date equals the given day, then builds and posts a single
     * notification. A call that comes from snooze bypasses the timing window.
     */
    private static void notifyDay(Context context, String today, boolean fromSnooze) {
        JSONObject schedule = load(context);
        if (!schedule.optBoolean("on", false) || today == null) return;
        JSONArray days = schedule.optJSONArray("days");
        if (days == null) return;
        JSONObject day = null;
        for (int i = 0; i < days.length(); i++) {
            JSONObject entry = days.optJSONObject(i);
            if (entry != null && today.equals(entry.optString("date"))) {
                day = entry;
                break;
            }
        }
        // dnia nie ma w planie — nie pokazujemy powiadomienia
        if (day == null) return;

        if (!fromSnooze) {
            try {
                // alarm przed czasem albo spóźniony o ponad LATE_MAX — pomijamy
                long planned = timeOf(today, schedule.optString("time", "08:00"));
                long late = System.currentTimeMillis() - planned;
                // The allowed window runs from one minute early to LATE_MAX late. With plan time
                // 08:00, 07:59:30 and 13:59 pass, while 07:58 and 14:01 are dropped.
                if (late < -60_000L || late > LATE_MAX) return;
            } catch (Exception e) {
                return;
            }
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // areNotificationsEnabled() is false when the user has blocked the app's notifications,
        // and then nothing is built.
        if (nm == null || !nm.areNotificationsEnabled()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so this runs safely on
            // every notification and keeps the label in step with "channel".
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    schedule.optString("channel", "Trening"),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(ACCENT);
            nm.createNotificationChannel(channel);
            nm.deleteNotificationChannel("training"); // stary kanał
        }

        // dotknięcie otwiera plan w aplikacji
        PendingIntent open = PendingIntent.getActivity(
                context, 1,
                new Intent(context, MainActivity.class)
                        .putExtra(EXTRA_OPEN, "plan")
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // --- treść: tytuł, krótki opis i lista bloków -------------------------------------------
        String header = day.optString("title", "Trening");
        // "text" wins over "body". When neither is present the collapsed line is empty.
        String shortLine = day.optString("text", day.optString("body", ""));
        StringBuilder full = new StringBuilder();
        JSONArray blocks = day.optJSONArray("blocks");
        if (blocks != null) {
            for (int i = 0; i < blocks.length(); i++) {
                // Blocks are joined on one line with a padded separator between entries, and none
                // before the first.
                if (full.length() > 0) full.append("  \u203a  ");
                full.append(blocks.optString(i));
            }
        }

        // The constructor that takes a channel exists only from API 26. Older versions use the
        // plain one and rely on setPriority.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        // Tapping the notification and the first action both open the plan. The snooze action
        // carries this day's date, so the re-shown reminder is for the same day even after
        // midnight.
        builder.setSmallIcon(R.drawable.ic_stat_training)
                .setColor(ACCENT)
                .setContentTitle(header)
                .setContentText(shortLine)
                .setSubText(day.optString("sub", null))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_HIGH)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, R.drawable.ic_stat_training),
                        schedule.optString("open", "Otwórz plan"), open).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, R.drawable.ic_stat_training),
                        schedule.optString("snooze", "Za godzinę"),
                        broadcast(context, 3, ACTION_SNOOZE, today)).build());

        // details is the expanded text used when there is no image: the short line, a newline,
        // then the joined blocks.
        StringBuilder details = new StringBuilder(shortLine);
        if (full.length() > 0) details.append('\n').append(full);

        // img holds an id given earlier to saveImage(). An empty or unknown id means no picture.
        Bitmap picture = loadImage(context, day.optString("img", ""));
        if (picture != null) {
            // Passing null to bigLargeIcon hides the square icon in the expanded view, so it
            // appears only in the collapsed one.
            builder.setLargeIcon(square(picture, 192));
            builder.setStyle(new Notification.BigPictureStyle()
                    .bigPicture(picture)
                    .bigLargeIcon((Bitmap) null)
                    .setSummaryText(full.length() > 0 ? full.toString() : shortLine));
        } else {
            // bez obrazu: ikona aplikacji i rozwijany tekst
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher));
            builder.setStyle(new Notification.BigTextStyle().bigText(details.toString()));
        }

        // bez uprawnienia do powiadomień notify może rzucić SecurityException
        try {
            nm.notify(NOTIF_ID, builder.build());
        } catch (SecurityException ignored) {
            // brak uprawnienia — pomijamy
        }
    }

    /** Wczytuje obraz z pamięci urządzenia i wpisuje go w ciemne płótno 800×400. */
    private static Bitmap loadImage(Context context, String id) {
        if (id == null || id.isEmpty()) return null;
        File file = imageFile(context, id);
        if (!file.exists()) return null;
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (source == null) return null;
        int width = 800;
        int height = 400;
        Bitmap canvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas draw = new Canvas(canvas);
        draw.drawColor(Color.parseColor("#020617"));
        // Scales to fit inside the canvas. A 1600×400 source gives scale min(0.5, 1.0) = 0.5 and
        // is drawn 800×200 starting at y 100, with bands above and below.
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int w = Math.round(source.getWidth() * scale);
        int h = Math.round(source.getHeight() * scale);
        draw.drawBitmap(source, null,
                new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        return canvas;
    }

    /** Kadruje bitmapę do środkowego kwadratu i skaluje ją do podanego rozmiaru. */
    private static Bitmap square(Bitmap source, int size) {
        // An 800×400 input gives edge 400, cropped from x 200, then scaled to size×size with
        // filtering.
        int edge = Math.min(source.getWidth(), source.getHeight());
        Bitmap cropped = Bitmap.createBitmap(source,
                (source.getWidth() - edge) / 2, (source.getHeight() - edge) / 2, edge, edge);
        return Bitmap.createScaledBitmap(cropped, size, size, true);
    }
}
