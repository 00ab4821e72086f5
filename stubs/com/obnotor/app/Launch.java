/*
 * Stand-in for the phone: the start of the app on this machine, not a part of the app. Robolectric
 * is the Android host here, and this JUnit class does the host's part and no more. It starts
 * MainActivity as the launcher does (with EXTRA_OPEN from -Dopen when given) and prints the URL
 * that the WebView loaded. Then it plays the page: each line of the file named by -Dcalls is a
 * JSON array of a bridge method's name and its arguments. It calls that method, lets the main
 * looper and pending callbacks run, answers the permission requests as a user who allows them,
 * and prints what the method returned and each onNative call that the shell made. The phone's
 * Health Connect is HealthConnectStandIn, installed before the app starts.
 *
 *   mvn -B test -Dtest=Launch -Dcalls=calls.txt [-Dopen=plan]
 */
package com.obnotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.PageWebView.class)
public class Launch {

    /** The page's side of the WebView: prints each script that the shell runs in it. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page <- " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        HealthConnectStandIn.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) launcher.putExtra(TrainingReminders.EXTRA_OPEN, open);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView web = (WebView) shadowOf(activity).getContentView();
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());

        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) return;
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.trim().isEmpty()) continue;
            JSONArray call = new JSONArray(line);
            Method method = Arrays.stream(bridge.getClass().getMethods())
                    .filter(m -> m.getName().equals(call.optString(0))
                            && m.getParameterCount() == call.length() - 1)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no bridge method: " + line));
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                args[i] = type == double.class ? call.getDouble(i + 1)
                        : call.isNull(i + 1) ? null : call.getString(i + 1);
            }
            System.out.println("page -> " + line);
            Object result = method.invoke(bridge, args);
            if (method.getReturnType() != void.class) System.out.println("returned " + result);
            settle(activity);
        }
    }

    /** Runs the main looper, the background callbacks and the user's answers for a while. */
    private void settle(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("user allows " + String.join(", ", request.requestedPermissions));
                answer(activity);
            }
            Thread.sleep(25);
        }
    }

    /**
     * The user allows the activity's last permission request, delivered as the system does: the
     * permissions are granted, then the result reaches onRequestPermissionsResult.
     */
    static void answer(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
