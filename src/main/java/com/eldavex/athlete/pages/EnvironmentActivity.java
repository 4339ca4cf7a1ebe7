package com.eldavex.athlete.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eldavex.Config;
import com.eldavex.athlete.R;
import com.eldavex.utils.KOIPreference;

/**
 * Hidden screen (five taps on the login screen's version) to set the service's base URL and a
 * debug "sign in as" e-mail. Saving returns RESULT_OK with the boolean extra "debug_mode".
 */
public class EnvironmentActivity extends AbsBaseActivity {
    public static final String EXTRA_DEBUG_MODE = "debug_mode";

    private EditText mUrlView;
    private EditText mLoginAsView;
    private CheckBox mDebugModeView;

    public static void callMe(Activity activity) {
        activity.startActivityForResult(new Intent(activity, EnvironmentActivity.class), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_environment);

        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(R.string.title_environment);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mUrlView = (EditText) findViewById(R.id.environment_url);
        mLoginAsView = (EditText) findViewById(R.id.environment_login_as);
        mDebugModeView = (CheckBox) findViewById(R.id.environment_debug_mode);

        mUrlView.setText(KOIPreference.getString("pref_environment_https_url"));
        mLoginAsView.setText(KOIPreference.getString("pref_environment_login_as_email"));
        mDebugModeView.setChecked(Config.DEBUGGABLE);

        findViewById(R.id.environment_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    protected void logScreen() {
    }

    /**
     * An empty URL keeps the current one; an empty e-mail clears the override.
     */
    private void save() {
        String url = mUrlView.getText().toString().trim();
        if (!TextUtils.isEmpty(url)) {
            // the API paths are relative to a base URL ending in "/"
            KOIPreference.put("pref_environment_https_url", url.endsWith("/") ? url : url + "/");
        }
        String loginAs = mLoginAsView.getText().toString().trim();
        KOIPreference.put("pref_environment_login_as_email", TextUtils.isEmpty(loginAs) ? null : loginAs);

        Intent data = new Intent();
        data.putExtra(EXTRA_DEBUG_MODE, mDebugModeView.isChecked());
        setResult(RESULT_OK, data);
        finish();
    }
}
