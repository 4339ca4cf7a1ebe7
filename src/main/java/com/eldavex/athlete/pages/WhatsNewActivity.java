/*
 * Shows the "what's new" screen with an up arrow that closes it. On creation it stores the app's
 * current version name under "pref_version_name", so whatever compares that preference with the
 * running version sees this version as seen.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.eldavex.athlete.KOIApplication;
import com.eldavex.athlete.R;
import com.eldavex.utils.KOIPreference;

/**
 * Shows what is new in this version and remembers it was seen, so Settings stops flagging it.
 */
public class WhatsNewActivity extends AbsBaseActivity {

    public static void callMe(Context context) {
        Intent intent = new Intent(context, WhatsNewActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_whats_new);

        Toolbar toolbar = getActionBarToolbar();
        // The title and up icon are set on the toolbar in code rather than in the layout.
        toolbar.setTitle(R.string.title_whats_new);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The version counts as seen as soon as the screen is created, whether or not the user
        // reads it.
        KOIPreference.put("pref_version_name", KOIApplication.versionName);
    }

    @Override
    protected void logScreen() {
    }
}
