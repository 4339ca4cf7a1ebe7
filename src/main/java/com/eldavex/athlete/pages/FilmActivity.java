/*
 * Shows one game's film: it loads the game, then its two teams, then fans out requests for tag
 * sets, custom tags, both rosters and, for supported sports, shot-chart arena events and stats.
 * Each of those callbacks decrements mApiCallingCount, and the callback that brings it to zero
 * builds the PlayManager, hands it to the FilmFragment playlist and fetches filter categories. A
 * second countdown, mShotChartStatsCallingCount, waits for the arena-event and stats requests and
 * then builds the Video, Shot Chart and Stats tabs. In shot-chart mode, taps on the arena image
 * pick the nearest visible shot, and a filter dialog sets per-field selections that
 * updateArenaView applies to every event. In video mode, chained dialogs (category, play, team or
 * player) build a BuildableFilter that the fragment applies.
 */
package com.eldavex.athlete.pages;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.eldavex.Config;
import com.eldavex.athlete.R;
import com.eldavex.managers.PlayManager;
import com.eldavex.managers.SharingManager;
import com.eldavex.network.apis.CustomTagsAPI;
import com.eldavex.network.apis.FilterSetsAPI;
import com.eldavex.network.apis.GamesAPI;
import com.eldavex.network.apis.LeaguesAPI;
import com.eldavex.network.apis.PlayersAPI;
import com.eldavex.network.apis.StatsAPI;
import com.eldavex.network.apis.TagSetsAPI;
import com.eldavex.network.apis.TeamsAPI;
import com.eldavex.network.models.ArenaEvent;
import com.eldavex.network.models.BuildableFilter;
import com.eldavex.network.models.Category;
import com.eldavex.network.models.CustomTag;
import com.eldavex.network.models.Filter;
import com.eldavex.network.models.FilterSet;
import com.eldavex.network.models.Game;
import com.eldavex.network.models.League;
import com.eldavex.network.models.Play;
import com.eldavex.network.models.Player;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.Sport;
import com.eldavex.network.models.StatTable;
import com.eldavex.network.models.Tag;
import com.eldavex.network.models.TagSet;
import com.eldavex.network.models.Team;
import com.eldavex.network.models.Telestration;
import com.eldavex.network.models.User;
import com.eldavex.network.models.WSCRequest;
import com.eldavex.utils.KOIAnalytics;
import com.eldavex.utils.KOICollectionUtils;
import com.eldavex.utils.KOIDateUtils;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.KOIUtils;
import com.eldavex.utils.internal.Permissioned;
import com.eldavex.utils.internal.PlayerNameFormatter;
import com.eldavex.widgets.ArenaView;
import com.eldavex.widgets.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import static butterknife.ButterKnife.findById;

/**
 * Simple play details screen
 */
