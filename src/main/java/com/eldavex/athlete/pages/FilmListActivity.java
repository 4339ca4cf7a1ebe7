/*
 * Hosts the film home list and its game-type filter. On create it seeds two notification
 * preferences and registers a bus handler that refreshes the list on FilmListUpdateEvent. It then
 * asks the site config service for the minimum app version, and only a passing check builds the
 * toolbar spinner. Each spinner choice becomes a game-type filter array, which initListFragment
 * passes to the list fragment. A failed config call is retried once silently before a blocking
 * retry dialog appears, and a stored push token not yet saved remotely is sent after a
 * notification preference is set.
 */
package com.eldavex.athlete.pages;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldavex.Config;
import com.eldavex.athlete.KOIApplication;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.NotificationsAPI;
import com.eldavex.network.apis.SiteConfigAPI;
import com.eldavex.network.models.DataObject;
import com.eldavex.network.models.RequestObject;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.User;
import com.eldavex.network.models.V3GameRelation;
import com.eldavex.network.models.V3SiteConfig;
import com.eldavex.utils.KOIAnalytics;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.KOIUtils;
import com.eldavex.utils.events.DataLoadedEvent;
import com.eldavex.utils.events.FilmListUpdateEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class FilmListActivity extends AbsListActivity
        implements FilmListFragment.Callbacks {
    /**
     * Log tag for the spinner setup and selection messages.
     */
    private static final String TAG = KOILogUtils.makeLogTag(FilmListActivity.class);

    /**
     * Created in trySetUpActionBarSpinner, so it stays null until the site config check passes;
     * onAccountChangeRequested tests for that.
     */
    private Spinner mSpinnerView;

    /**
     * Built empty in onCreate and filled only when the spinner is set up; its item order is what
     * getTag maps spinner positions back to.
     */
    private FilmFilterSpinnerAdapter mTopLevelSpinnerAdapter;

    // Spinner position and tracking
    private int prevSelection;

    /**
     * Game-type codes for the list request: null until the first spinner selection, an empty array
     * for ALL, otherwise string forms of KOIGameType ordinals.
     */
    private String[] gameTypeFilter;
    /**
     * Allows one silent retry of the site config call; once cleared, each later failure shows the
     * error dialog, and nothing sets it back to true after a success in this activity.
     */
    private boolean isFirstSiteConfigFailure;

    private OttoBusEventHandler ottoBusEventHandler;

    /**
     * Kept as its own object so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private class OttoBusEventHandler {
        @Subscribe public void onFilmListUpdated(FilmListUpdateEvent e) {
            onRefreshFilmList();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing film home in the task
     * instead of stacking another copy on top.
     */
    public static void callMe(Context context) {
        Intent intent = new Intent(context, FilmListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    protected int getContentViewRes() { return R.layout.a_film_home; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each switch is defaulted to on only when no value is stored, so an earlier user choice
        // is never overwritten.
        if (!KOIPreference.contains("pref_key_new_breakdowns")) {
            KOIPreference.put("pref_key_new_breakdowns", true);
        }
        if (!KOIPreference.contains("pref_key_notification_sound")) {
            KOIPreference.put("pref_key_notification_sound", true);
        }

        mTopLevelSpinnerAdapter = new FilmFilterSpinnerAdapter(true);
        prevSelection = AdapterView.INVALID_POSITION;

        // Registration lasts until onDestroy, so refresh events are handled for the whole life of
        // the activity.
        ottoBusEventHandler = new OttoBusEventHandler();
        eventBus.register(ottoBusEventHandler);
        // Reset before the first call so this launch gets its one silent retry.
        isFirstSiteConfigFailure = true;
        checkForUpdatesAndFeatureFlags();
        String token = KOIPreference.getString("fcm_token");
        boolean isTokenSavedRemotely = KOIPreference.get("fcm_token_saved_remotely", false);
        // Runs on every create until a token has been registered. The saved-remotely flag is set
        // only in registerToken's successful response, so a failure is retried on the next launch.
        if (!TextUtils.isEmpty(token) && !isTokenSavedRemotely) {
            Timber.d("Film home: Setting preference");
            setPreference(token);
        }
    }

    /**
     * Fetches the site config for client id 4 and picks the start-up path. If the current version
     * is below the minimum, the screen is blocked by an update dialog; otherwise the update flags
     * are set and the filter spinner is built, which in turn loads the list. A missing body, an
     * error status, a missing minimum version or a transport failure all go to
     * onSiteConfigFailure.
     */
    private void checkForUpdatesAndFeatureFlags() {
        Map<String, String> options = new HashMap<>();
        options.put("filter[clientId]", "4");
        SiteConfigAPI.getSiteConfig(options, V3SiteConfig.class).enqueue(new Callback<V3SiteConfig>() {
            @Override
            public void onResponse(Call<V3SiteConfig> call, Response<V3SiteConfig> response) {
                V3SiteConfig siteConfig = response.body();
                if (!response.isSuccessful() || siteConfig == null || siteConfig.mMinimumVersion == null) {
                    onSiteConfigFailure();
                } else {
                    // Forced-update path: the dialog can be neither cancelled nor auto-dismissed,
                    // and the spinner is not built, so no list loads behind it.
                    if (KOIUtils.isCurrentVersionBelowMinimum(KOIApplication.versionName, siteConfig.mMinimumVersion)) {
                        new MaterialDialog.Builder(FilmListActivity.this)
                                .title(R.string.forced_update_dialog_title)
                                .content(R.string.forced_update_dialog_content)
                                .autoDismiss(false)
                                .cancelable(false)
                                .positiveText(R.string.update)
                                .neutralText(Config.DEBUGGABLE? "Sign Out" : "")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        KOIUtils.openGooglePlay(FilmListActivity.this);
                                    }

                                    @Override
                                    public void onNeutral(MaterialDialog dialog) {
                                        // The sign-out button only gets text in debuggable builds,
                                        // and this check limits the action to those builds as
                                        // well.
                                        if (Config.DEBUGGABLE) {
                                            logout();
                                            LoginActivity.callMe(FilmListActivity.this);
                                            finish();
                                        }
                                    }
                                })
                                .show();
                        // Reports that loading finished without data, since no list will load on
                        // this path.
                        eventBus.post(new DataLoadedEvent(false));
                    } else {
                        // If the version passes the minimum but isCurrentVersionBelowMinimum
                        // reports it below the planned force-upgrade version, only the suggestion
                        // flag is raised; nothing here clears SUGGEST_UPDATE.
                        if (siteConfig.mPlannedForceUpgradeVersion != null) {
                            if (KOIUtils.isCurrentVersionBelowMinimum(KOIApplication.versionName, siteConfig.mPlannedForceUpgradeVersion)) {
                                Config.SUGGEST_UPDATE = true;
                            }
                        }
                        Config.FORCED_UPDATE = false;
                        onUpdateChecked();
                        // Setting the adapter makes the spinner fire its first onItemSelected, and
                        // that callback is what first loads the list.
                        trySetUpActionBarSpinner();
                    }
                }
            }

            @Override
            public void onFailure(Call<V3SiteConfig> call, Throwable t) {
                t.printStackTrace();
                onSiteConfigFailure();
            }
        });
    }

    /**
     * The first failure retries quietly. The second and later failures show a blocking dialog
     * whose retry button calls the check again, so each failed retry brings the dialog back.
     */
    private void onSiteConfigFailure() {
        if (isFirstSiteConfigFailure) {
            isFirstSiteConfigFailure = false;
            checkForUpdatesAndFeatureFlags();
        } else {
            // An exception while building or showing the dialog is only logged, leaving the screen
            // without a list.
            try {
                new MaterialDialog.Builder(FilmListActivity.this)
                        .title(R.string.error_api_call_failed_title)
                        .content(R.string.error_api_call_failed_content)
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.retry_site_config)
                        .neutralText(R.string.contact_support)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                checkForUpdatesAndFeatureFlags();
                                // autoDismiss is off, so the dialog is closed by hand after the
                                // new request has been queued.
                                dialog.dismiss();
                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                super.onNeutral(dialog);
                                // ACTION_SENDTO with a bare mailto: URI offers only apps that
                                // handle email; address, subject and a message with device model
                                // and Android release travel as extras.
                                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
                                intent.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.fe_support_subject));
                                // The app version in the message is KOIApplication.versionName.
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        getString(R.string.support_message,
                                                Build.MODEL,
                                                Build.VERSION.RELEASE,
                                                KOIApplication.versionName));
                                startActivity(Intent.createChooser(intent, getString(R.string.support_client)));
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus holds no handler for a destroyed
        // activity.
        eventBus.unregister(ottoBusEventHandler);
    }

    @Override
    public void logScreen() {
    }

    /**
     * Clears the cached selected game, then opens breakdowns in FilmActivity. Raw film opens only
     * on WiFi, or when the WiFi-only preference (on by default) is off. For example, on mobile
     * data with the preference unset, only a warning toast is shown and nothing opens.
     */
    @Override
    public void onFilmSelected(V3GameRelation item) {
        KOIPreference.put("selected_game", null);
        if (item.isBreakdown()) {
            FilmActivity.callMe(this, item.getId());
        }
        else {
            KOIUtils.NetworkStatus connectivity = KOIUtils.getConnectivity();
            if (connectivity != KOIUtils.NetworkStatus.WIFI && KOIPreference.get("pref_key_wifi", true)) {
                KOIToastUtils.toast(this, R.string.raw_film_wifi_warning);
            } else {
                RawFilmActivity.callMe(this, item.getId());
            }
        }
    }

    @Override
    protected int getSelfNavDrawerItem() { return NAVDRAWER_ITEM_FILM; }

    @Override
    protected void onAccountChangeRequested(Role role) {
        super.onAccountChangeRequested(role);
        // Re-applies the current filter for the new account. An invalid position (-1 when nothing
        // is selected) makes getTag return null, and then nothing reloads. Before the site config
        // has built the spinner there is no filter yet; the spinner's first callback loads the list.
        if (mSpinnerView != null) {
            onGameFilterSelected(mTopLevelSpinnerAdapter.getTag(mSpinnerView.getSelectedItemPosition()));
        }
    }

    @Override
    protected void refresh() {
        // Reloads without touching mFilterArguments, so the filter last stored by initListFragment
        // stays in effect.
        reloadListFragment();
    }

    /**
     * Stores the current filter in the list arguments before reloading; onGameFilterSelected calls
     * this only after updateGameTypeFilter has set the array.
     */
    @Override
    protected void initListFragment() {
        mFilterArguments.putStringArray("game_type", gameTypeFilter);
        reloadListFragment();
    }

    /**
     * Runs only on a passing site config check. It refills the adapter with three options,
     * inflates the spinner layout into the toolbar, and attaches the listener that turns each
     * selection into a filter and a list reload.
     */
    private void trySetUpActionBarSpinner() {
        Toolbar toolbar = getActionBarToolbar();

        KOILogUtils.LOGD(TAG, "Configuring Action Bar spinner.");
        mTopLevelSpinnerAdapter.clear();

        // This order fixes the positions: 0 ALL, 1 BREAKDOWN, 2 SCOUTING.
        mTopLevelSpinnerAdapter.addItem(FilmOption.ALL, R.string.actionbar_spinner_all, R.drawable.ic_all, false, 0);
        mTopLevelSpinnerAdapter.addItem(FilmOption.BREAKDOWN, R.string.actionbar_spinner_breakdowns, R.drawable.ic_regular, false, 0);
        mTopLevelSpinnerAdapter.addItem(FilmOption.SCOUTING, R.string.actionbar_spinner_scouting, R.drawable.ic_scouting, false, 0);

        // Add the spinner container to the toolbar
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_spinner, toolbar, false);
        // The container fills the toolbar's space in both directions.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toolbar.addView(view, lp);

        // Add spinner to Action Bar
        mSpinnerView = ButterKnife.findById(view, R.id.actionbar_spinner);
        mSpinnerView.setAdapter(mTopLevelSpinnerAdapter);

        mSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a change of position acts, so a repeated callback for the same item does
                // not reload. The first callback, while prevSelection is still INVALID_POSITION
                // (-1), loads the list but sends no analytics. For example, -1 then 0 loads ALL
                // quietly; a later pick of 2 loads SCOUTING and tracks "Scouting & Scrimmages".
                boolean doAnalytics = true;
                if (prevSelection != position) {
                    if (prevSelection < 0) {
                        doAnalytics = false;
                    }
                    prevSelection = position;
                    KOILogUtils.LOGD(TAG, mTopLevelSpinnerAdapter.getTitle(position) + " selected");

                    FilmOption option = mTopLevelSpinnerAdapter.getTag(position);
                    // The filter must be set before onGameFilterSelected, whose initListFragment
                    // reads gameTypeFilter.
                    updateGameTypeFilter(option);
                    onGameFilterSelected(option);

                    if (doAnalytics) {
                        String name = "";
                        if (option.equals(FilmOption.ALL)) {
                            name = "All Film";
                        }
                        else if (option.equals(FilmOption.SCOUTING)) {
                            name = "Scouting & Scrimmages";
                        }
                        else if (option.equals(FilmOption.BREAKDOWN)) {
                            name = "Regular Games";
                        }
                        // One analytics event per user-made filter change, named by the chosen
                        // option.
                        Map<String, Object> properties = new HashMap<>();
                        properties.put("Film Filter Names", name);
                        KOIAnalytics.getInstance().trackMap("Film Home Filtered", properties);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Gives the header bar the theme's primary color once the spinner is in place.
        findViewById(R.id.headerbar).setBackgroundColor(KOIResourceUtils.getColor(R.color.theme_primary));
    }

    /**
     * A null option, as getTag returns for an out-of-range position, is ignored so the list is not
     * reloaded.
     */
    private void onGameFilterSelected(FilmOption selected) {
        if (selected != null) {
            KOILogUtils.LOGD(TAG, "onGameFilterSelected: " + selected.name());
            initListFragment();
        }
    }

    /**
     * Maps an option to game-type codes built from KOIGameType ordinals. BREAKDOWN gives three
     * codes (conference, non-conference, playoff), SCOUTING two (scouting, scrimmage), and ALL an
     * empty array. The codes follow the enum's declaration order, so reordering KOIGameType
     * changes what is requested.
     */
    private void updateGameTypeFilter(FilmOption selected) {
        switch (selected) {
            case ALL:
                gameTypeFilter = new String[] {};
                break;
            case BREAKDOWN:
                gameTypeFilter = new String[] {
                        String.valueOf(V3GameRelation.KOIGameType.KOIGameTypeConference.ordinal()),
                        String.valueOf(V3GameRelation.KOIGameType.KOIGameTypeNonConference.ordinal()),
                        String.valueOf(V3GameRelation.KOIGameType.KOIGameTypePlayoff.ordinal())
                };
                break;
            case SCOUTING:
                gameTypeFilter = new String[] {
                        String.valueOf(V3GameRelation.KOIGameType.KOIGameTypeScouting.ordinal()),
                        String.valueOf(V3GameRelation.KOIGameType.KOIGameTypeScrimmage.ordinal())
                };
                break;
        }
    }

    /**
     * Target of the bus handler; refreshes with the current filter.
     */
    protected void onRefreshFilmList() {
        refresh();
    }

    @Override
    protected SearchActivity.SearchType getSearchType() {
        return SearchActivity.SearchType.FILM;
    }

    /**
     * The collapsed view shows only the bold title, while dropdown rows show the title with an
     * icon at the start. Both row kinds share one view type, so each row view is tagged DROPDOWN
     * or NON_DROPDOWN and reused only when its tag matches.
     */
    private class FilmFilterSpinnerAdapter extends BaseAdapter {
        private int mDotSize;

        /**
         * Picks the action-bar layout for the collapsed view; the activity constructs the adapter
         * with true.
         */
        private boolean mTopLevel;
        private ArrayList<FilmFilterSpinnerItem> mItems = new ArrayList<>();

        private FilmFilterSpinnerAdapter(boolean topLevel) {
            super();
            mTopLevel = topLevel;
        }

        public void clear() {
            mItems.clear();
        }

        public void addItem(FilmOption tag, int title,
                            int iconRes, boolean indented, int color) {
            mItems.add(new FilmFilterSpinnerItem(tag, title, iconRes, indented, color));
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions, which stay stable because the list only changes in
            // trySetUpActionBarSpinner.
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled view of the other kind is replaced by a fresh inflation.
            if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
                convertView = getLayoutInflater().inflate(
                        R.layout.explore_spinner_item_dropdown, parent, false);
                convertView.setTag("DROPDOWN");
            }
            View dividerView = ButterKnife.findById(convertView, R.id.divider_view);

            TextView normalTextView = ButterKnife.findById(convertView, R.id.normal_text);
            normalTextView.setVisibility(View.VISIBLE);
            // Every row here is a normal entry, so the text is shown and the divider is hidden
            // each time.
            dividerView.setVisibility(View.GONE);
            setUpNormalDropdownView(position, normalTextView);

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
                convertView = getLayoutInflater().inflate(mTopLevel ?
                        R.layout.explore_spinner_item_actionbar :
                        R.layout.explore_spinner_item, parent, false);
                convertView.setTag("NON_DROPDOWN");
            }

            Typeface boldTypeFace = TypefaceUtils.load(getAssets(), "KODIN-Bold.otf");

            TextView textView = ButterKnife.findById(convertView, android.R.id.text1);
            textView.setText(getTitle(position));
            textView.setTypeface(boldTypeFace);
            return convertView;
        }

        /**
         * These bounds-checked lookups return a fallback instead of throwing: -1 for a title, 0
         * for an icon or color, and null for a tag. A position of INVALID_POSITION (-1) gets these
         * fallbacks.
         */
        private int getTitle(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position).title : -1;
        }

        private int getIcon(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position).iconRes : 0;
        }

        private int getColor(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position).color : 0;
        }

        private FilmOption getTag(int position) {
            return position >= 0 && position < mItems.size() ? mItems.get(position).tag : null;
        }

        /**
         * Draws the item's icon at the start of the text at its intrinsic size.
         */
        private void setUpNormalDropdownView(int position, TextView textView) {
            textView.setText(getTitle(position));
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    KOIResourceUtils.getDrawable(getIcon(position))
                    , null, null, null
            );
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // A single view type for both row kinds, which is why rows are told apart by tag.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Holds one spinner entry: its option, title and icon resources, an indent flag and a color
     * value.
     */
    private static class FilmFilterSpinnerItem {
        FilmOption tag;
        int title;
        int iconRes;
        boolean indented;
        int color;

        FilmFilterSpinnerItem(FilmOption tag, int title, int iconRes, boolean indented, int color) {
            this.tag = tag;
            this.title = title;
            this.iconRes = iconRes;
            this.indented = indented;
            this.color = color;
        }
    }

    private enum FilmOption {
        ALL,
        BREAKDOWN,
        SCOUTING
    }

    /**
     * Turns on new-breakdown notifications for the current user, then registers the push token.
     * registerToken runs on any HTTP response, error status included. A transport failure stops
     * the chain, and the unset saved flag makes onCreate try again on the next launch.
     */
    private void setPreference(final String token) {
        final int userId = User.getCurrentUser().id;
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        params.put("name", "notify_on_new_breakdowns");
        params.put("value", "1");
        // The preference goes out as a "user-preferences" data object inside the request body,
        // with its value as the string "1".
        DataObject data = new DataObject("user-preferences", params);
        RequestObject body = new RequestObject(data);
        NotificationsAPI.setPreference(userId, "notify_on_new_breakdowns", body).enqueue(new Callback<RequestObject>() {
            @Override
            public void onResponse(Call<RequestObject> call, Response<RequestObject> response) {
                Timber.d("Film home: Preference set successfully");
                registerToken(userId, token);
            }

            @Override
            public void onFailure(Call<RequestObject> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends the token with platform Android as a "push-tokens" data object for this user.
     */
    private void registerToken(final int userId, String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        params.put("clientPlatform", "Android");
        params.put("token", token);
        DataObject data = new DataObject("push-tokens", params);
        RequestObject body = new RequestObject(data);
        NotificationsAPI.registerToken(userId, body).enqueue(new Callback<RequestObject>() {
            @Override
            public void onResponse(Call<RequestObject> call, Response<RequestObject> response) {
                // Set only when the server took the token; an error status or a transport failure
                // leaves it false.
                if (response.isSuccessful()) {
                    Timber.d("Film home: Token registered successfully");
                    KOIPreference.put("fcm_token_saved_remotely", true);
                }
            }

            @Override
            public void onFailure(Call<RequestObject> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

}
