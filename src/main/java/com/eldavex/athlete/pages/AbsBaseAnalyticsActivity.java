/*
 * Base screen that shows an athlete's stat tables, chosen by team, season and game type. A fresh
 * start, a roster event or a null table set calls getAllSeasonInfo, which sends one league request
 * per athlete role. Each reply fills that team's season and name lists and lowers apiCount; the
 * reply that brings it to zero lets fetchData pick a team and season and call the subclass's
 * getAnalytics. AnalyticsAsyncTask parses the table JSON into mAnalytics, and then
 * displayAnalytics builds one button per table while selectTable shows the chosen grid. The filter
 * dialog edits temporary copies of the current choices, and performAnalyticsFilter commits them
 * only when they differ.
 */
package com.eldavex.athlete.pages;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.eldavex.Config;
import com.eldavex.athlete.R;
import com.eldavex.athlete.pages.adapters.KOIStatsAdapter;
import com.eldavex.network.apis.LeaguesAPI;
import com.eldavex.network.models.League;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.Season;
import com.eldavex.network.models.StatTable;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.events.RosterUpdateEvent;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses supply the log tag, the subtitle and the actual table request for a given option map.
 */
public abstract class AbsBaseAnalyticsActivity extends AbsBaseActivity {
    @Bind(R.id.analytics_layout)
    protected LinearLayout mAnalyticsLayout;
    @Bind(R.id.analytics_table_buttons)
    protected LinearLayout mTableButtonsLayout;
    @Bind(R.id.empty_layout)
    protected RelativeLayout mEmptyLayout;
    @Bind(R.id.loading)
    protected View mLoadingView;
    @Bind(R.id.analytics_table)
    protected TableFixHeaders mTable;
    @Bind(R.id.empty_table_textView)
    protected TextView mEmptyTableTextView;
    @Bind(R.id.empty_text)
    protected TextView mEmptyText;
    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    protected OttoBusEventHandler ottoBusEventHandler;
    protected static final String ALL_ANALYTICS = "all_analytics";
    /**
     * The season and name keys get a " " + index suffix, so team 0's seasons go under "seasons 0",
     * team 1's under "seasons 1", and so on.
     */
    protected static final String SEASON_NAMES = "season_names";
    protected static final String SEASONS = "seasons";
    protected static final String TEAM_NAMES = "team_names";
    protected static final String ROLES_LIST = "roles_list";
    protected static final String CURRENT_SEASON = "current_season";
    protected static final String CURRENT_GAME_TYPE = "current_game_type";
    protected static final String CURRENT_TABLE = "current_table";
    protected static final String CURRENT_TEAM = "current_team";

    /**
     * An index into mRoles, mTeamNames, mAllSeasons and mAllSeasonNames, all kept in the same
     * order; it is not an id.
     */
    protected int mCurrentTeam;
    /**
     * The three mTemp fields hold the dialog's pending choices; performAnalyticsFilter commits
     * them and resetTempVariables reverts them.
     */
    protected int mTempCurrentTeam;
    /**
     * A Season id rather than a list position; resetSpinners maps it back to a position.
     */
    protected int mCurrentSeason;
    protected int mTempCurrentSeason;
    /**
     * The game type is the game type spinner position, and 0 is sent as an empty gameType.
     */
    protected int mCurrentGameType;
    protected int mTempCurrentGameType;
    /**
     * An index into both mAnalytics and the buttons in mTableButtonsLayout.
     */
    protected int mCurrentTable;
    /**
     * The number of league requests still outstanding; fetchData acts only when it is 0.
     */
    protected int apiCount;
    /**
     * Set by displayAnalytics and cleared by displayLoadingIcon; the filter menu opens only while
     * it is true.
     */
    protected boolean isLoaded;
    protected boolean isSingleRole;
    protected boolean isFootballRole;

    protected Spinner mSeasonSpinner;
    protected Spinner mGameTypeSpinner;
    protected RelativeLayout mTeamFilterLayout;
    protected Spinner mTeamSpinner;

    protected ArrayAdapter<CharSequence> mGameTypeAdapter;
    protected ArrayAdapter<String> mSeasonAdapter;
    protected ArrayAdapter<String> mTeamAdapter;