public class FilmActivity extends AbsBasePlayActivity implements FilterTagFragment.DialogDismissListener,
        FilmFragment.ShotChartFilterResetListener {
    /**
     * These three extras are read with getStringExtra in analyticsForNotifications, so the
     * notification side must put them as strings, not as booleans or ints.
     */
    public static final String EXTRA_GAME_TYPE = "game_type";
    public static final String EXTRA_IS_ACTIVE_ON_GAME_ROSTER = "is_active_on_game_roster";
    public static final String EXTRA_HAS_PERSONAL_STATS = "has_personal_stats";
    public static final String EXTRA_SELECTED_GAME = "selected_game";
    /**
     * Its presence switches the screen into notification mode (mIsFromFilmHome false), and
     * loadData parses it with Integer.parseInt, so it must hold a decimal game id.
     */
    public static final String EXTRA_GAME_ID_FROM_NOTIFICATION = "game_id_from_notification";
    /**
     * isCurrentSportSupported compares the sport id of the game team's league against this list; a
     * match adds the arena-event and stats requests to the load.
     */
    public static final int[] SHOTCHART_SUPPORTED_SPORT_IDS = {1, 3, 2, 4, 5, 6};

    private static final String TAG = KOILogUtils.makeLogTag(FilmActivity.class);
    /**
     * The period text of an overtime shot; updateArenaView maps it to the last slot of
     * mPeriodsStringArray.
     */
    private static final String STRING_OT = "OT";
    /**
     * Child filters in openPlaysFilter are shown with four leading spaces, and
     * openTeamPlayersFilter trims them back off for titles and descriptions.
     */
    private static final String INDENTATION_FORMAT = "    %s";

    /**
     * Null or empty when the screen was opened from the film home, which is exactly how
     * mIsFromFilmHome is derived in preLoadData.
     */
    private String mGameIdFromNotification;
    private boolean mIsFromFilmHome; // default has value false

    private RelativeLayout mTagLayout;

    private FloatingActionButton mFilterView;
    private FloatingActionButton mTagView;
    private FloatingActionButton mAddToReelView;

    private SharingManager mSharingManager;

    private List<Tag> mTags;
    private List<CustomTag> mCustomTags;

    /**
     * Countdown barrier for the loads in onGameLoaded: four base requests, plus two when
     * isCurrentSportSupported returns true. For a supported sport it starts at 4 + 2 = 6, and only
     * the sixth callback to updateViewAndGetFilters reaches zero and builds the playlist.
     */
    private int mApiCallingCount = 4;
    /**
     * These four fields hold the video filter being built across the chained dialogs; they are
     * combined into one BuildableFilter. mFilterPlayerId is set to 0 when a whole team rather than
     * a player is picked.
     */
    private int mFilterId;
    private int mFilterTeamId;
    private int mFilterPlayerId;
    private String mFilterDesc;
    private PlayManager mPlayManager;
    /**
     * Null until getFilmFilters succeeds; then it holds only categories of type 1, 2 or 4,
     * ascending by sortOrder. The filter FAB opens nothing while it is null or empty.
     */
    private List<Category> mFilterCategories;
    /**
     * Parsed from the game's jersey colors in setUpDescriptions, with white and gray as fallbacks
     * when parsing fails, and later passed to the arena view.
     */
    private int mHomeTeamColorInt;
    private int mAwayTeamColorInt;

    private FrameLayout mArenaLayout;
    private ArenaView mArenaView;
    /**
     * Source image size in pixels, set in onImageLoaded. ArenaEvent x and y are fractions of this
     * size, so with a width of 1000 an x of 0.25 lands at source pixel 250; before the image loads
     * both are 0.
     */
    private int mArenaImageWidth;
    private int mArenaImageHeight;
    /**
     * Built by getArenaEvent and left null when the request fails or returns no events; the tab
     * barrier uses that null to leave out the Shot Chart tab.
     */
    private Map<Integer /* playId */, Set<ArenaEvent /* shot events of the play */>> mArenaEvents;
    private League mLeague;
    /**
     * Becomes true together with mArenaEvents being built, and decides whether tab 1 is the shot
     * chart or the stats tab.
     */
    private boolean mIsShotChartSupported;
    /**
     * Chooses which filter the filter FAB opens and whether selecting a play in the list taps the
     * matching shot on the arena.
     */
    private boolean mIsShotChartMode;
    /**
     * Set by performClickArenaView just before it fakes a tap, so the tap handler highlights the
     * shot and shows its popup without selecting the play in the fragment again; the handler
     * clears it after use.
     */
    private boolean mIsIndirectTouch;

    private Game mGame;

    private TextView mTeamsText;
    private TextView mShotsText;
    private TextView mPeriodsText;
    private TextView mPlayerCountText;
    private TextView mOpposingPlayerCountText;
    private TextView mTagsText;

    // String array
    private String[] mShotsStringArray;
    /**
     * Labels shown in the shot-chart filter dialogs; a selected index indexes into these. The
     * player and tag label arrays are parallel to the ID arrays below, index for index.
     */
    private String[] mTeamsStringArray;
    private String[] mPeriodsStringArray;
    private String[] mHomePlayersStringArray;
    private String[] mOpposingPlayersStringArray;
    private String[] mTagsStringArray;
    // ID array
    private Integer[] mHomePlayerIdsIntArray;
    /**
     * Entry i is the id of the player or tag labelled at entry i of the matching string array;
     * updateArenaView reads ids through the selected indices.
     */
    private Integer[] mOpposingPlayerIdsIntArray;
    private Integer[] mTagIdsIntArray;
    // Selected index array
    private Integer[] mSelectedShotTypeIndices;
    /**
     * Null or empty means no restriction on that field. Each is replaced on a sub-dialog's Done
     * and set to null by resetShotChartFilter.
     */
    private Integer[] mSelectedTeamIndices;
    private Integer[] mSelectedPeriodIndices;
    private Integer[] mSelectedHomePlayerIndices;
    private Integer[] mSelectedOpposingPlayerIndices;
    private Integer[] mSelectedTagIndices;

    private List<StatTable> mStats;
    private FrameLayout mStatsLayout;
    /**
     * Tab barrier: the arena-event chain and the stats request each call trySetUpActionBarTabs
     * once, so tabs are built only after both have answered.
     */
    private int mShotChartStatsCallingCount = 2;
    /**
     * Result of the last prepareShotChartFilterData; updateArenaView refuses to filter while this
     * is false.
     */
    private boolean mIsShotChartFilterDataPrepared;

    /**
     * Opens the screen for a game id without the notification extra, so it runs in film-home mode;
     * loadData uses this id only when no game is stored under selected_game.
     */
    public static void callMe(Context context, Integer gameId) {
        Intent intent = new Intent(context, FilmActivity.class);
        intent.putExtra("game_id_from_film_home", gameId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KOIAnalytics.getInstance().updatePageViewSuperProperty("Breakdown");

        // Touch event
        final GestureDetector gestureDetector = getShotChartGestureDetector();
        // Every touch on the arena goes to the gesture detector, which acts only on confirmed
        // single taps; pinch and pan handling belongs to the arena view itself.
        mArenaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Resize video height
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPagerView.getLayoutParams();
        // The video area's height is 9/16 of the screen size's first value minus the tablet
        // playlist width; for example (1280 − 400) × 0.5625 = 495 pixels.
        params.height = (int) (0.5625 * (KOIResourceUtils.getScreenSize()[0] - KOIResourceUtils.getDimensionPixelSize(R.dimen.tablet_playlist_width)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the page-view property set to Breakdown in onCreate, so later events are not
        // tagged with this screen.
        KOIAnalytics.getInstance().updatePageViewSuperProperty("");
    }

    @Override
    protected void upButtonClicked() {
        finish();
        // When the screen came from a notification there is no film list beneath it, so the list
        // is started after finishing.
        if (!mIsFromFilmHome) {
            // to film list
            FilmListActivity.callMe(this);
        }
    }

    /**
     * Builds the detector used for arena taps. A confirmed single tap finds the nearest visible
     * shot, shows its popup, marks it selected and, for real taps only, plays it in the
     * FilmFragment.
     */
    private GestureDetector getShotChartGestureDetector() {
        return new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                if (mArenaView.isReady()) {
                    PointF sCoord = mArenaView.viewToSourceCoord(e.getX(), e.getY());
                    // The hit radius is fixed in view pixels and converted to source pixels by
                    // dividing by the zoom scale; at scale 0.5 a tap may be up to 66 source pixels
                    // from a shot, at scale 2 only 16.5.
                    float filterCircleRadius = 33 / mArenaView.getScale();

                    // Find the nearest shot from the tapping position
                    double distance;
                    double shortestDistance = Double.MAX_VALUE;
                    ArenaEvent nearestEvent = null;
                    // A linear scan over every event of every play; events hidden by the
                    // shot-chart filter are skipped, so a tap can never pick them.
                    for (Integer playId : mArenaEvents.keySet()) {
                        Set<ArenaEvent> eventsInPlay = mArenaEvents.get(playId);
                        for (ArenaEvent event : eventsInPlay) {
                            if (event.isVisible) { // filtered shot doesn't be read
                                float sX = (float) (mArenaImageWidth * event.x);
                                float sY = (float) (mArenaImageHeight * event.y);
                                // Straight-line distance in source pixels between the tap and the
                                // shot position, which is the event's fractional x and y scaled by
                                // the image size.
                                distance = Math.sqrt(Math.pow(Math.abs(sX - sCoord.x), 2) + Math.pow(Math.abs(sY - sCoord.y), 2));
                                if (distance < shortestDistance) {
                                    shortestDistance = distance;
                                    nearestEvent = event;
                                }
                            }
                        }
                    }

                    // Ignore the far tapping area
                    if (shortestDistance < filterCircleRadius) {
                        // If no visible shot exists, shortestDistance stays at Double.MAX_VALUE
                        // and this branch is skipped, so nearestEvent is never used while null.
                        showShotPopup(nearestEvent, e, sCoord);
                        // Taps faked by performClickArenaView come from a play already selected in
                        // the list, so selecting it there again is skipped.
                        if (!mIsIndirectTouch) {
                            // play video
                            ((FilmFragment) mAbsBasePlayFragment).selectShotChartPlayEvent(nearestEvent.playId, nearestEvent.eventId);
                        }
                        // Clearing before selecting keeps at most one shot highlighted; the
                        // popup's dismiss listener clears it again.
                        mArenaView.deselectShot();
                        mArenaView.selectShot(nearestEvent.eventId);
                        // The indirect flag covers a single tap, so the next real tap plays its
                        // video again.
                        mIsIndirectTouch = false;
                    }
                }
                // Always consumes the tap, including when the arena image is not ready yet.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_play_raw_film) {
            KOIUtils.NetworkStatus network = KOIUtils.getConnectivity();
            // Raw film is refused off Wi-Fi while the Wi-Fi preference is on, and that preference
            // defaults to true when unset.
            if (network != KOIUtils.NetworkStatus.WIFI && KOIPreference.get("pref_key_wifi", true)) {
                KOIToastUtils.toast(this, R.string.raw_film_wifi_warning);
            } else {
                if (mGame != null) {
                    // Stored under the same key that loadData reads in film-home mode, then
                    // RawFilmActivity is started.
                    KOIPreference.put("selected_game", mGame);
                    RawFilmActivity.callMe(this);
                } else {
                    KOIToastUtils.toast(this, R.string.unknown_error);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.a_film;
    }

    @Override
    protected ListIdType getListIdType() {
        return ListIdType.GAME;
    }

    @Override
    protected int getListId() {
        // Valid only after mGame is set, which happens in loadData or in the loadGame callback.
        return mGame.id;
    }

    @Override
    protected int getMenuId() {
        return R.menu.film_menu;
    }

    @Override
    protected int getWSCContent() {
        return R.string.create_custom_highlight_for_game_desc;
    }

    @Override
    protected boolean isUploadedBySameTeam() {
        User user = User.getCurrentUser();
        // Compares the current role's team with the team that uploaded the game; used with
        // WSCSupported to decide whether to show the custom-highlight button.
        return user.currentRole.teamId.equals(mGame.uploaderTeamId);
    }

    @Override
    protected List<Telestration> getTelestrations() {
        return mGame.playTelestrations;
    }

    @Override
    protected boolean isTelestrationViewable() {
        return mGame.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionViewingTelestrations.optionValue, User.getCurrentUser());
    }

    @Override
    protected boolean isTelestrationEditable() {
        return mGame.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionEditingTelestrations.optionValue, User.getCurrentUser());
    }

    @Override
    protected void checkPermissions() {
        // canAddPlaysToReel is kept for the base class even when the FAB view does not exist yet,
        // since the view is looked up only in preLoadData.
        canAddPlaysToReel = mGame.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionAddingPlaysToReel.optionValue, User.getCurrentUser());
        if (mAddToReelView != null) {
            mAddToReelView.setVisibility(canAddPlaysToReel ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void preLoadData() {
        // Member instance
        mSharingManager = new SharingManager(this);

        // FAB
        mFilterView = findById(this, R.id.fab_filter);
        mFilterView.setOnClickListener(this);
        mTagView = findById(this, R.id.fab_tag);
        mTagView.setOnClickListener(this);
        mAddToReelView = findById(this, R.id.fab_add_to_reel);
        mAddToReelView.setOnClickListener(this);

        // Shot chart
        mArenaLayout = findById(this, R.id.arena_layout);
        mArenaView = findById(this, R.id.arena);
        // Stats
        mStatsLayout = findById(this, R.id.stats_layout);

        // Notification push
        mGameIdFromNotification = getIntent().getStringExtra(EXTRA_GAME_ID_FROM_NOTIFICATION);
        // Any non-empty notification game id puts the screen into notification mode.
        mIsFromFilmHome = TextUtils.isEmpty(mGameIdFromNotification);
    }

    @Override
    protected void loadData() {
        if (mIsFromFilmHome) {
            // A game stored by an earlier screen takes precedence over the id extra, and that path
            // skips loadGame and loadTeams, using whatever teams the stored game already carries.
            mGame = KOIPreference.get("selected_game", Game.class);
            // callMe puts this id; the default of -1 fails the gameId > 0 check and leads to the
            // not-found toast.
            int gameId = getIntent().getIntExtra("game_id_from_film_home", -1);
            if (mGame != null) {
                onGameLoaded();
            } else if (gameId > 0) {
                loadGame(gameId);
            } else {
                KOIToastUtils.toast(this, R.string.game_not_found);
                finish();
            }
        } else {
            // Notification mode always loads from the network, so teams are fetched and
            // permissions checked before onGameLoaded.
            int gameId = Integer.parseInt(mGameIdFromNotification);
            loadGame(gameId);
        }
    }

    @Override
    protected void postLoadData() {
        super.postLoadData();

        // In film-home mode onGameLoaded already sets the same FAB visibility.
        if (!mIsFromFilmHome) {
            // Set FABs
            setFABs();
        }

        // KA access from notifications center
        if (!TextUtils.isEmpty(mGameIdFromNotification)) {
            analyticsForNotifications();
        }
    }

    /**
     * Sends one acknowledged-notification analytics event; the sport and gender are added only
     * when the game's team and its league are known.
     */
    private void analyticsForNotifications() {
        Intent intent = getIntent();
        Map<String, Object> properties = new HashMap<>();
        if ((mGame.team != null) && (mGame.team.leagueId != null)) {
            Integer sportId = Sport.getLeagueSportId(mGame.team.leagueId);
            if (sportId != null) {
                properties.put("Sport ID", sportId);
                properties.put("Sport Name", Sport.getSportName(sportId));
            }
            if (mGame.team.gender != null) {
                properties.put("Sport Gender", mGame.team.gender);
            }
        }
        // Both flags arrive as strings and are converted with KOIUtils.fromBoolean before
        // tracking.
        properties.put("Game Participant", KOIUtils.fromBoolean(intent.getStringExtra(EXTRA_IS_ACTIVE_ON_GAME_ROSTER)));
        properties.put("Personal Stats", KOIUtils.fromBoolean(intent.getStringExtra(EXTRA_HAS_PERSONAL_STATS)));
        properties.put("Game Type", Game.getGameTypeName(intent.getStringExtra(EXTRA_GAME_TYPE)));

        KOIAnalytics.getInstance().trackMap("Push Notifications - Acknowledged", properties);
    }

    private void loadGame(int gameId) {
        // First step of the network load: game, then its teams (loadTeams), then onGameLoaded.
        // Failing either request shows a toast and closes the screen.
        GamesAPI.query(gameId).enqueue(new Callback<Game>() {
            @Override
            public void onResponse(Call<Game> call, Response<Game> response) {
                mGame = response.body();
                // A game without a status cannot be used, because onGameLoaded compares that
                // status, so such a body is treated as unavailable video.
                if (mGame != null && mGame.status != null) {
                    // Both ids go in one query; loadTeams matches the results by id, so the
                    // server's order does not matter.
                    loadTeams(new Integer[]{mGame.teamId, mGame.opposingTeamId});
                } else {
                    // No usable game data
                    KOIToastUtils.toast(FilmActivity.this, R.string.video_unavailable);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<Game> call, Throwable t) {
                t.printStackTrace();
                KOIToastUtils.toast(FilmActivity.this, R.string.game_not_found);
                finish();
            }
        });
    }

    /**
     * Runs once the game and its teams are present. It stores the game for later launches, starts
     * the data loads for finalized games, sets FAB visibility and the custom-highlight button, and
     * fills the header.
     */
    private void onGameLoaded() {
        // Stored under the key loadData reads, so opening film again from home skips the network
        // load.
        KOIPreference.put("selected_game", mGame);
        // Only finalized games start the six data loads, so for any other status the barrier never
        // reaches zero and no playlist or filters are built here.
        if (mGame.status.equals(Game.KOIGameIndexStatus.KOIGameIndexStatusFinalized.ordinal())) {
            // Load shot chart data and make sure the tab is visible
            getTagSets();
            getTeamCustomTags();
            getTeamPlayers();
            getOpponentTeamPlayers();
            // isCurrentSportSupported raises mApiCallingCount by two before the extra requests are
            // enqueued; calling it a second time would raise the count again and the barrier would
            // never reach zero.
            if (isCurrentSportSupported()) {
                getArenaEvent();
                getStats();
            }
        }

        // Set FABs visibility
        boolean editCustomTags = mGame.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionEditingCustomTags.optionValue, User.getCurrentUser());
        ((View) mTagView.getParent()).setVisibility(editCustomTags ? View.VISIBLE : View.GONE);
        // Visibility is set on each FAB's parent, so any label container around the button is
        // shown or hidden with it.
        boolean addToReel = mGame.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionAddingPlaysToReel.optionValue, User.getCurrentUser());
        ((View) mAddToReelView.getParent()).setVisibility(addToReel ? View.VISIBLE : View.GONE);

        if (WSCSupported() && isUploadedBySameTeam()) {
            showWSCButton();
        }

        // setUpDescriptions also parses the jersey colors that setUpArenaView uses later, when the
        // arena-event response arrives.
        setUpDescriptions();
    }


    /**
     * Attaches the fetched teams to mGame as team and opposingTeam by id, then checks permissions
     * and continues with onGameLoaded. A team matching neither id is ignored.
     */
    private void loadTeams(final Integer[] teamIds) {
        TeamsAPI.query(teamIds).enqueue(new Callback<List<Team>>() {
            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
                List<Team> teams = response.body();

                for (Team team : teams) {
                    if (team.id.equals(mGame.teamId)) {
                        mGame.team = team;
                    } else if (team.id.equals(mGame.opposingTeamId)) {
                        mGame.opposingTeam = team;
                    }
                }

                // Set permissions
                checkPermissions();
                // continue loading game
                onGameLoaded();
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable t) {
                t.printStackTrace();
                KOILogUtils.LOGD("Retrofit", "Get teams failed");
                // The game can't load without its teams, as when the game itself fails.
                KOIToastUtils.toast(FilmActivity.this, R.string.game_not_found);
                finish();
            }
        });
    }

    /**
     * Sets the same FAB visibility as onGameLoaded; it reads mGame, so it needs the game loaded
     * before it runs.
     */
    private void setFABs() {
        // Set FAB's visibility
        boolean editCustomTags = mGame.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionEditingCustomTags.optionValue, User.getCurrentUser());
        ((View) mTagView.getParent()).setVisibility(editCustomTags ? View.VISIBLE : View.GONE);
        boolean addToReel = mGame.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionAddingPlaysToReel.optionValue, User.getCurrentUser());
        ((View) mAddToReelView.getParent()).setVisibility(addToReel ? View.VISIBLE : View.GONE);
    }

    private void displayGame() {
        if (mGame.status.equals(Game.KOIGameIndexStatus.KOIGameIndexStatusFinalized.ordinal())) {
            // Load shot chart data and make sure the tab is visible
            getTagSets();
            getTeamCustomTags();
            getTeamPlayers();
            getOpponentTeamPlayers();
            if (isCurrentSportSupported()) {
                getArenaEvent();
                getStats();
            }
        }
    }

    /**
     * Besides answering, a true result raises mApiCallingCount by two, so it must be called
     * exactly once per load, as onGameLoaded does.
     */
    private boolean isCurrentSportSupported() {
        if ((mGame.team == null) || (mGame.team.leagueId == null)) {
            // unknown sport, do nothing here
            return false;
        } else {
            Integer sportId = Sport.getLeagueSportId(mGame.team.leagueId);
            if (sportId == null) {
                // unknown sport, do nothing here
                return false;
            } else {
                for (int id : SHOTCHART_SUPPORTED_SPORT_IDS) {
                    if (sportId == id) {
                        // Makes room in the barrier for the arena-event and stats callbacks that
                        // onGameLoaded starts next.
                        mApiCallingCount += 2; // increase count of API calls
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public void logScreen() {

    }

    /**
     * Takes tags from only the first tag set returned for the team's league; with none, mTags
     * stays as it was and the play manager gets it unchanged.
     */
    private void getTagSets() {
        HashMap<String, String> options = new HashMap<>();
        options.put("leagueId", String.valueOf(mGame.team.leagueId));
        TagSetsAPI.query(options).enqueue(new Callback<List<TagSet>>() {
            @Override
            public void onResponse(Call<List<TagSet>> call, Response<List<TagSet>> response) {
                List<TagSet> tagSets = response.body();
                if (tagSets.size() > 0) {
                    mTags = tagSets.get(0).tags;
                } else {
                    KOILogUtils.LOGE(TAG, "Failed to get tag sets for rosterId");
                }
                // With or without tags, this request counts once toward the barrier.
                updateViewAndGetFilters();
            }

            @Override
            public void onFailure(Call<List<TagSet>> call, Throwable t) {
                t.printStackTrace();
                KOILogUtils.LOGE(TAG, "Failed to get tag sets for rosterId");
                updateViewAndGetFilters();
            }
        });
    }

    private void getTeamCustomTags() {
        HashMap<String, String> options = new HashMap<>();
        // Custom tags come from the uploading team, not from the game's own team.
        options.put("teamId", String.valueOf(mGame.uploaderTeamId));
        options.put("isActive", String.valueOf(1));
        options.put("start", String.valueOf(0));
        // Only active tags, first page of up to 1000 entries; tags beyond that are not loaded.
        options.put("count", String.valueOf(1000));
        CustomTagsAPI.get(options).enqueue(new Callback<List<CustomTag>>() {
            @Override
            public void onResponse(Call<List<CustomTag>> call, Response<List<CustomTag>> response) {
                mCustomTags = response.body();
                updateViewAndGetFilters();
            }

            @Override
            public void onFailure(Call<List<CustomTag>> call, Throwable t) {
                t.printStackTrace();
                // Still counts toward the barrier, with no custom tags.
                updateViewAndGetFilters();
            }
        });
    }

    private void getTeamPlayers() {
        HashMap<String, String> options = new HashMap<>();
        // Rosters are keyed by the team id as a string; the roster id, not the team id, is what
        // the players query takes.
        options.put("rosterId", String.valueOf(mGame.rosters.get(String.valueOf(mGame.teamId)).id));
        PlayersAPI.query(options).enqueue(new Callback<List<Player>>() {
            @Override
            public void onResponse(Call<List<Player>> call, Response<List<Player>> response) {
                List<Player> players = response.body();
                if (players.size() > 0) {
                    // Replaces the roster's player list only on a non-empty answer.
                    mGame.getTeamRoster().players = players;
                } else {
                    KOILogUtils.LOGE(TAG, "Failed to get team players for rosterId");
                }
                // With or without players, this request counts once toward the barrier; an empty
                // answer leaves the roster as it was.
                updateViewAndGetFilters();
            }

            @Override
            public void onFailure(Call<List<Player>> call, Throwable t) {
                KOILogUtils.LOGE(TAG, "Failed to get team players for rosterId");
                t.printStackTrace();
                updateViewAndGetFilters();
            }
        });
    }

    private void getOpponentTeamPlayers() {
        HashMap<String, String> options = new HashMap<>();
        options.put("rosterId", String.valueOf(mGame.rosters.get(String.valueOf(mGame.opposingTeamId)).id));
        PlayersAPI.query(options).enqueue(new Callback<List<Player>>() {
            @Override
            public void onResponse(Call<List<Player>> call, Response<List<Player>> response) {
                List<Player> players = response.body();
                if (players.size() > 0) {
                    mGame.getOpponentTeamRoster().players = players;
                } else {
                    KOILogUtils.LOGE(TAG, "Failed to get opponent players for rosterId");
                }
                updateViewAndGetFilters();
            }

            @Override
            public void onFailure(Call<List<Player>> call, Throwable t) {
                updateViewAndGetFilters();
                t.printStackTrace();
            }
        });
    }

    private void getArenaEvent() {
        // Fetches shot events, then, in the events callback, the league, whose arena id and period
        // labels the shot chart needs. Only after the league answers are events grouped and the
        // arena set up, and the whole chain reports once to each barrier on every path.
        GamesAPI.getArenaEvent(mGame.id).enqueue(new Callback<List<ArenaEvent>>() {
            @Override
            public void onResponse(Call<List<ArenaEvent>> call, Response<List<ArenaEvent>> response) {
                final List<ArenaEvent> arenaEvents = response.body();
                LeaguesAPI.get(mGame.team.leagueId).enqueue(new Callback<League>() {
                    @Override
                    public void onResponse(Call<League> call, Response<League> response) {
                        mLeague = response.body();
                        if (arenaEvents != null && arenaEvents.size() > 0) {
                            // createTabView uses it to title tab 1.
                            mIsShotChartSupported = true;
                            // Groups events by play id; several shots of one play share one set,
                            // which is what the playlist and tap lookups index by.
                            mArenaEvents = new HashMap<>();
                            for (ArenaEvent arenaEvent : arenaEvents) {
                                // Every shot starts visible, which is the state the tap handler
                                // and an unfiltered chart expect.
                                arenaEvent.isVisible = true;
                                if (mArenaEvents.containsKey(arenaEvent.playId)) {
                                    mArenaEvents.get(arenaEvent.playId).add(arenaEvent);
                                } else {
                                    Set<ArenaEvent> eventSet = new HashSet<>();
                                    eventSet.add(arenaEvent);
                                    mArenaEvents.put(arenaEvent.playId, eventSet);
                                }
                            }
                            // Needs mLeague for the arena image, so it runs only inside the league
                            // callback.
                            setUpArenaView();
                        }
                        // Each terminal path of this request chain reports exactly once to the tab
                        // barrier and to the playlist barrier.
                        updateViewAndGetFilters();
                        trySetUpActionBarTabs();
                    }

                    @Override
                    public void onFailure(Call<League> call, Throwable t) {
                        t.printStackTrace();
                        updateViewAndGetFilters();
                        trySetUpActionBarTabs();
                    }
                });
            }

            @Override
            public void onFailure(Call<List<ArenaEvent>> call, Throwable t) {
                // Leaves mArenaEvents null, so the tab barrier counts no shot-chart tab.
                mIsShotChartSupported = false;
                updateViewAndGetFilters();
                trySetUpActionBarTabs();
                t.printStackTrace();
            }
        });
    }

    private void getStats() {
        // The body is raw JSON that StatTable.buildTables turns into tables; the stats fragment is
        // added only when at least one table has content.
        StatsAPI.get(mGame.id).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String jsonTables = response.body();
                try {
                    mStats = StatTable.buildTables(jsonTables);
                    if (mStats != null && !mStats.isEmpty()) {
                        boolean isEmpty = true;
                        for (StatTable table : mStats) {
                            if (!table.isEmpty()) {
                                isEmpty = false;
                                break;
                            }
                        }
                        // Fragments are not added to a destroyed activity; in that case, or when
                        // every table is empty, mStats is cleared so no Stats tab is counted.
                        if (!isEmpty && !isDestroyed()) {
                            prepareStatsFragment();
                        } else {
                            // Setting null here is what keeps trySetUpActionBarTabs from counting
                            // a Stats tab for all-empty tables.
                            mStats = null;
                        }
                    }
                } catch (JSONException e) {
                    KOILogUtils.LOGE(TAG, "Failed to get stats data");
                    e.printStackTrace();
                    if (Config.VIEW_STACK_TRACE) {
                        KOILogUtils.LOGD(TAG, e.toString());
                    }
                }
                // With or without stats, this request counts once toward both barriers.
                updateViewAndGetFilters();
                trySetUpActionBarTabs();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                KOILogUtils.LOGE(TAG, "Failed to get stats data");
                t.printStackTrace();
                updateViewAndGetFilters();
                trySetUpActionBarTabs();
            }
        });
    }

    /**
     * Adds a StatsFragment holding all tables into the stats container, which stays hidden until
     * the Stats tab is chosen.
     */
    private void prepareStatsFragment() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("all_stats", (ArrayList) mStats);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        StatsFragment fragment = new StatsFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.add(R.id.stats_layout, fragment);
        // The add may run from a network callback after the activity state is saved;
        // commitAllowingStateLoss commits without throwing there, at the cost of the add not being
        // kept in saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Barrier for the loads started in onGameLoaded. Each of the tag-set, custom-tag and roster
     * requests calls this once, whether it succeeds or not, and so do arena events and stats when
     * the sport is supported. The play manager, playlist and filters are built only on the call
     * that brings the count to exactly zero, so they see every list that has arrived.
     */
    private void updateViewAndGetFilters() {
        --mApiCallingCount;
        if (mApiCallingCount == 0) {
            // Built only now, so the manager gets every tag, custom tag and roster that has
            // arrived; a failed request simply leaves its list as it was.
            mPlayManager = getConfiguredPlayManager();
            ((FilmFragment) mAbsBasePlayFragment).preparePlaylist(mPlayManager);
            // Filters are fetched after the play manager exists, because the custom-tag filter
            // path reads tags from mPlayManager.
            getFilmFilters();
            showGuideForSwipe();
        }
    }

    /**
     * Shows the swipe hint once: the preference flag is set right away, so later loads skip it.
     */
    private void showGuideForSwipe() {
        if (!KOIPreference.get("pref_swipe", false)) {
            View swipe = findById(this, R.id.guide_swipe);
            swipe.setVisibility(View.VISIBLE);
            // Fades the hint from fully opaque to transparent over two seconds.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(swipe, "alpha", 1.0f, 0.0f);
            alphaAnimator.setDuration(2000);
            alphaAnimator.start();

            KOIPreference.put("pref_swipe", true);
        }
    }

    /**
     * Feeds the manager everything this screen loaded: tags, custom tags, both sorted rosters,
     * this one game and its teams.
     */
    private PlayManager getConfiguredPlayManager() {
        PlayManager playManager = new PlayManager();
        playManager.addTags(mTags);
        playManager.addCustomTags(mCustomTags);
        playManager.addPlayers(mGame.getTeamRoster().getSortedPlayers());
        playManager.addPlayers(mGame.getOpponentTeamRoster().getSortedPlayers());
        List<Game> games = new ArrayList<>();
        games.add(mGame);
        playManager.addGame(games);
        List<Team> teams = new ArrayList<>();
        // Both teams are added or neither; with one missing the manager gets an empty team list.
        if (mGame.team != null && mGame.opposingTeam != null) {
            teams.add(mGame.team);
            teams.add(mGame.opposingTeam);
        }
        playManager.addTeam(teams);

        return playManager;
    }

    private void getFilmFilters() {
        // Loads the filter sets for the team's league and keeps the first. It builds
        // mFilterCategories from categories of type 1, 2 or 4, each holding its filters, sorted by
        // sortOrder.
        FilterSetsAPI.getFilters(mGame.team.leagueId).enqueue(new Callback<List<FilterSet>>() {
            @Override
            public void onResponse(Call<List<FilterSet>> call, Response<List<FilterSet>> response) {
                List<FilterSet> filterSets = response.body();
                FilterSet filterSet = filterSets.size() > 0 ? filterSets.get(0) : null;

                // With no set, no categories or no filters, mFilterCategories keeps its old value,
                // and the filter FAB opens nothing while that value is null.
                if (filterSet == null || filterSet.categories == null || filterSet.filters == null)
                    return;

                SparseArray<Category> categoryMap = new SparseArray<>(filterSet.categories.size());
                mFilterCategories = new ArrayList<>();
                for (Category category : filterSet.categories) {
                    if (category.type == 1
                            || category.type == 2
                            || category.type == 4) {
                        // The SparseArray maps category id to the category, so each filter finds
                        // its category in one lookup.
                        categoryMap.put(category.id, category);
                        mFilterCategories.add(category);
                    }
                }

                for (Filter filter : filterSet.filters) {
                    Category category = categoryMap.get(filter.filterCategoryId);
                    // Filters of dropped category types, or with an unknown category id, are
                    // discarded.
                    if (category != null)
                        category.addFilter(filter);
                }

                Collections.sort(mFilterCategories, new Comparator<Category>() {
                    @Override
                    public int compare(Category lhs, Category rhs) {
                        // Ascending by sortOrder; for example sortOrder 3 and 1 give −2 for (1,
                        // 3), so 1 comes first.
                        return lhs.sortOrder - rhs.sortOrder;
                    }
                });
                KOILogUtils.LOGD(TAG, "Filters are fully loaded");
            }

            @Override
            public void onFailure(Call<List<FilterSet>> call, Throwable t) {
                // Failure only toasts; mFilterCategories stays null, so the filter FAB does
                // nothing.
                KOIToastUtils.toast(getBaseContext(), KOIResourceUtils.getString(R.string.error_failed_to_load_film_filters));
                t.printStackTrace();
            }
        });
    }

    /**
     * First dialog of the video filter: picks a category and sends type 1 (and unknown types) to
     * openPlaysFilter, type 2 straight to player choice, and type 4 to the custom-tag fragment.
     */
    public void openVideoFilter() {
        String[] categoryTextArray = new String[mFilterCategories.size()];
        for (int i = 0; i < categoryTextArray.length; i++) {
            categoryTextArray[i] = mFilterCategories.get(i).name;
        }

        new MaterialDialog.Builder(this)
                .title(R.string.category)
                .items(categoryTextArray)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        Category category = mFilterCategories.get(which);
                        Filter firstFilter = category.filters.get(0);
                        String filterName = category.name;
                        if (firstFilter != null) {
                            // Defaults the filter to the category's first filter; the play and
                            // player branches overwrite it later.
                            mFilterId = firstFilter.id;
                        }

                        switch (category.type) {
                            case 1:
                                openPlaysFilter(which, text.toString());
                                break;
                            case 2:
                                // Player categories use the filter named "Player", and only
                                // players are listed, not teams.
                                Filter filter = category.getFilterForName("Player");
                                mFilterId = filter.id;
                                openTeamPlayersFilter(getString(R.string.play), false, true);
                                break;
                            case 4:
                                Bundle bundle = new Bundle();
                                // Custom tags come from the play manager, which exists once the
                                // playlist barrier has fired; the choice returns through
                                // handleDialogDismiss.
                                bundle.putParcelableArrayList("all_tags", (ArrayList) mPlayManager.getCustomTags());
                                FragmentManager fm = getSupportFragmentManager();
                                FilterTagFragment dialogFragment = new FilterTagFragment();
                                dialogFragment.setArguments(bundle);
                                dialogFragment.show(fm, "FilterTagFragment");
                                break;
                            default:
                                openPlaysFilter(which, text.toString());
                                break;
                        }

                        // KA
                        Map<String, Object> properties = new HashMap<>();
                        // Tracks the chosen category's name, not the filter that is eventually
                        // applied.
                        properties.put("Filter Name", filterName);
                        KOIAnalytics.getInstance().trackMap("Filter Applied", properties);
                    }
                })
                .negativeText(R.string.action_cancel)
                .show();
    }

    /**
     * Lists one category's filters with each sub-filter under its parent, indented, and passes the
     * chosen one to openTeamPlayersFilter.
     */
    private void openPlaysFilter(int position, final String title) {
        final List<Filter> playFilters = mFilterCategories.get(position).filters;
        String[] playTextArray = new String[playFilters.size()];

        // Sort the filters based on primary and sub filter relationship
        final Map<Integer, List<Filter>> filterMap = new HashMap<>();
        // Groups by parent id, with a root filter under its own id. For roots 3 and 5 and a child
        // 7 of 5, the groups are {3: [3], 5: [5, 7]}.
        for (Filter filter : playFilters) {
            Integer filterKey;
            if (filter.parent != null) {
                filterKey = filter.parent;
            } else {
                filterKey = filter.id;
            }
            if (!filterMap.containsKey(filterKey)) {
                filterMap.put(filterKey, new ArrayList<Filter>());
            }
            filterMap.get(filterKey).add(filter);
        }
        // Sort the mapped filters
        for (Integer filterKey : filterMap.keySet()) {
            List<Filter> filters = filterMap.get(filterKey);
            Collections.sort(filters, new Comparator<Filter>() {
                @Override
                public int compare(Filter lhs, Filter rhs) {
                    return lhs.id.compareTo(rhs.id);
                }
            });
        }
        // Sort the mapped keys
        List<Integer> sortedKeys = new ArrayList<>(filterMap.keySet());
        // Groups are concatenated in ascending key order, giving 3, 5, 7 for the example, with 7
        // indented as a child.
        Collections.sort(sortedKeys);
        // Re-tidy the filters
        final List<Filter> sortedFilters = new ArrayList<>(playFilters.size());
        for (Integer key : sortedKeys) {
            sortedFilters.addAll(filterMap.get(key));
        }

        // display the filters
        for (int i = 0; i < sortedFilters.size(); i++) {
            // Only filters with a parent get the indent prefix.
            String play = sortedFilters.get(i).name;
            if (sortedFilters.get(i).parent != null) {
                play = String.format(INDENTATION_FORMAT, play);
            }
            playTextArray[i] = play;
        }

        new MaterialDialog.Builder(this)
                .title(title)
                .items(playTextArray)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // sortedFilters is what the dialog shows, so the position maps straight
                        // into it.
                        mFilterId = sortedFilters.get(which).id;
                        boolean hasAssociatePlayer = true;
                        // A root filter with no children decides through its associatePlayer flag
                        // whether players are listed; any other choice lists them.
                        if (filterMap.containsKey(mFilterId) && filterMap.get(mFilterId).size() == 1) {
                            hasAssociatePlayer = filterMap.get(mFilterId).get(0).associatePlayer;
                        }
                        openTeamPlayersFilter(text.toString(), true, hasAssociatePlayer);
                    }
                })
                .neutralText(R.string.action_previous)
                .negativeText(R.string.action_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Previous goes back to the category dialog.
                        openVideoFilter();
                    }
                })
                .show();
    }

    /**
     * Last dialog of the video filter: a pinned list of sections (teams when showTeams is set,
     * then the home and opposing players when hasAssociatePlayer is set). The picked row sets team
     * and player ids and applies the filter through the FilmFragment.
     */
    private void openTeamPlayersFilter(final String play, final boolean showTeams, final boolean hasAssociatePlayer) {
        List<Pair<String, List<String>>> sections = new ArrayList<>();

        if (showTeams) {
            List<String> teams = new ArrayList<>();
            teams.add(mGame.team.name);
            teams.add(mGame.opposingTeam.name);
            sections.add(new Pair<>(getString(R.string.teams), teams));
        }

        if (hasAssociatePlayer) {
            // Player names are listed in sorted roster order, and getSortedPlayerIds is indexed in
            // that same order below.
            List<String> homeTeamPlayers = mGame.getTeamRoster().getSortedPlayerNames(mGame);
            sections.add(new Pair<>(getString(R.string.team_players, mGame.team.name), homeTeamPlayers));

            List<String> opposingTeamPlayers = mGame.getOpponentTeamRoster().getSortedPlayerNames(mGame);
            sections.add(new Pair<>(getString(R.string.team_players, mGame.opposingTeam.name), opposingTeamPlayers));
        }

        // The play name is trimmed because child filters carry the indent prefix.
        new MaterialDialog.Builder(this)
                .title(showTeams ? play.trim() : getString(R.string.players))
                .pinnedItems(sections)
                .pinnedItemsCallback(new MaterialDialog.PinnedListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int section, int which, CharSequence player) {
                        // Section numbers shift with showTeams: with teams, 0 is teams, 1 home
                        // players and 2 opposing players; without teams, 0 is home players and 1
                        // opposing players.
                        switch (section) {
                            case 0: // when shows teams
                                // With teams shown, row 0 is the home team and row 1 the opposing
                                // team, and player 0 means the whole team.
                                mFilterTeamId = showTeams ? (which == 0 ? mGame.team.id : mGame.opposingTeam.id) : mGame.team.id;
                                mFilterPlayerId = showTeams ? 0 : mGame.getTeamRoster().getSortedPlayerIds().get(which);
                                break;
                            case 1: // home team players
                                // Without teams shown, section 1 is the opposing roster, so both
                                // ids come from the opposing side.
                                mFilterTeamId = showTeams ? mGame.team.id : mGame.opposingTeam.id;
                                mFilterPlayerId = showTeams ? mGame.getTeamRoster().getSortedPlayerIds().get(which) : mGame.getOpponentTeamRoster().getSortedPlayerIds().get(which);
                                break;
                            case 2: // opposing team players
                                mFilterTeamId = mGame.opposingTeam.id;
                                mFilterPlayerId = mGame.getOpponentTeamRoster().getSortedPlayerIds().get(which);
                                break;
                        }
                        dialog.dismiss();

                        // The description uses the trimmed play name and the shown row text,
                        // either a team or a player name.
                        mFilterDesc = getString(R.string.filter_format, play.trim(), player.toString());
                        ((FilmFragment) mAbsBasePlayFragment).performVideoFiltering(mFilterDesc, new BuildableFilter(mGame.id, mFilterId, mFilterTeamId, mFilterPlayerId, null));
                    }
                })
                .neutralText(R.string.action_previous)
                .negativeText(R.string.action_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        openVideoFilter();
                    }
                })
                .show();
    }

    /**
     * Opens the shot-chart filter only when the current sport has shot types. The dialog shows
     * each field's current choice; tapping a field opens a multi-choice sub-dialog, and Done
     * applies everything through performFilteringShotChart.
     */
    private void openShotChartFilter() {
        mIsShotChartFilterDataPrepared = prepareShotChartFilterData();
        // Sports other than 1, 3 and 5 get no dialog at all.
        if (mIsShotChartFilterDataPrepared) {
            // Build the dialog
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.shotchart_filters_title)
                    .customView(R.layout.d_shotchart_filter, true)
                    .positiveText(R.string.action_done)
                    .negativeText(R.string.action_cancel)
                    .neutralText(R.string.action_reset)
                    .autoDismiss(false)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        // Reset clears every field and shows all shots again, but leaves this
                        // dialog open because autoDismiss is off.
                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            // Reset
                            resetShotChartFilter();
                        }

                        // Cancel also clears every choice rather than restoring the choices held
                        // before the dialog opened.
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Cancel
                            resetShotChartFilter();
                            dialog.dismiss();
                        }

                        // Done applies the choices already stored by each sub-dialog's own Done.
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Done
                            performFilteringShotChart();
                            dialog.dismiss();
                        }
                    })
                    .build();


            // Set of custom view
            View customView = dialog.getCustomView();
            // These views are kept in fields so resetShotChartFilter and the sub-dialog callbacks
            // can update them.
            mShotsText = findById(customView, R.id.shots_content);
            mPeriodsText = findById(customView, R.id.periods_content);
            mTeamsText = findById(customView, R.id.teams_content);
            mPlayerCountText = findById(customView, R.id.players_count);
            mOpposingPlayerCountText = findById(customView, R.id.opposing_players_count);
            mTagLayout = findById(customView, R.id.tags);
            mTagsText = findById(customView, R.id.tags_content);

            // Team name text view
            TextView homeTeamName = findById(customView, R.id.players_team);
            homeTeamName.setText(mGame.team.name);
            TextView opposingTeamName = findById(customView, R.id.opposing_players_team);
            opposingTeamName.setText(mGame.opposingTeam.name);

            // Show tag layout if needed
            mTagLayout.setVisibility(mCustomTags != null && !mCustomTags.isEmpty() ? View.VISIBLE : View.GONE);

            // Add array values to text views
            setSelectedItemsToView(mSelectedShotTypeIndices, mShotsStringArray, mShotsText, false, R.string.shotchart_select_shots);
            // Player fields show only a count, and an empty string when none is picked; the other
            // fields list names.
            setSelectedItemsToView(mSelectedPeriodIndices, mPeriodsStringArray, mPeriodsText, false, R.string.shotchart_select_periods);
            setSelectedItemsToView(mSelectedTeamIndices, mTeamsStringArray, mTeamsText, false, R.string.shotchart_select_teams);
            setSelectedItemsToView(mSelectedHomePlayerIndices, mHomePlayersStringArray, mPlayerCountText, true, -1);
            setSelectedItemsToView(mSelectedOpposingPlayerIndices, mOpposingPlayersStringArray, mOpposingPlayerCountText, true, -1);
            setSelectedItemsToView(mSelectedTagIndices, mTagsStringArray, mTagsText, false, R.string.shotchart_select_tags);

            // ======= Set selection listeners to each field =======
            // Shot types
            final View shotView = findById(customView, R.id.shots_select);
            ((View) shotView.getParent()).setTag(mSelectedShotTypeIndices); // used for retaining selected indices
            // Each field's row (the parent view) carries the selected indices as its tag, and the
            // sub-dialog reads that tag to preselect. Done stores the new indices both in the
            // field and in that tag.
            setShotChartFilterSelectionListener(shotView, getString(R.string.shotchart_filter_shots), mShotsStringArray, new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    dialog.clearSelectedIndices();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    // The result may be empty; KOICollectionUtils.isEmpty treats it like null, so
                    // no shot type is filtered.
                    mSelectedShotTypeIndices = dialog.getSelectedIndices();
                    ((View) mShotsText.getParent()).setTag(mSelectedShotTypeIndices);
                    setSelectedItemsToView(mSelectedShotTypeIndices, mShotsStringArray, mShotsText, false, R.string.shotchart_select_shots);

                    dialog.dismiss();
                }
            });

            // Periods
            final View periodView = findById(customView, R.id.periods_select);
            ((View) periodView.getParent()).setTag(mSelectedPeriodIndices); // used for retaining selected indices
            setShotChartFilterSelectionListener(periodView, getString(R.string.shotchart_filter_periods), mPeriodsStringArray, new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    // Clear swallows an IllegalStateException from clearing, so the periods dialog
                    // stays open.
                    try {
                        dialog.clearSelectedIndices();
                    } catch (IllegalStateException e) {
                        // Do nothing
                    }
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    mSelectedPeriodIndices = dialog.getSelectedIndices();
                    ((View) mPeriodsText.getParent()).setTag(mSelectedPeriodIndices);
                    setSelectedItemsToView(mSelectedPeriodIndices, mPeriodsStringArray, mPeriodsText, false, R.string.shotchart_select_periods);

                    dialog.dismiss();
                }
            });

            // Teams
            final View teamView = findById(customView, R.id.teams_select);
            ((View) teamView.getParent()).setTag(mSelectedTeamIndices); // used for retaining selected indices
            setShotChartFilterSelectionListener(teamView, getString(R.string.shotchart_filter_teams), mTeamsStringArray, new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    dialog.clearSelectedIndices();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    mSelectedTeamIndices = dialog.getSelectedIndices();
                    ((View) mTeamsText.getParent()).setTag(mSelectedTeamIndices);
                    setSelectedItemsToView(mSelectedTeamIndices, mTeamsStringArray, mTeamsText, false, R.string.shotchart_select_teams);
                    dialog.dismiss();
                }
            });

            // Home team players
            final View homePlayersView = findById(customView, R.id.players_select);
            ((View) homePlayersView.getParent()).setTag(mSelectedHomePlayerIndices); // used for retaining selected indices
            // The title carries the team name, since the two player fields look the same
            // otherwise.
            setShotChartFilterSelectionListener(homePlayersView, mGame.team.name + " " + getString(R.string.shotchart_filter_players), mHomePlayersStringArray, new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    dialog.clearSelectedIndices();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    mSelectedHomePlayerIndices = dialog.getSelectedIndices();
                    ((View) homePlayersView.getParent()).setTag(mSelectedHomePlayerIndices);
                    setSelectedItemsToView(mSelectedHomePlayerIndices, mHomePlayersStringArray, mPlayerCountText, true, -1);

                    dialog.dismiss();
                }
            });

            // Opposing team players
            final View opposingPlayersView = findById(customView, R.id.opposing_players_select);
            ((View) opposingPlayersView.getParent()).setTag(mSelectedOpposingPlayerIndices); // used for retaining selected indices
            setShotChartFilterSelectionListener(opposingPlayersView, mGame.opposingTeam.name + " " + getString(R.string.shotchart_filter_players), mOpposingPlayersStringArray, new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    dialog.clearSelectedIndices();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    mSelectedOpposingPlayerIndices = dialog.getSelectedIndices();
                    ((View) opposingPlayersView.getParent()).setTag(mSelectedOpposingPlayerIndices);
                    setSelectedItemsToView(mSelectedOpposingPlayerIndices, mOpposingPlayersStringArray, mOpposingPlayerCountText, true, -1);

                    dialog.dismiss();
                }
            });

            // Tags
            final View tagView = findById(customView, R.id.tags_select);
            ((View) tagView.getParent()).setTag(mSelectedTagIndices); // used for retaining selected indices
            setShotChartFilterSelectionListener(tagView, getString(R.string.shotchart_filter_tags), mTagsStringArray, new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    dialog.clearSelectedIndices();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    mSelectedTagIndices = dialog.getSelectedIndices();
                    ((View) mTagsText.getParent()).setTag(mSelectedTagIndices);
                    setSelectedItemsToView(mSelectedTagIndices, mTagsStringArray, mTagsText, false, R.string.shotchart_select_tags);

                    dialog.dismiss();
                }
            });

            // Shown only after every listener is attached.
            dialog.show();
        }
    }

    /**
     * Loads the arena picture for the league's arena and places one marker per shot once the image
     * has loaded; without an image source nothing is set up.
     */
    private void setUpArenaView() {
        ImageSource source = League.getArenaImageSource(mLeague.arenaId, mGame);
        if (source != null) {

            mArenaView.setImage(source);

            // Set sport id
            HashMap<Integer, Integer> leagueMap = League.loadLeaguesMap();
            if (leagueMap != null) {
                // The sport id comes from the current user's role team's league, not from the
                // game's team.
                Integer sportId = leagueMap.get(User.currentUser.currentRole.team.leagueId);
                mArenaView.setSportId(sportId);
            }

            // Set color
            if (!TextUtils.isEmpty(mGame.primaryJerseyColor) && !TextUtils.isEmpty(mGame.opposingPrimaryJerseyColor)) {
                // Team colors are used only when both jersey color strings are non-empty;
                // otherwise red marks the home team and black the away team.
                mArenaView.setColor(mHomeTeamColorInt, mAwayTeamColorInt);
            } else {
                mArenaView.setColor(Color.RED, Color.BLACK);
            }

            mArenaView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                @Override
                public void onReady() {

                }

                @Override
                public void onImageLoaded() {
                    // Source dimensions are known only after loading, which is why markers are
                    // placed here and not when the events arrive.
                    mArenaImageWidth = mArenaView.getSWidth();
                    mArenaImageHeight = mArenaView.getSHeight();

                    for (Integer playId : mArenaEvents.keySet()) {
                        Set<ArenaEvent> events = mArenaEvents.get(playId);
                        for (ArenaEvent event : events) {
                            // Fractions become whole source pixels; for a 1000 × 600 image, x 0.5
                            // and y 0.25 give (500, 150).
                            PointF point = new PointF((int) (mArenaImageWidth * event.x.doubleValue()), (int) (mArenaImageHeight * event.y.doubleValue()));
                            // Markers are colored by the team that took the shot.
                            boolean isHome = event.teamId.equals(mGame.teamId);
                            mArenaView.setMarker(event.eventId, point, event.getShotType(), isHome);
                        }
                    }
                    mArenaView.invalidate();

                    // Shown once the chart has markers, the first time only.
                    showGuideForPinchToZoom();
                }

                @Override
                public void onPreviewLoadError(Exception e) {

                }

                @Override
                public void onImageLoadError(Exception e) {

                }

                @Override
                public void onTileLoadError(Exception e) {

                }
            });
        }
    }

    private void showGuideForPinchToZoom() {
        if (!KOIPreference.get("pref_pinch_to_zoom", false)) {
            View pinchToZoom = findById(this, R.id.guide_pinch_to_zoom);
            pinchToZoom.setVisibility(View.VISIBLE);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(pinchToZoom, "alpha", 1.0f, 0.0f);
            alphaAnimator.setDuration(2000);
            alphaAnimator.start();

            KOIPreference.put("pref_pinch_to_zoom", true);
        }
    }

    /**
     * Switches the playlist between shot-chart content (the events map and filter summary) and
     * normal content (null), and shows or hides the arena.
     */
    private void toggleShotChart(boolean isShotChartMode) {
        mIsShotChartMode = isShotChartMode;

        ((FilmFragment) mAbsBasePlayFragment).updatePlaylist(isShotChartMode ? mArenaEvents : null, getShotChartFilterText());
        mArenaLayout.setVisibility(isShotChartMode ? View.VISIBLE : View.GONE);
        if (!isShotChartMode) {
            // Leaving shot-chart mode returns the video pager to its first page.
            mPagerView.setCurrentItem(0);
        }
    }

    /**
     * Shows a details popup for one shot, with period, play number, description and shooter, plus
     * a button that plays the shot's video in a dialog.
     */
    private void showShotPopup(final ArenaEvent event, MotionEvent e, PointF center) {
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.shot_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Placed 50 pixels right and 70 below the tap's x and y.
        popupWindow.showAtLocation(layout, Gravity.TOP | Gravity.LEFT, (int) e.getX() + 50, (int) e.getY() + 70);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissing the popup removes the highlight the tap handler set.
                mArenaView.deselectShot();
            }
        });

        TextView periodView = findById(layout, R.id.period);
        // The league's period label is prefixed to the event's period text.
        periodView.setText(mLeague.periodAbbreviationLabel + event.period);
        TextView playNumView = findById(layout, R.id.play_num);
        playNumView.setText(String.valueOf(event.playNumber));
        TextView descView = findById(layout, R.id.description);
        String descText = event.description;
        if (Config.DEBUGGABLE) {
            descText += " (" + event.playId + ")";
        }
        descView.setText(descText);
        TextView playerView = findById(layout, R.id.player);
        // The shooter is looked up in the play manager by id as a string.
        Player player = mPlayManager.getPlayer(String.valueOf(event.playerId));
        String nameWithJerseyNumber = PlayerNameFormatter.getInstance().getNameWithJerseyNumber(player, mGame);
        playerView.setText(nameWithJerseyNumber);
        final ImageButton playButton = findById(layout, R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

                FragmentManager fm = getSupportFragmentManager();
                // A play the manager does not know does nothing; a known play without a video URL
                // shows a toast.
                Play play = mPlayManager.getPlay(String.valueOf(event.playId));
                if (play != null) {
                    String videoUrl = play.getVideoUrl();
                    if (TextUtils.isEmpty(videoUrl)) {
                        KOIToastUtils.toast(FilmActivity.this, R.string.video_unavailable);
                    } else {
                        VideoDialogFragment.newInstance(videoUrl).show(fm, "VideoDialogFragment");
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any FAB click closes the FAB menu and its veil before acting.
        mFamView.collapse();
        mVeilView.setVisibility(View.GONE);

        final int viewId = v.getId();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (viewId == R.id.fab_filter) {
            // In shot-chart mode the filter FAB opens the shot filter; otherwise it opens the
            // video filter once categories are loaded.
            if (mIsShotChartMode) {
                openShotChartFilter();
            } else {
                if (mFilterCategories != null && !mFilterCategories.isEmpty()) {
                    openVideoFilter();
                }
            }

        } else if (viewId == R.id.fab_tag) {
            // Both other FABs put the fragment into bulk selection, differing only in the action
            // the selection feeds.
            mAbsBasePlayFragment.bulkSelect(true, AbsBasePlayFragment.BulkSelectType.CUSTOM_TAG);

        } else if (viewId == R.id.fab_add_to_reel) {
            mAbsBasePlayFragment.bulkSelect(true, AbsBasePlayFragment.BulkSelectType.ADD_TO_REELS);
        }
    }

    @Override
    public void onInitialized(List<Play> plays) {
        super.onInitialized(plays);

        if (hasFAMPermissions()) {
            showFAM();
        }
    }

    @Override
    protected boolean hasFAMPermissions() {
        // The FAM is always shown here once plays are initialized.
        return true; // For Athlete, FAM always shows
    }

    @Override
    public void handleDialogDismiss(CustomTag tag) {
        // Called by FilterTagFragment with the chosen custom tag; it filters by the home team and
        // that tag and leaves the player empty.
        String filterDesc = getString(R.string.filter_tag_format, tag.name.trim());
        ((FilmFragment) mAbsBasePlayFragment).performVideoFiltering(filterDesc, new BuildableFilter(mGame.id, mFilterId, mGame.team.id, null, tag.id));

        // Analytics
        Map<String, Object> properties = new HashMap<>();
        properties.put("Number of Tags Added", 1);
        properties.put("Tag Name", tag.name);
        KOIAnalytics.getInstance().trackMap("Tag Applied", properties);
    }

    /**
     * Fills the game header with the date, both teams and scores, bolds the winner and draws
     * jersey color swatches; it also sets the color fields used by the arena.
     */
    @Override
    protected void setUpDescriptions() {
        TextView date = findById(this, R.id.date);
        TextView awayTeam = findById(this, R.id.away_team);
        TextView awayTeamScore = findById(this, R.id.away_team_score);
        View awayTeamColor = findById(this, R.id.away_team_color);
        TextView homeTeam = findById(this, R.id.home_team);
        TextView homeTeamScore = findById(this, R.id.home_team_score);
        View homeTeamColor = findById(this, R.id.home_team_color);

        date.setText(getString(R.string.played_on, KOIDateUtils.convertDate(mGame.datePlayed)));
        homeTeam.setText(mGame.getTeamNameWithScore(false));
        homeTeamScore.setText(String.valueOf(mGame.finalScore));
        // Scores are stored as view tags and read back as ints just below; both score fields must
        // be non-null.
        homeTeamScore.setTag(mGame.finalScore);
        awayTeam.setText(mGame.getOpponentTeamNameWithScore(false));
        awayTeamScore.setText(String.valueOf(mGame.opposingFinalScore));
        awayTeamScore.setTag(mGame.opposingFinalScore);

        int homeScore = (int) homeTeamScore.getTag();
        int awayScore = (int) awayTeamScore.getTag();
        // With a tie both sides stay medium weight.
        homeTeam.setTypeface((homeScore > awayScore) ? mBoldTypeFace : mMediumTypeFace);
        homeTeamScore.setTypeface((homeScore > awayScore) ? mBoldTypeFace : mMediumTypeFace);
        awayTeam.setTypeface((homeScore < awayScore) ? mBoldTypeFace : mMediumTypeFace);
        awayTeamScore.setTypeface((homeScore < awayScore) ? mBoldTypeFace : mMediumTypeFace);

        try {
            // An empty or unparsable color falls back to white for home and gray for away.
            mHomeTeamColorInt = Color.parseColor(mGame.primaryJerseyColor);
        } catch (Exception e) {
            mHomeTeamColorInt = KOIResourceUtils.getColor(R.color.white);
        }
        try {
            mAwayTeamColorInt = Color.parseColor(mGame.opposingPrimaryJerseyColor);
        } catch (Exception e) {
            mAwayTeamColorInt = KOIResourceUtils.getColor(R.color.gray);
        }

        // color circles
        GradientDrawable drawable = new GradientDrawable();
        int strokeWidth = KOIResourceUtils.getDimensionInPx(R.dimen.color_stroke_width);
        drawable.setColor(mHomeTeamColorInt);
        drawable.setCornerRadius(6);
        drawable.setStroke(strokeWidth, KOIResourceUtils.getColor(R.color.black));
        homeTeamColor.setBackground(drawable);

        drawable = new GradientDrawable();
        drawable.setColor(mAwayTeamColorInt);
        drawable.setCornerRadius(6);
        drawable.setStroke(strokeWidth, KOIResourceUtils.getColor(R.color.black));
        awayTeamColor.setBackground(drawable);
    }

    /**
     * In shot-chart mode, a play picked in the list taps the matching shot on the arena. The arena
     * is first zoomed back to minimum scale, so the shot's position is computed at the scale the
     * fake tap lands on.
     */
    @Override
    public void onPlayEventSelected(int position, int playId, int eventId) {
        if (mIsShotChartMode) {
            // Shot chart mode
            Set<ArenaEvent> arenaEvents = mArenaEvents.get(playId);
            if (arenaEvents != null && !arenaEvents.isEmpty()) {
                float minScale = mArenaView.getMinScale();
                if (mArenaView.getScale() == minScale) {
                    // Already at minimum scale, the tap happens at once.
                    performClickArenaView(playId, eventId);
                } else {
                    // The delay of 510 ms is slightly longer than the 500 ms zoom, so the
                    // coordinate is computed after the zoom ends.
                    mArenaView.animateScale(minScale).withDuration(500).start();
                    mArenaView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performClickArenaView(playId, eventId);
                        }
                    }, 510);
                }
            }
        } else {
            // Breakdown mode
            super.onPlayEventSelected(position, -1, -1);
        }
    }

    /**
     * Fakes a tap on one shot by converting its source position to view coordinates and
     * dispatching a down and an up event at that point. The gesture detector then treats it like a
     * user's tap.
     */
    private void performClickArenaView(int playId, int eventId) {
        Set<ArenaEvent> arenaEvents = mArenaEvents.get(playId);
        if (arenaEvents == null || arenaEvents.isEmpty()) return;

        PointF vCoord = null;
        for (ArenaEvent event : arenaEvents) {
            if (event.eventId == eventId) {
                float sXCoord = (float) (mArenaImageWidth * event.x);
                float sYCoord = (float) (mArenaImageHeight * event.y);
                // Depends on the current zoom, which is why the caller zooms out first.
                vCoord = mArenaView.sourceToViewCoord(sXCoord, sYCoord);
                break;
            }
        }

        if (vCoord == null) return;

        // Tells the tap handler not to select the play in the fragment again, since the selection
        // came from there.
        mIsIndirectTouch = true;

        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;
        int action = MotionEvent.ACTION_DOWN;
        int metaState = 0;
        // Down and up are built with explicit times and meta state 0, forming one tap at the
        // shot's point.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, vCoord.x, vCoord.y, metaState);
        mArenaView.dispatchTouchEvent(event);

        downTime = SystemClock.uptimeMillis() + 200;
        eventTime = SystemClock.uptimeMillis() + 300;
        action = MotionEvent.ACTION_UP;
        metaState = 0;
        event = MotionEvent.obtain(downTime, eventTime, action, vCoord.x, vCoord.y, metaState);
        mArenaView.dispatchTouchEvent(event);
    }

    /**
     * Clears every shot-chart choice, resets each field label and row tag, makes all shots visible
     * again and re-applies the empty filter.
     */
    private void resetShotChartFilter() {
        mSelectedShotTypeIndices = null;
        mSelectedPeriodIndices = null;
        mSelectedTeamIndices = null;
        mSelectedHomePlayerIndices = null;
        mSelectedOpposingPlayerIndices = null;
        mSelectedTagIndices = null;

        if (mShotsText != null) {
            mShotsText.setText(R.string.shotchart_select_shots);
            ((View) mShotsText.getParent()).setTag(null);
        }
        if (mPeriodsText != null) {
            mPeriodsText.setText(R.string.shotchart_select_periods);
            ((View) mPeriodsText.getParent()).setTag(null);
        }
        if (mTeamsText != null) {
            mTeamsText.setText(R.string.shotchart_select_teams);
            ((View) mTeamsText.getParent()).setTag(null);
        }
        if (mPlayerCountText != null) {
            mPlayerCountText.setText("");
            ((View) mPlayerCountText.getParent()).setTag(null);
        }
        if (mOpposingPlayerCountText != null) {
            mOpposingPlayerCountText.setText("");
            ((View) mOpposingPlayerCountText.getParent()).setTag(null);
        }
        if (mTagsText != null) {
            mTagsText.setText(R.string.shotchart_select_tags);
            ((View) mTagsText.getParent()).setTag(null);
        }
        // Visibility is restored directly as well, so shots show again even when updateArenaView
        // returns early.
        if (mArenaEvents != null) {
            for (Map.Entry<Integer /* playId */, Set<ArenaEvent /* shot events of the play */>> entry : mArenaEvents.entrySet()) {
                for (ArenaEvent e : entry.getValue()) {
                    e.isVisible = true;
                }
            }
        }
        // With filter data prepared this also switches to shot-chart mode, so onBreakdownClick
        // must switch back after calling reset.
        performFilteringShotChart();
    }

    /**
     * Set up some data for shot chart filter
     *
     * @return whether the current sport has shot types to filter
     */
    private boolean prepareShotChartFilterData() {
        // Builds the labels and ids for the shot-chart dialog from the user's sport, the league's
        // periods, the two rosters and the custom tags.
        boolean prepared;

        int shotTypeArrayRes = 0;
        HashMap<Integer, Integer> leagueMap = League.loadLeaguesMap();
        // A missing league map, or a league missing from it, yields -1, which matches no shot type
        // set. The sport comes from the current user's role team league.
        Integer sportId = leagueMap != null ? leagueMap.get(User.currentUser.currentRole.team.leagueId) : null;
        if (sportId == null) {
            sportId = -1;
        }
        // Only these sports have shot type lists; any other sport id leaves the resource at 0 and
        // the method returns false.
        if (sportId == 1) { // basketball
            shotTypeArrayRes = R.array.shot_basketball;
        } else if (sportId == 3 || sportId == 5) { // lacrosse or soccer
            shotTypeArrayRes = R.array.shot_lacrosse_soccer;
        }
        if (shotTypeArrayRes == 0) {
            prepared = false;
        } else {
            mShotsStringArray = KOIResourceUtils.getStringArray(shotTypeArrayRes);
            // One slot per period plus one for overtime; with 4 periods and label P the labels are
            // P1, P2, P3, P4 and the overtime string.
            mPeriodsStringArray = new String[mLeague.numberOfPeriods + 1];
            for (int i = 0; i < mLeague.numberOfPeriods; i++) {
                mPeriodsStringArray[i] = mLeague.periodAbbreviationLabel + (i + 1);
            }
            mPeriodsStringArray[mPeriodsStringArray.length - 1] = KOIResourceUtils.getString(R.string.shotchart_filter_ot);
            mTeamsStringArray = new String[]{mGame.team.name, mGame.opposingTeam.name};
            // Names and ids come from the roster in list order, index for index, which is how
            // updateArenaView maps a selected index to a player id.
            mHomePlayersStringArray = new String[mGame.getTeamRoster().players.size()];
            mHomePlayerIdsIntArray = new Integer[mGame.getTeamRoster().players.size()];
            for (int i = 0; i < mHomePlayersStringArray.length; i++) {
                mHomePlayersStringArray[i] = mGame.getTeamRoster().players.get(i).getFullNameFormattedFirstInitial();
                mHomePlayerIdsIntArray[i] = mGame.getTeamRoster().players.get(i).id;
            }
            mOpposingPlayersStringArray = new String[mGame.getOpponentTeamRoster().players.size()];
            mOpposingPlayerIdsIntArray = new Integer[mGame.getOpponentTeamRoster().players.size()];
            for (int i = 0; i < mOpposingPlayersStringArray.length; i++) {
                mOpposingPlayersStringArray[i] = mGame.getOpponentTeamRoster().players.get(i).getFullNameFormattedFirstInitial();
                mOpposingPlayerIdsIntArray[i] = mGame.getOpponentTeamRoster().players.get(i).id;
            }

            // With no custom tags the tag arrays are left as they were, and the tag row is hidden
            // anyway.
            if (mCustomTags != null && !mCustomTags.isEmpty()) {
                mTagsStringArray = new String[mCustomTags.size()];
                mTagIdsIntArray = new Integer[mCustomTags.size()];

                for (int i = 0; i < mCustomTags.size(); i++) {
                    mTagsStringArray[i] = mCustomTags.get(i).name;
                    mTagIdsIntArray[i] = mCustomTags.get(i).id;
                }
            }
            prepared = true;
        }

        return prepared;
    }

    /**
     * Add elements of selected indices to text view
     */
    private void setSelectedItemsToView(Integer[] selectedIndices, String[] listTexts, TextView selectedItemsView, boolean displayCount, int emptyStringRes) {
        // Count mode shows only how many were picked; 0 picks show an empty string.
        if (displayCount && emptyStringRes == -1) {
            selectedItemsView.setText(
                    (selectedIndices == null || selectedIndices.length == 0)
                            ? "" : String.valueOf(selectedIndices.length)
            );
        } else {
            String emptyText = getString(emptyStringRes);
            StringBuilder builder = new StringBuilder();
            int itemCount = 0;
            if (!KOICollectionUtils.isEmpty(selectedIndices)) {
                // Joins labels with commas and no trailing comma; indices [0, 2] of [A, B, C] give
                // "A, C".
                for (int i : selectedIndices) {
                    builder.append(listTexts[i]);
                    if (itemCount++ < selectedIndices.length - 1) {
                        builder.append(", ");
                    }
                }
            } else {
                // Nothing picked shows the field's placeholder text.
                builder.append(emptyText);
            }
            selectedItemsView.setText(builder.toString());
        }
    }

    /**
     * Set OnClickListener to field of Shot chart filter dialog
     */
    private void setShotChartFilterSelectionListener(final View view, final String title, final String[] items, final MaterialDialog.ButtonCallback callback) {
        // Makes a field row open a multi-choice sub-dialog titled with the field name. The dialog
        // preselects the indices stored in the row's tag, and the given callback handles Done and
        // Clear.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parentView = ((View) v.getParent());
                // The row tag is the only link between a field and its current choice; a row with
                // a null tag opens with nothing selected.
                final Integer[] selectedIndices = (Integer[]) parentView.getTag();
                new MaterialDialog.Builder(FilmActivity.this)
                        .title(title)
                        .items(items)
                        .itemsCallbackMultiChoice(selectedIndices, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // Accepts every change; the choice is read only when Done is
                                // pressed, through getSelectedIndices.
                                return true;
                            }
                        })
                        .callback(callback)
                        .alwaysCallMultiChoiceCallback()
                        .autoDismiss(false)
                        .positiveText(R.string.shotchart_done)
                        .neutralText(R.string.shotchart_clear)
                        .show();
            }
        });
    }

    /**
     * Button event handler of the dialog
     */
    private void performFilteringShotChart() {
        // Switches to shot-chart mode only when filtering actually ran.
        if (updateArenaView()) {
            toggleShotChart(true);
        }
    }

    /**
     * Shot chart filtering
     */
    private boolean updateArenaView() {

        // Does nothing without events or without prepared filter data, leaving every shot's
        // visibility unchanged.
        if (mArenaEvents == null || !mIsShotChartFilterDataPrepared) return false;

        for (Map.Entry<Integer /* playId */, Set<ArenaEvent /* shot events of the play */>> entry : mArenaEvents.entrySet()) {
            for (ArenaEvent e : entry.getValue()) {
                // Each field passes an event when nothing is picked for it; a shot is visible only
                // if every field passes.
                boolean showShotType = KOICollectionUtils.isEmpty(mSelectedShotTypeIndices);
                boolean showPeriod = KOICollectionUtils.isEmpty(mSelectedPeriodIndices);
                boolean showTeam = KOICollectionUtils.isEmpty(mSelectedTeamIndices);
                boolean showHomePlayers = false;
                boolean showOpposingPlayers = false;
                boolean showTags = false;

                if (!showShotType) {
                    for (int i : mSelectedShotTypeIndices) {
                        // Shot types match by enum ordinal, so the order of the shot type string
                        // array must follow the order of the shot type enum.
                        if (i == e.getShotType().ordinal()) {
                            showShotType = true;
                            break;
                        }
                    }
                }
                int periodInt = 0;
                try {
                    // A numeric period such as "2" is used directly; any other text except the
                    // overtime value gives 0, which matches no picked period.
                    periodInt = Integer.parseInt(e.period);
                } catch (Exception exception) {
                    // Exception may occur when getting "OT"
                    if (TextUtils.equals(e.period, STRING_OT)) {
                        // Overtime maps to the array length; with 4 periods the array has 5
                        // entries, so OT becomes 5 and matches the last index 4, because 4 + 1 =
                        // 5.
                        periodInt = mPeriodsStringArray.length;
                    }
                }
                if (!showPeriod) {
                    for (int i : mSelectedPeriodIndices) {
                        if (i + 1 == periodInt) {
                            showPeriod = true;
                            break;
                        }
                    }
                }
                if (!showTeam) {
                    for (int i : mSelectedTeamIndices) {
                        // Index 0 is the home team and index 1 the opposing team, in the order
                        // mTeamsStringArray was built.
                        if ((i == 0 && e.teamId.equals(mGame.teamId)) || (i == 1 && e.teamId.equals(mGame.opposingTeamId))) {
                            showTeam = true;
                            break;
                        }
                    }
                }
                boolean isHomePlayersChosen = !KOICollectionUtils.isEmpty(mSelectedHomePlayerIndices);
                if (isHomePlayersChosen) {
                    for (int i : mSelectedHomePlayerIndices) {
                        if (e.playerId.equals(mHomePlayerIdsIntArray[i])) {
                            showHomePlayers = true;
                            break;
                        }
                    }
                }
                boolean isOpposingPlayersChosen = !KOICollectionUtils.isEmpty(mSelectedOpposingPlayerIndices);
                if (isOpposingPlayersChosen) {
                    for (int i : mSelectedOpposingPlayerIndices) {
                        if (e.playerId.equals(mOpposingPlayerIdsIntArray[i])) {
                            showOpposingPlayers = true;
                            break;
                        }
                    }
                }
                // Picks across the two player fields are ORed: a shot passes if its shooter is in
                // either list, and both pass when neither list has a pick.
                if (!isHomePlayersChosen && !isOpposingPlayersChosen) {
                    showHomePlayers = true;
                    showOpposingPlayers = true;
                }
                // Without custom tags for the team the tag field never filters.
                if (mCustomTags == null || mCustomTags.isEmpty()) {
                    showTags = true;
                } else {
                    showTags = KOICollectionUtils.isEmpty(mSelectedTagIndices);
                    // With tags picked, a shot passes only if it carries at least one of them;
                    // shots without tags are hidden.
                    if (!showTags && e.customTagIds != null && !e.customTagIds.isEmpty()) {
                        for (int i : mSelectedTagIndices) {
                            if (e.customTagIds.contains(mTagIdsIntArray[i])) {
                                showTags = true;
                                break;
                            }
                        }
                    }
                }

                // Stored on the event as well, so the tap handler skips hidden shots.
                boolean visible = (showShotType && showPeriod && showTeam && (showHomePlayers || showOpposingPlayers) && showTags);
                mArenaView.setFilter(e.eventId, visible);
                e.isVisible = visible;
            }
        }
        mArenaView.invalidate();
        return true;
    }

    /**
     * Summarizes the picks, one line per field that has any, in the order shots, periods, teams,
     * home players, opposing players, tags. Picks of shots 0 and 1 plus period 0 give "Shot A,
     * Shot B\nP1".
     */
    private String getShotChartFilterText() {
        StringBuilder sb = new StringBuilder();
        if (!KOICollectionUtils.isEmpty(mSelectedShotTypeIndices)) {
            for (int i = 0; i < mSelectedShotTypeIndices.length; i++) {
                sb.append(mShotsStringArray[mSelectedShotTypeIndices[i]]);
                if (i < mSelectedShotTypeIndices.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("\n");
        }
        if (!KOICollectionUtils.isEmpty(mSelectedPeriodIndices)) {
            for (int i = 0; i < mSelectedPeriodIndices.length; i++) {
                sb.append(mPeriodsStringArray[mSelectedPeriodIndices[i]]);
                if (i < mSelectedPeriodIndices.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("\n");
        }
        if (!KOICollectionUtils.isEmpty(mSelectedTeamIndices)) {
            for (int i = 0; i < mSelectedTeamIndices.length; i++) {
                sb.append(mTeamsStringArray[mSelectedTeamIndices[i]]);
                if (i < mSelectedTeamIndices.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("\n");
        }
        if (!KOICollectionUtils.isEmpty(mSelectedHomePlayerIndices)) {
            for (int i = 0; i < mSelectedHomePlayerIndices.length; i++) {
                sb.append(mHomePlayersStringArray[mSelectedHomePlayerIndices[i]]);
                if (i < mSelectedHomePlayerIndices.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("\n");
        }
        if (!KOICollectionUtils.isEmpty(mSelectedOpposingPlayerIndices)) {
            for (int i = 0; i < mSelectedOpposingPlayerIndices.length; i++) {
                sb.append(mOpposingPlayersStringArray[mSelectedOpposingPlayerIndices[i]]);
                if (i < mSelectedOpposingPlayerIndices.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("\n");
        }
        if (!KOICollectionUtils.isEmpty(mSelectedTagIndices)) {
            for (int i = 0; i < mSelectedTagIndices.length; i++) {
                sb.append(mTagsStringArray[mSelectedTagIndices[i]]);
                if (i < mSelectedTagIndices.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("\n");
        }
        if (sb.length() > 0) {
            // Every added line ends with a newline, so only the last one is removed.
            sb = sb.delete(sb.length() - 1, sb.length()); // Delete "\n" from tail
        }

        return sb.toString();
    }

    /**
     * Setup up ActionBar's tab layout only when all the data of ShotChart and Stats is ready
     */
    private void trySetUpActionBarTabs() {
        // Each of the two callers reports once; only the second call builds the tabs.
        --mShotChartStatsCallingCount;
        if (mShotChartStatsCallingCount == 0) {
            int availableTabItemCount = 0;

            // Each present data set adds one tab beside Video.
            if (mArenaEvents != null) availableTabItemCount++;
            if (mStats != null) availableTabItemCount++;

            createTabView(availableTabItemCount);
        }
    }

    private void createTabView(int availableTabItemCount) {
        // With neither shot chart nor stats, no tab bar is added at all.
        if (availableTabItemCount > 0) {
            int[] tabTitleRes = new int[availableTabItemCount + 1];
            tabTitleRes[0] = R.string.tab_video;
            // Tab 1 is the shot chart when events exist, otherwise stats; with two available tabs,
            // stats move to tab 2.
            tabTitleRes[1] = mIsShotChartSupported ? R.string.tab_shotchart : R.string.tab_stats;
            if (availableTabItemCount == 2) {
                tabTitleRes[2] = R.string.tab_stats;
            }

            Toolbar toolbar = getActionBarToolbar();
            View tabContainer = LayoutInflater.from(this).inflate(R.layout.actionbar_tabs, toolbar, false);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            toolbar.addView(tabContainer, lp);

            SlidingTabLayout tabLayout = (SlidingTabLayout) tabContainer.findViewById(R.id.sliding_tabs);
            tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
            tabLayout.setSelectedIndicatorColors(KOIResourceUtils.getColor(R.color.tab_selected_strip));
            tabLayout.setOnTabSelectedListener(new SlidingTabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(int position) {
                    // Positions follow the titles above, so position 1 checks which data it stands
                    // for.
                    switch (position) {
                        case 0:
                            onBreakdownClick();
                            break;
                        case 1:
                            if (mIsShotChartSupported) {
                                onShotChartClick();
                            } else {
                                if (mStats != null) {
                                    onStatsClick();
                                }
                            }
                            break;
                        case 2:
                            onStatsClick();
                            break;
                    }
                }
            }, tabTitleRes);
        }
    }

    /**
     * Event handler for the Breakdown tab click
     */
    private void onBreakdownClick() {
        // Breakdown shows the FAB menu and hides the stats container.
        mFamLayout.setVisibility(View.VISIBLE);
        mStatsLayout.setVisibility(View.GONE);

        if (mIsShotChartSupported) {
            // Reset turns shot-chart mode on when filter data is prepared, so it must come before
            // toggleShotChart(false).
            resetShotChartFilter();
        }
        // Lets the fragment leave any state it is in before the playlist content is swapped.
        mAbsBasePlayFragment.onBackPressed();
        toggleShotChart(false);

        // Records that the user has used the tabs.
        KOIPreference.put("pref_tap_shotchart", true);
    }

    /**
     * Event handler for the ShotChart tab click
     */
    private void onShotChartClick() {
        // Shot chart shows the FAB menu and hides stats, then swaps the playlist to shot-chart
        // content and stops the video on the current pager page.
        mFamLayout.setVisibility(View.VISIBLE);
        mStatsLayout.setVisibility(View.GONE);

        mAbsBasePlayFragment.onBackPressed();
        toggleShotChart(true);

        // Stop video
        if (mAdapter != null) {
            ((VideoFragment) mAdapter.getItem(mPagerView.getCurrentItem())).stopVideo();
        }
    }

    /**
     * Event handler for the Stats tab click
     */
    private void onStatsClick() {
        // Stats hides the FAB menu, since its actions don't apply to the stats view.
        mFamLayout.setVisibility(View.GONE);
        mStatsLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onShotChartFilterReset() {
        // Called from the FilmFragment; it clears the shot-chart filter the same way the dialog's
        // Reset does.
        resetShotChartFilter();
    }

    @Override
    protected WSCRequest getWSCRequest() {
        WSCRequest request = new WSCRequest();
        User currentUser = User.getCurrentUser();
        // Debuggable builds send a fixed user id instead of the current user's.
        request.userId = Config.DEBUGGABLE ? "999" : String.valueOf(currentUser.id);
        request.gameId = String.valueOf(mGame.id);
        // Scouting and scrimmage games are sent without player ids; other games carry the list
        // built by setWSCPlayerParams.
        if (!isScoutingScrimmages()) {
            request.playerId = WSCPlayersParams;
        }
        Timber.d("WSC Request: " + request.toString());

        return request;
    }

    @Override
    protected void WSCTrackAnalytics() {
        KOIAnalytics.getInstance().track("Custom Highlight Requested");
    }

    /**
     * True for scouting and scrimmage games, compared by the ordinal of the game type enum.
     */
    private boolean isScoutingScrimmages() {
        return mGame.gameType == Game.KOIGameType.KOIGameTypeScouting.ordinal() ||
                mGame.gameType == Game.KOIGameType.KOIGameTypeScrimmage.ordinal();
    }

    /**
     * Finds the current user's players, keeps those listed on the roster of the user's role for
     * this game's team, and joins their ids with semicolons, for example "12;34". The button is
     * shown only when such a role exists.
     */
    @Override
    protected void setWSCPlayerParams() {
        final User currentUser = User.getCurrentUser();
        HashMap<String, String> options = new HashMap<>();
        options.put("userId", String.valueOf(currentUser.id));
        PlayersAPI.query(options).enqueue(new Callback<List<Player>>() {
            @Override
            public void onResponse(Call<List<Player>> call, Response<List<Player>> response) {
                List<Player> players = response.body();
                Role playerRole = null;

                for (Role role : currentUser.roles) {
                    if (mGame.teamId.equals(role.teamId)) {
                        playerRole = role;
                        break;
                    }
                }

                if (playerRole != null) {
                    StringBuilder sb = new StringBuilder();
                    String playerId;
                    int playerCount = players.size();
                    for (int i = 0; i < playerCount; i++) {
                        playerId = String.valueOf(players.get(i).id);
                        // Roster playerInfo is keyed by player id as a string, so ids are
                        // converted before the lookup.
                        if (playerRole.team.roster.playerInfo.containsKey(playerId)) {
                            if (sb.length() > 0) {
                                sb.append(";");
                            }
                            sb.append(playerId);
                        }
                    }
                    WSCPlayersParams = sb.toString();

                    // Runs after the player list is set, so the button can use it.
                    showWSCButton();
                }
            }

            @Override
            public void onFailure(Call<List<Player>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    protected boolean WSCSupported() {
        // Supports own user's own team's videos on supported sport
        boolean supported = false;
        User currentUser = User.getCurrentUser();
        HashMap<Integer, Integer> leagueMap = League.loadLeaguesMap();
        // The uploader of the game always gets the feature.
        if (mGame.uploaderUserId != null && mGame.uploaderUserId.equals(currentUser.id)) {
            supported = true;
        } else {
            for (Role role : currentUser.roles) {
                // Otherwise any role on this game's team qualifies when its league's sport id is
                // in WSC_SUPPORTED_SPORT_IDS; roles without a team or league are skipped.
                if (role.team != null && role.team.leagueId != null) {
                    Integer sportId = leagueMap.get(role.team.leagueId);
                    if (mGame.teamId.equals(role.teamId)) {
                        for (Integer id : WSC_SUPPORTED_SPORT_IDS) {
                            if (id.equals(sportId)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return supported;
    }

    @Override
    protected boolean getSharingPermission() {
        return true;
    }
}
