/*
 * Shows the privacy policy layout under a toolbar whose up icon closes the screen.
 */
package com.eldavex.athlete.pages;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.eldavex.athlete.R;

/**
 * Shows the privacy policy (opened from Settings).
 */
public class PrivacyPolicyActivity extends AbsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_privacy_policy);

        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(R.string.title_privacy_policy);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Empty, so the base class's logScreen step does nothing for this screen.
     */
    @Override
    protected void logScreen() {
    }
}
