/*
 * Hosts the settings screen: a toolbar that finishes on up-navigation and a PreferenceFragment
 * built from an XML preference set. The activity decides, from the athlete's sport ids, whether
 * notification settings appear, and passes that choice in the fragment's arguments. The fragment
 * removes the account category every time and the notification category when notifications are
 * off. It also wires analytics, links, sign-out and a version entry. Sign-out unregisters the push
 * token on the server, then logs out and finishes the activity, whether or not the request
 * succeeds.
 */
package com.eldavex.athlete.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.eldavex.athlete.R;
import com.eldavex.network.apis.NotificationsAPI;
import com.eldavex.network.models.Sport;
import com.eldavex.network.models.TokenUnregisteration;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIAnalytics;
import com.eldavex.utils.KOIPreference;
import com.eldavex.widgets.KOICustomPreference;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class SettingsActivity extends AbsBaseActivity {
    private static final String SHOW_NOTIFICATION_EXTRA = "show_notification";

    // Sport ids for which notifications are supported
    public static final int[] NOTIFICATION_SUPPORTED_SPORT_IDS = new int[]{1, 3, 5};

    public static void callMe(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_settings);

        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(R.string.title_settings);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The flag is worked out on each create, but the fragment is only added the first time.
        PreferenceFragment fragment = SettingsFragment.getInstance(showNotification());

        // After re-creation the FragmentManager brings back the earlier fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment).commit();
        }
    }

    @Override
    public void logScreen() {
    }

    private boolean showNotification() {
        // true if any of the athlete's sports supports notifications
        for (Integer sportId : Sport.getCurrentUserAthleteSportIds()) {
            for (Integer id : NOTIFICATION_SUPPORTED_SPORT_IDS) {
                // sportId is an Integer; id is boxed, so equals compares values.
                if (sportId.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Static, so it points at the preference from the last fragment set up, and onResume can
         * reach it later.
         */
        private static KOICustomPreference mVersionPreference;

        public static PreferenceFragment getInstance(boolean showNotification) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(SHOW_NOTIFICATION_EXTRA, showNotification);

            PreferenceFragment f = new SettingsFragment();
            f.setArguments(bundle);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be loaded before findPreference can find the categories below.
            setupSimplePreferencesScreen();
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            PreferenceCategory account = (PreferenceCategory) findPreference("pref_key_account_settings");
            preferenceScreen.removePreference(account);
            PreferenceCategory notificationCategory = (PreferenceCategory) findPreference("pref_key_notification_settings");
            // The argument set by getInstance decides if the notification category stays.
            if (!getArguments().getBoolean(SHOW_NOTIFICATION_EXTRA)) {
                preferenceScreen.removePreference(notificationCategory);
            }
            Preference breakdownPreference = findPreference("pref_key_new_breakdowns");
            if(breakdownPreference!=null){
            // This replaces the change listener set in setupSimplePreferencesScreen, so this one
            // sends the analytics event.
            breakdownPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Map<String, Object> properties = new HashMap<>();
                            properties.put("Setting", "New Breakdown Notifications");
                            properties.put("Value", (Boolean) newValue ? "On" : "Off");
                            KOIAnalytics.getInstance().trackMap("App Settings Changed", properties);
                            return true;
                        }
                    }
            );
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            if (mVersionPreference != null) {
                // TextUtils.equals accepts null, so a missing stored version name also picks the
                // "what's new" layout, as in setupSimplePreferencesScreen.
                if (!TextUtils.equals(KOIPreference.getString("pref_version_name"), "2.2.3")) {
                    mVersionPreference.setLayoutResource(R.layout.koi_custom_preference_whats_new_athlete);
                } else {
                    mVersionPreference.setLayoutResource(R.layout.koi_custom_preference);
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }

        /**
         * Loads the preferences and sets up their listeners.
         */
        private void setupSimplePreferencesScreen() {
            addPreferencesFromResource(R.xml.preferences);

            CheckBoxPreference notification = (CheckBoxPreference) findPreference("pref_key_new_breakdowns");
            notification
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // A CheckBoxPreference passes its new value as a Boolean, so the
                            // unboxing cast holds.
                            boolean isEnabled = (boolean) newValue;

                            Map<String, Object> properties = new HashMap<>();
                            properties.put("Settings", "New breakdown Notifications");
                            properties.put("Value", (isEnabled ? "On" : "Off"));
                            KOIAnalytics.getInstance().trackMap("App Settings Changed", properties);

                            // Returning true lets the checkbox keep its new value.
                            return true;
                        }
                    });

            Preference signOut = findPreference("pref_key_sign_out");
            // The sign-out entry shows the stored user email as its summary.
            signOut.setSummary(KOIPreference.getString("user_email"));
            signOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    unregisterToken();
                    return true;
                }
            });

            Preference terms = findPreference("pref_key_terms");
            terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.terms_url)));
                    startActivity(intent);
                    return true;
                }
            });

            Preference privacy = findPreference("pref_key_privacy");
            privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            Preference eldavex = findPreference("pref_key_visit_web");
            eldavex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.eldavex_url)));
                    startActivity(intent);
                    return true;
                }
            });

            Preference googlePlay = findPreference("pref_key_visit_store");
            googlePlay
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(getString(R.string.store_url)));
                            startActivity(intent);
                            return true;
                        }
                    });

            mVersionPreference = (KOICustomPreference) findPreference("pref_key_version");
            // The summary is built from the literal "2.2.3" and the value 40, formatted by
            // pref_version_description.
            mVersionPreference.setSummary(getString(R.string.pref_version_description, "2.2.3",
                    String.valueOf(40)));
            // The "what's new" layout shows until "pref_version_name" holds exactly "2.2.3".
            if (!KOIPreference.contains("pref_version_name") ||
                    !KOIPreference.getString("pref_version_name")
                            .equals("2.2.3")) {
                mVersionPreference.setLayoutResource(R.layout.koi_custom_preference_whats_new_athlete);
            }
            mVersionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    WhatsNewActivity.callMe(getActivity());
                    return true;
                }
            });
        }

        private void unregisterToken() {
            // The activity is taken before the request so the success callback can use it. The
            // failure callback looks it up again and checks it for null.
            final AbsBaseActivity activity = (AbsBaseActivity) getActivity();
            final ProgressDialog progressDialog =
                    ProgressDialog.show(activity, "", getString(R.string.progress_signing_out), true);
            Integer userId = User.getCurrentUser().id;
            final String token = KOIPreference.getString("fcm_token");
            NotificationsAPI.unregisterToken(userId, token)
                    .enqueue(new retrofit2.Callback<TokenUnregisteration>() {
                        @Override
                        public void onResponse(Call<TokenUnregisteration> call,
                                               Response<TokenUnregisteration> response) {
                            progressDialog.dismiss();
                            TokenUnregisteration unregisterationResponse = response.body();
                            // Logout runs before the success flag is read, so the user is signed
                            // out whether or not the server removed the token.
                            activity.logout();

                            if (unregisterationResponse.meta.get("success")) {
                                Timber.d("Film home: Token unregistered successfully");
                                // The token is stored again under "fcm_token" after logout has
                                // run.
                                KOIPreference.put("fcm_token", token);
                            } else {
                                Timber.d("Film home: Token failed to unregister");
                            }
                            activity.finish();
                        }

                        @Override
                        public void onFailure(Call<TokenUnregisteration> call, Throwable t) {
                            t.printStackTrace();
                            progressDialog.dismiss();

                            // This local shadows the outer activity, so getActivity() may be null
                            // if the fragment has detached.
                            AbsBaseActivity activity = (AbsBaseActivity) getActivity();
                            if (activity != null) {
                                activity.logout();
                                activity.finish();
                            }
                        }
                    });
        }
    }
}
