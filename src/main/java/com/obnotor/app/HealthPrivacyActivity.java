/*
 * Opens the health privacy policy page in an external viewer and finishes immediately, so this
 * screen never shows content.
 */
package com.obnotor.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Ekran polityki prywatności Health Connect — otwiera stronę i od razu się zamyka. */
public class HealthPrivacyActivity extends Activity {
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/polityka-prywatnosci.html#health-connect")));
        } catch (Exception ignored) {}
        finish();
    }
}