    /**
     * One inner list per role, matching mAllSeasons entry for entry; a season is added to both
     * lists or to neither.
     */
    protected List<List<String>> mAllSeasonNames;
    protected List<String> mTeamNames = new ArrayList<>();

    protected List<List<Season>> mAllSeasons;
    protected List<Role> mRoles;
    protected List<StatTable> mAnalytics;

    /**
     * Null means no table button is highlighted, which makes selectTable redraw even when the
     * index is unchanged.
     */
    protected Button mSelectedTableButton;

    /**
     * Guards the apiCount decrement together with its zero check in fetchData.
     */
    protected final Object mSynchronizedObject = new Object();

    @Override
    public void onDestroy() {
        // Unregistered before super so that no roster event reaches a destroyed activity.
        eventBus.unregister(ottoBusEventHandler);
        super.onDestroy();
    }

    protected abstract String getTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_analytics);
        // Binding must follow setContentView, or the ids would not resolve in the layout.
        ButterKnife.bind(this);
        findViewById(R.id.headerbar).setBackgroundColor(KOIResourceUtils.getColor(R.color.theme_primary));
        overridePendingTransition(0, 0);

        ottoBusEventHandler = new OttoBusEventHandler();
        eventBus.register(ottoBusEventHandler);
        // Without saved state everything is loaded from the network; otherwise the lists and
        // indices are rebuilt from the bundle and no request is made.
        if (savedInstanceState == null) {
            getAllSeasonInfo();
        }
        else {
            mAnalytics = savedInstanceState.getParcelableArrayList(ALL_ANALYTICS);
            mAllSeasonNames = new ArrayList<>();
            mAllSeasons = new ArrayList<>();
            List<Season> listOfSeasons;
            List<String> listOfNames;
            int i = 0;
            int j = 0;
            // Read indexed keys until the first missing one
            while (i >= 0){
                String seasonKey = SEASONS + " " + i;
                if(savedInstanceState.getParcelableArrayList(seasonKey) != null){
                    listOfSeasons = savedInstanceState.getParcelableArrayList(seasonKey);
                    mAllSeasons.add(listOfSeasons);
                    i++;
                }
                else{
                    i = -1;
                }
            }
            // Name lists are read back in the same way, from "season_names 0" upward.
            while (j >= 0){
                String nameKey = SEASON_NAMES + " " + j;
                if(savedInstanceState.getParcelableArrayList(nameKey) != null){
                    listOfNames = savedInstanceState.getStringArrayList(nameKey);
                    mAllSeasonNames.add(listOfNames);
                    j++;
                }
                else{
                    j = -1;
                }
            }
            mTeamNames = savedInstanceState.getStringArrayList(TEAM_NAMES);
            mRoles = savedInstanceState.getParcelableArrayList(ROLES_LIST);
            mCurrentSeason = savedInstanceState.getInt(CURRENT_SEASON);
            mCurrentGameType = savedInstanceState.getInt(CURRENT_GAME_TYPE);
            mCurrentTable = savedInstanceState.getInt(CURRENT_TABLE);
            mCurrentTeam = savedInstanceState.getInt(CURRENT_TEAM);
            // The temporary values start equal to the current ones, so an untouched dialog commits
            // nothing.
            mTempCurrentSeason = mCurrentSeason;
            mTempCurrentGameType = mCurrentGameType;
            mTempCurrentTeam = mCurrentTeam;
            comeBackFromSavedState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each team's lists are written under their indexed keys; with three teams that gives
        // "seasons 0" to "seasons 2", and onCreate stops reading at the missing "seasons 3".
        outState.putParcelableArrayList(ALL_ANALYTICS, (ArrayList<StatTable>) mAnalytics);
        int i = 0;
        for(List<Season> s: mAllSeasons){
            String name = SEASONS + " " + i;
            outState.putParcelableArrayList(name, (ArrayList<Season>) s);
            i++;
        }
        int j = 0;
        for(List<String> s: mAllSeasonNames){
            String name = SEASON_NAMES + " " + j;
            outState.putStringArrayList(name, (ArrayList<String>) s);
            j++;
        }
        outState.putStringArrayList(TEAM_NAMES, (ArrayList<String>) mTeamNames);
        outState.putParcelableArrayList(ROLES_LIST, (ArrayList<Role>) mRoles);
        outState.putInt(CURRENT_SEASON, mCurrentSeason);
        outState.putInt(CURRENT_GAME_TYPE, mCurrentGameType);
        outState.putInt(CURRENT_TABLE, mCurrentTable);
        outState.putInt(CURRENT_TEAM, mCurrentTeam);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.analytics_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        switch (id) {
            case R.id.menu_filter:
                // The filter opens only after tables have loaded and never for a football role.
                // Either way the item counts as handled, because result stays true.
                if (isLoaded && !isFootballRole) {
                    openAnalyticsFilter();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    protected abstract void updateSubTitle();

    protected void openAnalyticsFilter() {
        // autoDismiss is false, so each button callback dismisses the dialog itself after acting.
        MaterialDialog filterDialog = new MaterialDialog.Builder(this)
                .title(R.string.analytics_filter_title)
                .customView(R.layout.d_analytics_filter, true)
                .positiveText(R.string.action_done)
                .negativeText(R.string.action_cancel)
                .autoDismiss(false)
                .cancelable(true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Cancel throws away the pending choices, so the next opening starts from
                        // the committed ones.
                        resetTempVariables();
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Done commits the pending choices, and a request is made only if
                        // something changed.
                        performAnalyticsFilter();
                        dialog.dismiss();
                    }
                })
                .build();
        // Back or a tap outside cancels like Cancel does.
        filterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetTempVariables();
            }
        });
        // The spinner fields are replaced each time the dialog opens and point into that dialog's
        // view.
        View dialogView = filterDialog.getCustomView();
        mSeasonSpinner = ButterKnife.findById(dialogView, R.id.season_spinner);
        mGameTypeSpinner = ButterKnife.findById(dialogView, R.id.game_type_spinner);
        mTeamSpinner = ButterKnife.findById(dialogView, R.id.team_spinner);
        mTeamFilterLayout = ButterKnife.findById(dialogView, R.id.analytics_team_filter_layout);
        mSeasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes whichever season list the spinner currently shows. If the pending
                // team is the current one, or the current season sits at pos in the pending team's
                // list, the id is read from the current team's list; both inner branches give that
                // same id. Otherwise it is read from the pending team's list; for example, after
                // switching to team 1, picking position 2 gives mAllSeasons.get(1).get(2).id.
                if(mTempCurrentTeam == mCurrentTeam || mCurrentSeason == mAllSeasons.get(mTempCurrentTeam).get(pos).id){
                    if(mCurrentSeason == mAllSeasons.get(mCurrentTeam).get(pos).id){
                        mTempCurrentSeason = mCurrentSeason;
                    }
                    else{
                        mTempCurrentSeason = mAllSeasons.get(mCurrentTeam).get(pos).id;
                    }
                }
                else{
                    mTempCurrentSeason = mAllSeasons.get(mTempCurrentTeam).get(pos).id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mGameTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Both branches end with the pending game type equal to pos.
                if (mCurrentGameType == pos) {
                    mTempCurrentGameType = mCurrentGameType;
                } else {
                    mTempCurrentGameType = pos;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The season spinner starts with the current team's names, and updateFilterInfo swaps in
        // another team's list when the team changes.
        mSeasonAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mAllSeasonNames.get(mCurrentTeam));
        mSeasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSeasonSpinner.setAdapter(mSeasonAdapter);

        // Positions follow the resource array, and position 0 becomes an empty gameType in
        // getAnalytics.
        mGameTypeAdapter = ArrayAdapter.createFromResource(this, R.array.analytics_game_type_filters, android.R.layout.simple_spinner_item);
        mGameTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGameTypeSpinner.setAdapter(mGameTypeAdapter);

        // With a single role the team spinner is hidden and never wired, so the pending team stays
        // at the current one.
        if(isSingleRole) {
            mTeamFilterLayout.setVisibility(View.GONE);
        }
        else{
            mTeamFilterLayout.setVisibility(View.VISIBLE);
            mTeamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Reselecting the committed team while nothing is pending changes nothing. Any
                    // other pick, including a return to the committed team after another was
                    // chosen, sets the pending team and reloads the season list for it.
                    if(mCurrentTeam == pos && mTempCurrentTeam == pos){
                        mTempCurrentTeam = mCurrentTeam;
                    }
                    else {
                        mTempCurrentTeam = pos;
                        updateFilterInfo();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mTeamAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mTeamNames);
            mTeamAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTeamSpinner.setAdapter(mTeamAdapter);
        }
        // Runs after the adapters are set, so the selected positions exist in them.
        resetSpinners();
        filterDialog.show();
    }

    /**
     * Shows the pending team's season names and moves the selection to the first one, which the
     * season listener turns into that team's first season id.
     */
    protected void updateFilterInfo(){
        mSeasonAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mAllSeasonNames.get(mTempCurrentTeam));
        mSeasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSeasonSpinner.setAdapter(mSeasonAdapter);
        mSeasonSpinner.setSelection(0);
    }

    /**
     * Finds the position of the current season id, defaulting to 0 when it is absent; for ids [12,
     * 9, 5] with current 9, the position is 1.
     */
    protected void resetSpinners() {
        int seasonPosition = 0;
        for(int i = 0; i < mAllSeasons.get(mCurrentTeam).size(); i++){
            if(mCurrentSeason == mAllSeasons.get(mCurrentTeam).get(i).id){
                seasonPosition = i;
            }
        }
        mSeasonSpinner.setSelection(seasonPosition);
        // The stored game type is itself the spinner position.
        mGameTypeSpinner.setSelection(mCurrentGameType);
        if(!isSingleRole) {
            mTeamSpinner.setSelection(mCurrentTeam);
        }
    }

    /**
     * Afterwards performAnalyticsFilter sees no difference and does nothing.
     */
    protected void resetTempVariables() {
        mTempCurrentGameType = mCurrentGameType;
        mTempCurrentSeason = mCurrentSeason;
        mTempCurrentTeam = mCurrentTeam;
    }

    protected void performAnalyticsFilter() {
        // Committing clears the highlighted button so selectTable will highlight a button in the
        // new set. The orientation is locked and the loader shown before the request is made.
        if (mTempCurrentSeason != mCurrentSeason || mTempCurrentGameType != mCurrentGameType || mTempCurrentTeam != mCurrentTeam) {
            mCurrentTeam = mTempCurrentTeam;
            mCurrentSeason = mTempCurrentSeason;
            mCurrentGameType = mTempCurrentGameType;
            mSelectedTableButton = null;
            lockScreensOrientation();
            displayLoadingIcon();
            getAnalytics(mCurrentSeason, mCurrentGameType);
        }
    }

    /**
     * Draws the restored tables and releases the orientation lock.
     */
    protected void comeBackFromSavedState() {
        displayAnalytics();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    protected void displayAnalytics() {
        // Old buttons are cleared so that reloads do not pile them up.
        mTableButtonsLayout.removeAllViews();
        // Null tables, as left by a failed parse, restart the whole load from roles and seasons.
        if (mAnalytics == null) {
            KOILogUtils.LOGD(getTag(), "Network Error - Trying to Reload");
            getAllSeasonInfo();
        }
        else {
            // isSingleRole is worked out here, so the filter dialog reads it only after tables are
            // shown.
            isSingleRole = mRoles.size() == 1;
            isLoaded = true;
            updateSubTitle();
            for (int i = 0; i < mAnalytics.size(); i++) {
                // Adding buttons stops at the first null table, so there can be fewer buttons than
                // entries in mAnalytics.
                if (mAnalytics.get(i) == null) {
                    break;
                }
                Button tableButton = new Button(this);
                tableButton.setText(mAnalytics.get(i).getTableName());
                tableButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tableButton.setBackgroundColor(KOIResourceUtils.getColor(R.color.white));
                tableButton.setPadding(45, 0, 45, 0);
                final int pos = i;
                tableButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTable(pos);
                    }
                });
                mTableButtonsLayout.addView(tableButton);
            }
            // Re-selects the saved table through its button, or the first one when the new tables
            // are fewer than the saved index.
            if (mTableButtonsLayout.getChildCount() <= mCurrentTable) {
                mCurrentTable = 0;
            }
            if (mTableButtonsLayout.getChildCount() > mCurrentTable) {
                // The click runs selectTable for that index. For example, a saved table 3 with
                // only 2 new buttons resets to 0 and clicks button 0; with no buttons nothing is
                // clicked.
                mTableButtonsLayout.getChildAt(mCurrentTable).performClick();
            }
            // The table layout is shown even when no button was added.
            displayTables();
        }
    }

    protected void selectTable(int i) {
        // Skips work when the same table is already shown and highlighted.
        if (mCurrentTable != i || mSelectedTableButton == null) {
            mCurrentTable = i;
            // An empty table shows the message view in place of the grid.
            if (mAnalytics.get(i).isEmpty()) {
                mTable.setVisibility(View.GONE);
                mEmptyTableTextView.setVisibility(View.VISIBLE);
            }
            else {
                mEmptyTableTextView.setVisibility(View.GONE);
                mTable.setAdapter(new KOIStatsAdapter(mAnalytics.get(i)));
                mTable.setVisibility(View.VISIBLE);
            }
            // The previous button goes back to white, and the chosen one turns light gray.
            if (mSelectedTableButton == null) {
                mSelectedTableButton = (Button) mTableButtonsLayout.getChildAt(i);
            }
            else {
                mSelectedTableButton.setBackgroundColor(KOIResourceUtils.getColor(R.color.white));
                mSelectedTableButton = (Button) mTableButtonsLayout.getChildAt(i);
            }
            mTableButtonsLayout.getChildAt(i).setBackgroundColor(KOIResourceUtils.getColor(R.color.light_gray));
        }
    }

    /**
     * Runs only once every season request has returned (apiCount reaches 0). It then starts on the
     * first team with seasons, that team's first season, game type 0 and table 0. With no team
     * with seasons, the error stays shown and the orientation is unlocked.
     */
    protected void fetchData() {
        if (apiCount == 0) {
            mCurrentTeam = 0;
            // Skips teams with no seasons; sizes [0, 3] start on team 1.
            while (mCurrentTeam < mAllSeasons.size() && mAllSeasons.get(mCurrentTeam).isEmpty()) {
                mCurrentTeam++;
            }
            if (mCurrentTeam == mAllSeasons.size()) {
                mCurrentTeam = 0;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                return;
            }
            // The pending team is aligned with the current one so the dialog opens with no change
            // pending.
            mTempCurrentTeam = mCurrentTeam;
            mCurrentGameType = 0;
            mCurrentSeason = mAllSeasons.get(mCurrentTeam).get(0).id;
            mCurrentTable = 0;
            mTempCurrentSeason = mCurrentSeason;
            mTempCurrentGameType = mCurrentGameType;
            mSelectedTableButton = null;
            // Requests the first sorted season of that team with game type 0.
            getAnalytics(mCurrentSeason, mCurrentGameType);
        }
    }

    /**
     * Pins the screen to its present orientation while data loads, using the USER variants on API
     * 18 and up and the SENSOR ones below. Any orientation other than landscape is pinned as
     * portrait. Setting SCREEN_ORIENTATION_USER releases the pin.
     */
    private void lockScreensOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    /**
     * Builds the query options, so season 42 with type 2 gives seasonId "42" and gameType "2",
     * while type 0 gives an empty gameType.
     */
    protected void getAnalytics(Integer seasonId, int gameType) {
        Map<String, String> options = new HashMap<>();
        options.put("seasonId", seasonId.toString());
        if (gameType == 0) {
            options.put("gameType", "");
        }
        else {
            options.put("gameType", Integer.toString(gameType));
        }
        getAnalytics(options);
    }

    protected abstract void getAnalytics(Map<String, String> options);

    /**
     * Resets every list and index, locks the orientation and shows the loader before sending the
     * requests.
     */
    protected void getAllSeasonInfo() {
        lockScreensOrientation();
        displayLoadingIcon();
        mAllSeasonNames = new ArrayList<>();
        mAllSeasons = new ArrayList<>();
        mTeamNames = new ArrayList<>();
        mRoles = new ArrayList<>();
        mCurrentTeam = 0;
        apiCount = 0;
        for (int i = 0; i < User.currentUser.roles.size(); i++) {
            // A role whose team is not known is passed over, as at sign-in.
            if (User.getCurrentUser().roles.get(i).type == Role.KOIRoleType.KOIRoleTypeAthlete.roleType
                    && User.getCurrentUser().roles.get(i).team != null) {
                mRoles.add(User.getCurrentUser().roles.get(i));
                mTeamNames.add(User.getCurrentUser().roles.get(i).team.name);
            }
        }
        // The inner lists are added in the same iteration that sends the request, and the replies
        // index them by rolePosition. With no athlete role, no request is sent and fetchData never
        // runs.
        for (int i = 0; i < mRoles.size(); i++) {
            apiCount++;
            getSeasons(i);
            mAllSeasonNames.add(new ArrayList<String>());
            mAllSeasons.add(new ArrayList<Season>());
        }
    }

    protected void getSeasons(final int rolePosition) {
        // One league lookup per role, made with that role's team's leagueId.
        LeaguesAPI.get(mRoles.get(rolePosition).team.leagueId).enqueue(new Callback<League>() {
            @Override
            public void onResponse(Call<League> call, Response<League> response) {
                League league = response.body();
                // Seasons are sorted in reverse of their natural order, so position 0 is the
                // greatest, and fetchData starts there.
                Collections.sort(league.seasons, Collections.reverseOrder());
                for (Season season : league.seasons) {
                    // A season whose dates can't be named is left out of both lists, which stay in
                    // step.
                    try {
                        mAllSeasonNames.get(rolePosition).add(Season.getFormattedDateNames(season));
                        mAllSeasons.get(rolePosition).add(season);
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (mAllSeasons.get(rolePosition).isEmpty() || mAllSeasonNames.get(rolePosition).isEmpty()) {
                    // An empty team shows the error; fetchData passes over it and starts on
                    // another team, if one has seasons.
                    displayNetworkError();
                }
                // Decrementing and checking under one lock means the single reply that brings the
                // count to 0 is the one that starts the table request.
                synchronized (mSynchronizedObject) {
                    apiCount--;
                    fetchData();
                }
            }

            @Override
            public void onFailure(Call<League> call, Throwable t) {
                t.printStackTrace();
                // On failure the orientation is unlocked and the error is shown. The counter
                // drops, and fetchData passes over this team.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                displayNetworkError();
                synchronized (mSynchronizedObject) {
                    apiCount--;
                    fetchData();
                }
            }
        });
    }

    /**
     * Hides the loader and tables and shows the error text, leaving isLoaded as it was.
     */
    protected void displayNetworkError() {
        mLoadingView.setVisibility(View.GONE);
        mAnalyticsLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.VISIBLE);
        mEmptyText.setText(R.string.analytics_network_error);
    }

    /**
     * Clearing isLoaded keeps the filter menu shut while loading.
     */
    protected void displayLoadingIcon() {
        isLoaded = false;
        mAnalyticsLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    protected void displayTables() {
        mAnalyticsLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Parses the JSON string in params[0] into mAnalytics in the background. It returns true only
     * if at least one table has rows, so an all-empty set is shown as an error. onPostExecute then
     * shows the tables or the error, and it releases the orientation lock in both cases.
     */
    protected class AnalyticsAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String jsonTables = params[0];
            try {
                mAnalytics = StatTable.buildTables(jsonTables);
                if(mAnalytics != null && !mAnalytics.isEmpty()) {
                    boolean isEmpty = true;
                    for (StatTable statTable : mAnalytics) {
                        if (!statTable.isEmpty()) {
                            isEmpty = false;
                            break;
                        }
                    }
                    if (!isEmpty) {
                        return true;
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                // A parse error is also logged under the subclass tag when Config.VIEW_STACK_TRACE
                // is set.
                if (Config.VIEW_STACK_TRACE) {
                    KOILogUtils.LOGD(getTag(), e.toString());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isSuccess) {
                displayAnalytics();
            }
            else {
                // The tables are nulled so that a later displayAnalytics, for example after a
                // state restore, reloads rather than drawing the failed set.
                mAnalytics = null;
                displayNetworkError();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * A roster update reloads everything, roles included, through getAllSeasonInfo.
     */
    protected class OttoBusEventHandler {
        @Subscribe
        public void onRosterRefreshed(RosterUpdateEvent event) {
            getAllSeasonInfo();
        }
    }
}
