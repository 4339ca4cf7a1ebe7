/*
 * Shows the signed-in athlete's game films as a paged grid, optionally with a personal stats card
 * on each game, and lets the user order season highlights for a team. loadData fetches a page of
 * game relations, and onGamesLoaded drops entries whose breakdown has a deletedAt value and
 * appends the rest to mGames. It then either requests personalized stats for the new games or goes
 * straight to displayCollectionView. displayCollectionView makes sure a saved league-to-sport map
 * exists, fetching it through setupSports if not, before displayListView refreshes the grid,
 * gathers current teams and adds the header cards. Stats responses fill mReportMap, which
 * bindCollectionItemView reads under the fragment's monitor when drawing each row; ordering
 * highlights runs two requests that share mAPICallingCount, and the second to finish builds the
 * request and opens the returned link.
 */
package com.eldavex.athlete.pages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.github.jasminb.jsonapi.JSONAPIDocument;
import com.eldavex.Config;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.GameRelationsAPI;
import com.eldavex.network.apis.GamesAPI;
import com.eldavex.network.apis.LeaguesAPI;
import com.eldavex.network.apis.PlayersAPI;
import com.eldavex.network.apis.StatsAPI;
import com.eldavex.network.apis.WSCAPI;
import com.eldavex.network.models.Game;
import com.eldavex.network.models.League;
import com.eldavex.network.models.PersonalStatsRequest;
import com.eldavex.network.models.Player;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.Season;
import com.eldavex.network.models.Share;
import com.eldavex.network.models.Sport;
import com.eldavex.network.models.StatsReport;
import com.eldavex.network.models.StatsReportDataObject;
import com.eldavex.network.models.Team;
import com.eldavex.network.models.User;
import com.eldavex.network.models.V3GameRelation;
import com.eldavex.network.models.V3Share;
import com.eldavex.network.models.V3Video;
import com.eldavex.network.models.WSCRequest;
import com.eldavex.utils.KOIDateUtils;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.KOIUtils;
import com.eldavex.utils.WSCUtils;
import com.eldavex.utils.events.DataLoadedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * A list fragment showing the athlete's films, with optional personalized stats
 * per game.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class FilmListFragment extends AbsListFragment {
  /**
   * Log tag built from this class by the shared logging helper.
   */
  public static final String TAG = KOILogUtils.makeLogTag(FilmListFragment.class);

  /**
   * Argument key for a string array of game types, passed unchanged to the game relations query in
   * loadData.
   */
  public static final String EXTRA_GAME_TYPE = "game_type";
  /**
   * Kept as a string because it goes straight into the string-to-string query map.
   */
  private static final String PAGE_SIZE = "20";

  /**
   * Preference key set to true when the user taps cancel on the suggested update card; once true,
   * displayListView no longer adds the card.
   */
  public static final String SUGGESTED_UPDATE_BANNER_KEY = "BANNER KEY";

  /**
   * A callback interface that all activities containing this fragment must
   * implement. This mechanism allows activities to be notified of item
   * selections.
   */
  public interface Callbacks {
    /**
     * Callback for when an item has been selected.
     */
    void onFilmSelected(V3GameRelation game);
  }

  /**
   * A dummy implementation of the {@link Callbacks} interface that does
   * nothing. Used only when this fragment is not attached to an activity.
   */
  private static Callbacks sDummyCallbacks = new Callbacks() {
    @Override
    public void onFilmSelected(V3GameRelation game) {
    }
  };

  /**
   * The fragment's current callback object, which is notified of list item
   * clicks.
   */
  private Callbacks mCallbacks = sDummyCallbacks;
  /**
   * Games shown in the grid, in the order the server returned them; null until the first non-empty
   * page arrives and set back to null when a fresh load starts.
   */
  private List<V3GameRelation> mGames;
  /**
   * Inflated on first use and reused on later calls, so the listeners are wired only once.
   */
  private View mSuggestUpdateHeader;
  /**
   * Inflated on first use and reused; its click listener is set again on every setUpHighlightsCard
   * call.
   */
  private View mHighlightsHeader;
  /**
   * Personal stat reports keyed by game id string; the stats callbacks write it and row binding
   * reads it, both while holding this fragment's monitor.
   */
  private final Map<String, StatsReportDataObject> mReportMap = new HashMap<>();
  /**
   * Current teams of sport 1 for the user, filled by displayListView only while the list is empty;
   * the highlights card chooses from it by position.
   */
  private List<Team> mTeams = new ArrayList<>();
  /**
   * Seasons of the chosen team's league, set by getSeasons and read by getWSCRequest to pick the
   * season for the request.
   */
  private List<Season> mSeasons;
  /**
   * Number of highlight requests still in flight for the last click; the callback that brings it
   * back to 0 calls orderHighlight.
   */
  private int mAPICallingCount = 0;
  /**
   * Semicolon-joined player ids for the chosen team, built by setWSCPlayerParams; null means not
   * known yet or the last fetch failed.
   */
  private String WSCPlayersParams = null;
  /**
   * True from the moment a shares request is sent until it answers or fails.
   */
  private boolean mIsSharesLoading = false;

  @Override
  protected int getContentViewRes() {
    return R.layout.f_filmlist;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The flag is set ahead of the superclass's onCreate, so any use of it there already sees
    // true.
    isFilmHome = true;
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Activities containing this fragment must implement its callbacks.
    if (!(activity instanceof Callbacks)) {
      throw new ClassCastException("Activity must implement fragment's callbacks.");
    }
    // From here on, film clicks reach the activity; onDetach puts the no-op callbacks back, so a
    // late click after detaching does nothing.
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Reset the active callbacks interface to the dummy implementation.
    mCallbacks = sDummyCallbacks;
  }

  @Override
  protected void loadData() {
    // When non-empty, the query narrows results by school or team name; its presence also switches
    // the empty view to the no-results look.
    String teamName = mArguments.getString("query");
    String[] gameTypes = mArguments.getStringArray(EXTRA_GAME_TYPE);

    // The include list pulls in games with their teams, videos, breakdowns, exchange films and
    // users in one response; sorting is newest played first, then newest created.
    HashMap<String, String> options = new HashMap<>();
    options.put("include", "games,games.gameTeams,games.videos," +
        "games.videos.breakdowns,games.videos.sportsAssociationConferenceFilmExchangeFilms,games.users," +
        "games.sportsAssociationConferenceFilmExchange");
    options.put("sort", "-datePlayed,-createdAt");
    options.put("filter[users.sharedBy]", "true");
    options.put("page[size]", PAGE_SIZE);
    options.put("filter[videos.status]", "4");
    // mPage picks the page; it only advances after a successful response, so a failed page is
    // asked for again on the next load.
    options.put("page[number]", mPage.toString());
    options.put("filter[roleType]", "athlete");

    if (!TextUtils.isEmpty(teamName)) {
      options.put("filter[schoolOrTeamName]", teamName);
    }

    User user = User.getCurrentUser();

    // The game types array goes to the API as its own argument, next to the query map.
    GameRelationsAPI.queryAthleteV3(user.id, options, gameTypes, V3GameRelation.class)
        .enqueue(new Callback<JSONAPIDocument<List<V3GameRelation>>>() {
          @Override
          public void onResponse(Call<JSONAPIDocument<List<V3GameRelation>>> call, Response<JSONAPIDocument<List<V3GameRelation>>> response) {
            if (response.isSuccessful()) {
              JSONAPIDocument<List<V3GameRelation>> gameRelations = response.body();
              FilmListFragment.this.mPage++;  // advance the page
              // The unwrapped list goes to onGamesLoaded, which may remove entries from it and
              // keep it as mGames.
              FilmListFragment.this.onGamesLoaded(gameRelations.get());
            }
            else {
              KOILogUtils.LOGD(TAG, response.message());
            }
          }

          @Override
          public void onFailure(Call<JSONAPIDocument<List<V3GameRelation>>> call, Throwable t) {
            t.printStackTrace();
            KOILogUtils.LOGD("Retrofit", "Get games list failed");
            // Loading stops, so that a refresh or scrolling can try again.
            eventBus.post(new DataLoadedEvent(false));
            showLoadMoreProgress(false);
            isLoading = false;
          }
        });
  }

  /**
   * Merges one page of relations into the list, or sets up the empty view when nothing came back,
   * and then hands off to stats loading or display.
   */
  public void onGamesLoaded(List<V3GameRelation> newlyLoadedGames) {
    if (!isAdded()) {
      // if context is gone, this fragment won't do anything
      return;
    }

    // isNewlyLoaded marks a refresh: the old games and teams are dropped so this page replaces the
    // list instead of extending it.
    if (isNewlyLoaded) {
      mGames = null;
      mTeams = new ArrayList<>();
    }

    // An empty page means either the end of paging, when games are already shown, or no films at
    // all, which shows the empty view.
    if (newlyLoadedGames.size() == 0) {
      if (mGames != null && mGames.size() != 0) {
        // we load more films but there is no more
        if (Config.DEBUGGABLE) {
          KOIToastUtils.toast(mActivity, R.string.no_films_loaded);
        }
        showLoadMoreProgress(false);
      }
      else {
        // Only the presence of the key counts here, even when its value is empty.
        if (mArguments.containsKey("query")) {
          mImageView.setImageResource(R.drawable.search_no_results_found);
          mEmptyTextView.setText(getString(R.string.no_results_found).toUpperCase());
          mEmptyTextContentView.setText(R.string.no_results_found_content);
          mEmptyView.setPadding(0, 0, 0, 0);
        }
        else {
          mImageView.setImageResource(R.drawable.empty_film_home);
          mEmptyTextView.setText(getString(R.string.athlete_welcome_message_title, User.currentUser.firstName).toUpperCase());
          mEmptyTextContentView.setText(R.string.athlete_welcome_message_content);
        }
        mEmptyTextView.setTypeface(mBoldTypeFace);
        showEmptyView(true);
      }
      eventBus.post(new DataLoadedEvent(false));
    }
    else {
      // Indexes of relations to drop and ids of the ones kept; only kept ids are sent for personal
      // stats.
      List<Integer> deletedIndexes = new ArrayList<>();
      List<String> gameIds = new ArrayList<>();

      for (int i = 0; i < newlyLoadedGames.size(); i++) {
        V3GameRelation gameRelation = newlyLoadedGames.get(i);
        // Status comes from the breakdown, or 0 when the relation has none.
        gameRelation.status = gameRelation.breakdowns == null ? 0 :
            gameRelation.breakdowns.status;

        // seek deleted breakdowns
        if (gameRelation.breakdowns != null && !TextUtils.isEmpty(gameRelation.breakdowns.deletedAt)) {
          deletedIndexes.add(i);
        }
        else {
          gameIds.add(gameRelation.id);
        }
      }

      // remove deleted games
      Collections.reverse(deletedIndexes);
      // Indexes were reversed so removal goes from the highest down: for deleted indexes [1, 3],
      // removing 3 then 1 takes out the right two, while removing 1 first would shift the item at
      // 3 to 2.
      for (int index : deletedIndexes) {
        // index is an int, so this calls List.remove(int) and removes by position, not by value.
        newlyLoadedGames.remove(index);
      }

      // The first page's list becomes mGames itself; later pages are appended to it.
      if (mGames == null) {
        mGames = newlyLoadedGames;
      }
      else {
        mGames.addAll(newlyLoadedGames);
      }

      // Stats are requested only for the ids of this page, and display waits for their callbacks;
      // otherwise the list is shown at once.
      if (!mGames.isEmpty() && isCurrentSportSupportedForPersonalizedStats()) {
        // the list is displayed when the stats come back
        getPersonalizedStats(gameIds);
      }
      else {
        displayCollectionView();
      }

    }

  }


  // personalized stats are only shown for users who play one of the sports with ids 1, 3 or 5
  private boolean isCurrentSportSupportedForPersonalizedStats() {
    // True as soon as any athlete sport of the user is 1, 3 or 5; an empty list gives false.
    List<Integer> sportIds = Sport.getCurrentUserAthleteSportIds();

    for (Integer sportId : sportIds) {
      if (sportId.equals(1) || sportId.equals(3) ||
          sportId.equals(5)) {
        // user is been detected for supporting sport
        return true;

      }
    }

    return false;
  }

  /**
   * Builds the suggested update card once and adds it as a header. Cancel removes the header and
   * stores the dismissal, and tapping the text calls KOIUtils.openGooglePlay.
   */
  private void setSuggestUpdateCard() {
    if (mSuggestUpdateHeader == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated against mCollectionView for its layout params but not attached;
      // addSuggestedUpdateHeader does the attaching.
      mSuggestUpdateHeader = inflater.inflate(R.layout.suggested_update_card, mCollectionView, false);

      TextView updateTV = ButterKnife.findById(mSuggestUpdateHeader, R.id.update_text_view);
      ImageView cancelIV = ButterKnife.findById(mSuggestUpdateHeader, R.id.cancel_image_view);

      Drawable cancelIcon = KOIResourceUtils.getDrawable(R.drawable.ic_action_cancel_x);
      // If the icon can't be loaded, the image view keeps whatever its layout gives it.
      if (cancelIcon != null) {
        cancelIcon.setColorFilter(KOIResourceUtils.getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        cancelIV.setImageDrawable(cancelIcon);
      }

      cancelIV.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          removeSuggestedUpdateHeader(mSuggestUpdateHeader);
          KOIPreference.put(SUGGESTED_UPDATE_BANNER_KEY, true);
        }
      });

      updateTV.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          KOIUtils.openGooglePlay(getActivity());
        }
      });
    }
    addSuggestedUpdateHeader(mSuggestUpdateHeader);
  }

  /**
   * Builds the highlights card once and adds it as a header. A click with exactly one team starts
   * ordering for it; otherwise a bottom sheet lists the teams and the chosen one is used.
   */
  private void setUpHighlightsCard() {
    if (mHighlightsHeader == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mHighlightsHeader = inflater.inflate(R.layout.highlights_card, mCollectionView, false);

      View highlightLayout = ButterKnife.findById(mHighlightsHeader, R.id.linear_layout_in_highlights_card);
      highlightLayout.setBackgroundResource(R.drawable.season_highlights_card_athlete_background);
    }

    mHighlightsHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(mTeams.size() == 1) {
          showLoadMoreProgress(true);
          // Both calls add to mAPICallingCount: it goes 0 to 1 to 2; the seasons reply brings it
          // to 1 and the players reply to 0, which calls orderHighlight, whichever order they
          // arrive in.
          getSeasons(mTeams.get(0));
          setWSCPlayerParams(mTeams.get(0));
        }
        else {
          // The builder takes an Activity, so the context is cast to one.
          BottomSheet.Builder builder = new BottomSheet.Builder((Activity) getContext())
              .title(KOIResourceUtils.getString(R.string.order_season_highlights_bottomsheet_title))
              .listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  showLoadMoreProgress(true);
                  getSeasons(mTeams.get(which));
                  setWSCPlayerParams(mTeams.get(which));
                }
              });

          for(int i = 0; i < mTeams.size(); i++) {
            // Each sheet item's id is its position, so which in the listener indexes mTeams
            // directly.
            builder.sheet(i, mTeams.get(i).name);
          }

          BottomSheet bottomSheet = builder.build();
          bottomSheet.show();
        }
      }
    });
    addHighlightsHeader(mHighlightsHeader);
  }

  /**
   * Builds a request from the saved seasons and player ids; without one a toast shows. Otherwise
   * the request is posted, and the returned request id is added to a link that is opened for the
   * user.
   */
  public void orderHighlight(Team team) {

    final WSCRequest request = getWSCRequest(team);

    if(request == null) {
      KOIToastUtils.toast(getActivity(),
          KOIResourceUtils.getString(R.string.order_season_highlights_error));
    }
    else {
      WSCAPI.query(request).enqueue(new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
          // The response body is the request id; a null or empty body is treated like a failure
          // and shows the error toast.
          String requestId = response.body();
          if (!TextUtils.isEmpty(requestId)) {
            String WSCBase = "http://highlights.example/index.aspx";

            // Only request fields that are set become query parameters; requestId is always added
            // last.
            Uri.Builder uriBuilder = Uri.parse(WSCBase).buildUpon();
            if (request.userId != null) uriBuilder.appendQueryParameter("userId", request.userId);
            if (request.teamId != null) uriBuilder.appendQueryParameter("teamId", request.teamId);
            if (request.gameId != null) uriBuilder.appendQueryParameter("gameId", request.gameId);
            if (request.reelId != null) uriBuilder.appendQueryParameter("reelId", request.reelId);
            if (request.playerId != null) uriBuilder.appendQueryParameter("playerId", request.playerId);
            if (request.seasonId != null) uriBuilder.appendQueryParameter("seasonId", request.seasonId);
            if (request.leagueId != null) uriBuilder.appendQueryParameter("leagueId", request.leagueId);
            if (request.month != null) uriBuilder.appendQueryParameter("month", request.month);
            uriBuilder.appendQueryParameter("requestId", requestId);

            Uri uri = uriBuilder.build();
            Timber.d("url: " + uri.toString());
            // stop refreshing
            showLoadMoreProgress(false);

            // Progress stops before the link is handed off for viewing.
            openWSCView(uri);
          }
          else {
            KOIToastUtils.toast(getActivity(),
                KOIResourceUtils.getString(R.string.order_season_highlights_error));
            // stop refreshing
            showLoadMoreProgress(false);
          }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
          KOIToastUtils.toast(getActivity(),
              KOIResourceUtils.getString(R.string.order_season_highlights_error));
          KOILogUtils.LOGE(TAG, "WSC ERROR!");
          // stop refreshing
          showLoadMoreProgress(false);
          t.printStackTrace();
        }
      });
    }
  }

  private void openWSCView(Uri uri) {
    // A plain view intent, so whatever app handles the uri opens it.
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(uri);
    startActivity(i);
  }

  /**
   * Fills user and league ids, picks a season from mSeasons through WSCUtils and adds the player
   * ids. Returns null when no season is found or WSCPlayersParams is null; an empty player string
   * still passes.
   */
  private WSCRequest getWSCRequest(Team team) {
    WSCRequest request = new WSCRequest();

    User currentUser = User.getCurrentUser();

    // Debug builds send a fixed user id instead of the signed-in user's.
    request.userId = Config.DEBUGGABLE ? "999" : String.valueOf(currentUser.id);
    request.leagueId = String.valueOf(team.leagueId);

    final Season wscSeason = WSCUtils.getSeasonForWSC(mSeasons);

    if (wscSeason != null && WSCPlayersParams != null){
        //get the seasonId
        request.seasonId = String.valueOf(wscSeason.id);
        request.playerId = WSCPlayersParams;
        Timber.d("WSC Request: " + request.toString());
      }
      else {
        Timber.e("WSC error: couldn't get most recent season");
        request = null;
      }

    return request;
  }

  /**
   * Loads the team's league to get its seasons, counting as one of the two requests needed before
   * ordering.
   */
  private void getSeasons(final Team team){
    mAPICallingCount++;

    LeaguesAPI.get(team.leagueId)
        .enqueue(new Callback<League>() {
          @Override
          public void onResponse(Call<League> call, Response<League> response) {

            League league = response.body();
            // Overwrites any seasons from an earlier click.
            mSeasons = league.seasons;

            // Pre-decrement, so only the second of the two replies reaches 0 and orders.
            if (--mAPICallingCount == 0) {
              orderHighlight(team);
            }
          }

          @Override
          public void onFailure(Call<League> call, Throwable t) {
            KOIToastUtils.toast(getActivity(),
                KOIResourceUtils.getString(R.string.order_season_highlights_error));
            KOILogUtils.LOGE(TAG, "WSC ERROR! Couldn't get seasons.");
            // stop refreshing
            showLoadMoreProgress(false);
            t.printStackTrace();
            // This click's seasons are unknown, so the players response orders nothing; the
            // counter is back to 0 for the next click.
            mSeasons = null;
            mAPICallingCount--;
          }
        });
  }

  /**
   * Fetches the user's players and keeps those listed in the team's roster, as ids joined by
   * semicolons; it is the second request counted before ordering.
   */
  protected void setWSCPlayerParams(final Team team) {
    User currentUser = User.getCurrentUser();

    HashMap<String, String> options = new HashMap<>();
    options.put("userId", String.valueOf(currentUser.id));

    mAPICallingCount++;

    PlayersAPI.query(options)
        .enqueue(new Callback<List<Player>>() {
          @Override
          public void onResponse(Call<List<Player>> call, Response<List<Player>> response) {
            List<Player> players = response.body();
            StringBuilder sb = new StringBuilder();

            int playerCount = players.size();
            for (int i = 0; i < playerCount; i++) {
              String playerId = String.valueOf(players.get(i).id);
              // Roster player info is keyed by id strings, so the numeric id is converted first.
              // Example: players 12, 34 and 56 with 12 and 56 in the roster give "12;56".
              if (team.roster.playerInfo.containsKey(playerId)) {
                if (sb.length() > 0) {
                  sb.append(";");
                }
                sb.append(playerId);
              }
            }

            // If no player matches, this is an empty string rather than null.
            WSCPlayersParams = sb.toString();


            if (--mAPICallingCount == 0) {
              orderHighlight(team);
            }
          }

          @Override
          public void onFailure(Call<List<Player>> call, Throwable t) {
            KOIToastUtils.toast(getActivity(),
                KOIResourceUtils.getString(R.string.order_season_highlights_error));
            KOILogUtils.LOGE(TAG, "WSC ERROR! Couldn't get players for user.");
            t.printStackTrace();
            // stop refreshing
            showLoadMoreProgress(false);
            // As for the seasons: no order for this click, and the counter is back to 0.
            WSCPlayersParams = null;
            mAPICallingCount--;
          }
        });
  }

  // ask stats for different sports
  private void getPersonalizedStats(List<String> gameIds) {
    // Sport 1 sends a "BB" request, 3 sends both "MLax" and "WLax", and 5 sends "Scr"; each reply
    // calls displayCollectionView, so one page can refresh the list up to four times.
    boolean displayLax = false, displaySoccer = false, displayBB = false;

    List<Integer> sportIds = Sport.getCurrentUserAthleteSportIds();
    for (Integer sportId : sportIds) {
      if (sportId.equals(1)) {
        displayBB = true;
      }
      else if (sportId.equals(3)) {
        displayLax = true;
      }
      else if (sportId.equals(5)) {
        displaySoccer = true;
      }
    }

    if (displayBB) {
      getPersonalizedBasketballStats(gameIds);
    }

    if (displayLax) {
      getPersonalizedMenLacrosseStats(gameIds);
      getPersonalizedWomenLacrosseStats(gameIds);
    }

    if (displaySoccer) {
      getPersonalizedSoccerStats(gameIds);
    }
  }


  /**
   * Shows the list once the saved league map exists; otherwise setupSports fetches it first and
   * shows the list from its own callback.
   */
  private void displayCollectionView() {
    // the leagues map has to be loaded before the list is displayed
    if (KOIPreference.contains("leagues_hash_map_token")) {
      displayListView();
    }
    else {
      setupSports();
    }
  }

  private void setupSports() {
    HashMap<String, String> options = new HashMap<>();
    // Up to 1000 leagues are fetched and saved as a league-id to sport-id map. On failure the list
    // is not displayed from here, and loading stops.
    options.put("count", "1000");

    LeaguesAPI.query(options)
        .enqueue(new Callback<List<League>>() {
          @Override
          public void onResponse(Call<List<League>> call, Response<List<League>> response) {
            List<League> leagues = response.body();
            HashMap<Integer, Integer> leaguesHashMap = new HashMap<>();
            // A league id seen twice keeps the last sport id.
            for (League league : leagues) {
              leaguesHashMap.put(league.id, league.sportId);
            }

            // Saved through League so displayListView can read it with loadLeaguesMap.
            League.saveLeaguesMap(leaguesHashMap);

            displayListView();

          }

          @Override
          public void onFailure(Call<List<League>> call, Throwable t) {
            KOILogUtils.LOGD("Retrofit", "Sports failed");
            t.printStackTrace();
            // Loading stops, so that a refresh can try again.
            eventBus.post(new DataLoadedEvent(false));
            showLoadMoreProgress(false);
            isLoading = false;
          }
        });
  }

  /**
   * Refreshes the grid once games exist; while mTeams is empty, it also works out the user's
   * current teams and which header cards belong, then ends the loading state.
   */
  private void displayListView() {
    if (mGames != null) {
      updateCollectionView();

      // collects the current teams of sport 1 the user plays on
      if (mTeams.isEmpty()) {
        List<Role> athleteRoles = User.getAllAthleteRoles();

        Map<Integer, Integer> leagueMap = League.loadLeaguesMap();

        for (Role role : athleteRoles) {
          Integer sportId = leagueMap.get(role.team.leagueId);
          // A league missing from the saved map has no known sport.
          if (sportId != null && sportId.equals(1) && role.tenureEnd == null) {
            mTeams.add(role.team);
          }
        }

        // The update card is added when it isn't shown yet, the config flag is on and the
        // dismissal preference is missing or false; a shown card is removed once the flag is off.
        if (!isSuggestedHeader && Config.SUGGEST_UPDATE &&
            !(KOIPreference.contains(SUGGESTED_UPDATE_BANNER_KEY) && KOIPreference.getBoolean(SUGGESTED_UPDATE_BANNER_KEY))) {

          setSuggestUpdateCard();
        }
        else if (isSuggestedHeader && mSuggestUpdateHeader != null && !Config.SUGGEST_UPDATE) {
          removeSuggestedUpdateHeader(mSuggestUpdateHeader);
        }

        // The highlights card follows the current sport id: it is added when it is 1 and the card
        // isn't shown, and removed when it is shown and the id differs.
        if (!isHighlightsHeader && Sport.getCurrentSportId() == 1) {
          setUpHighlightsCard();
        }
        else if (isHighlightsHeader && mHighlightsHeader != null && Sport.getCurrentSportId() != 1) {
          removeHighlightsHeader(mHighlightsHeader);
        }
      }

      // Loading ends here whether or not the headers changed.
      eventBus.post(new DataLoadedEvent(false));

      // stop refreshing
      showLoadMoreProgress(false);
      isLoading = false;
    }
  }

  @Override
  protected int getItemCount() {
    return mGames.size();
  }

  @Override
  protected int getDisplayColumns() {
    // Read from resources, so the number of columns can differ by device configuration.
    return getResources().getInteger(R.integer.film_home_grid_columns);
  }

  @Override
  protected int getRowViewRes() {
    return R.layout.r_film;
  }

  /**
   * Binds the game at the given data index to a row view.
   */
  @Override
  public void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup, final int dataIndex, Object tag) {
    // An index past the end of mGames leaves the row as it was.
    if (mGames != null && dataIndex < mGames.size()) {
      final V3GameRelation game = mGames.get(dataIndex);

      TextView dateView = ButterKnife.findById(view, R.id.date);
      TextView indexStatusView = ButterKnife.findById(view, R.id.index_status);
      TextView awayTeamNameView = ButterKnife.findById(view, R.id.away_team);
      TextView awayTeamScoreView = ButterKnife.findById(view, R.id.away_team_score);
      TextView homeTeamNameView = ButterKnife.findById(view, R.id.home_team);
      TextView homeTeamScoreView = ButterKnife.findById(view, R.id.home_team_score);
      ImageView filmThumbnailView = ButterKnife.findById(view, R.id.film_thumbnail);

      // add source
      TextView sourceView = ButterKnife.findById(view, R.id.source);
      TextView shareView = ButterKnife.findById(view, R.id.share);

      final TextView breakdownInProgressLabelView = ButterKnife.findById(view, R.id.breakdown_in_progress);
      View homeWinView = ButterKnife.findById(view, R.id.home_win);
      View awayWinView = ButterKnife.findById(view, R.id.away_win);

      FrameLayout personalizedStats = ButterKnife.findById(view, R.id.personalized_stats_layout);

      dateView.setTypeface(mMediumTypeFace);
      dateView.setText(KOIDateUtils.convertDate(game.games.datePlayed));
      indexStatusView.setTypeface(mMediumTypeFace);

      game.status = game.breakdowns == null ? 0 :
          game.breakdowns.status;

      final boolean isVideoAttached = game.hasVideo();

      // Only the first video is used for the thumbnail, the video states and the click.
      final V3Video video = isVideoAttached ? game.games.videos.get(0) : null;

      boolean isRelatedToVideo = isVideoAttached && video.status != null;
      // check if the video is failed or not
      boolean isVideoFailedState = isRelatedToVideo &&
          video.status.equals(8);
      // check if the video is processing or not
      boolean isVideoProcessingState = isRelatedToVideo &&
          video.status.equals(2);

      // A relation with no video is treated as a scheduled game and gets status 0 below.
      final boolean isScheduledGame = video == null;

      boolean hasBreakdowns = game.breakdowns != null && game.breakdowns.status != null;

      final boolean roleCanViewBreakdown = game.breakdownAccess;
      // The breakdown status is shown only when the relation is a breakdown and the role may view
      // it.
      final boolean shouldShowGameWithBreakdown = game.isBreakdown() && roleCanViewBreakdown;

      // at the time here we have built status. We set it back to status attribute
      game.status = isScheduledGame || !hasBreakdowns ? 0 :
          game.breakdowns.status;

      // Rows are recycled, so the label and stats container are reset first; without this, a
      // previous game's stats stay on the row.
      breakdownInProgressLabelView.setVisibility(View.GONE);
      personalizedStats.setVisibility(View.GONE);
      personalizedStats.removeAllViews();

      if (video != null && video.thumbnail != null) {
        KOIUtils.loadImage(video.thumbnail, filmThumbnailView, 0);
      }
      else {
        // Without a thumbnail, the sport placeholder for the game's sport is shown.
        filmThumbnailView.setImageResource(Sport.getSportPlaceholder(game.getSportId()));
        KOILogUtils.LOGD(TAG, "Game ID: " + game.id + " thumbnail is null on first video!");
      }
      // pick the index status text and color
      int indexColor;
      String indexText;
      if (roleCanViewBreakdown) {
        // With access and a viewable breakdown, the finalized color and status name are shown; for
        // NotIndex or SubmittedForIndexing, the status name with the not-done color; otherwise
        // "raw film" plus the in-progress label unless the video failed or is processing.
        indexColor = shouldShowGameWithBreakdown ? R.color.index_status_finalized :
            R.color.index_status_not_done;

        if (shouldShowGameWithBreakdown
            || game.status.equals(Game.KOIGameIndexStatus.KOIGameIndexStatusNotIndex.ordinal())
            || game.status.equals(Game.KOIGameIndexStatus.KOIGameIndexStatusSubmittedForIndexing.ordinal())) {
          // The status number is used as an index into the enum values to get its display name.
          indexText = Game.KOIGameIndexStatus.values()[game.status].statusName;
        }
        else {
          // reset indexText and show status
          indexText = getString(R.string.raw_film);
          breakdownInProgressLabelView.setVisibility(
              isVideoFailedState || isVideoProcessingState ? View.GONE : View.VISIBLE);
        }
      }
      else {
        indexColor = R.color.index_status_not_done;
        indexText = getString(R.string.raw_film);
      }

      indexStatusView.setTextColor(getResources().getColor(indexColor));
      indexStatusView.setText(indexText);

      // false gives the home side and true the away side, matching the views they are written to.
      Integer homeScore = game.getDisplayTeamScore(false);
      Integer awayScore = game.getDisplayTeamScore(true);

      String homeTeamName = game.getTeamName(false);
      String awayTeamName = game.getTeamName(true);

      homeTeamNameView.setText(homeTeamName);
      awayTeamNameView.setText(awayTeamName);
      // String.valueOf on a null Integer gives "null"; the else branch below clears both texts in
      // that case.
      homeTeamScoreView.setText(String.valueOf(homeScore));
      awayTeamScoreView.setText(String.valueOf(awayScore));

      if (homeScore != null && awayScore != null) {
        // Example: home 3, away 1 makes the home name and score bold and shows the home win
        // marker; a 2 to 2 tie leaves both regular and both markers invisible.
        homeTeamNameView.setTypeface(homeScore > awayScore ? mBoldTypeFace : mRegularTypeFace);
        homeTeamScoreView.setTypeface(homeScore > awayScore ? mBoldTypeFace : mRegularTypeFace);
        awayTeamNameView.setTypeface(homeScore < awayScore ? mBoldTypeFace : mRegularTypeFace);
        awayTeamScoreView.setTypeface(homeScore < awayScore ? mBoldTypeFace : mRegularTypeFace);

        homeWinView.setVisibility(homeScore > awayScore ? View.VISIBLE : View.INVISIBLE);
        awayWinView.setVisibility(homeScore < awayScore ? View.VISIBLE : View.INVISIBLE);
      }
      else {
        // clear both scores
        homeTeamScoreView.setText("");
        awayTeamScoreView.setText("");

        homeTeamNameView.setTypeface(mRegularTypeFace);
        homeTeamScoreView.setTypeface(mRegularTypeFace);
        awayTeamNameView.setTypeface(mRegularTypeFace);
        awayTeamScoreView.setTypeface(mRegularTypeFace);

        homeWinView.setVisibility(View.INVISIBLE);
        awayWinView.setVisibility(View.INVISIBLE);
      }

      sourceView.setTypeface(mMediumTypeFace);

      // Source order: film exchange, named or not, then the sharing user, then the creating user;
      // with none of these the text stays empty.
      String sourceText = "";
      if (game.filmExchange != null) {
        if (game.filmExchange.name != null) {
          sourceText = getString(R.string.copied_from, game.filmExchange.name);
        }
        else {
          sourceText = getString(R.string.produced_by_eldavex);
        }
      }
      else if (game.sharedByUser != null) {
        sourceText = getString(R.string.shared_by, game.sharedByUser.getFullName(false));
      }
      else if (game.createdByUser != null) {
        sourceText = getString(R.string.uploaded_by, game.createdByUser.getFullName(false));
      }

      if (Config.DEBUGGABLE) {
        // Debug builds add the game id after the source text.
        sourceText += " (" + game.id + ")";
      }

      sourceView.setText(sourceText);
      shareView.setTypeface(mMediumTypeFace);
      // hide share button
      ViewGroup.LayoutParams shareLayoutParams = shareView.getLayoutParams();
      // The share button is collapsed on every bind, so it never shows in this list.
      shareLayoutParams.width = 0;
      shareLayoutParams.height = 0;
      shareView.setVisibility(View.GONE);

      shareView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // sharing does nothing here
        }
      });

      // Details open only for a first video that is neither failed nor processing.
      final boolean canShowFilmDetails = video != null && !isVideoFailedState && !isVideoProcessingState;

      if (canShowFilmDetails) {
        ButterKnife.findById(view, R.id.film_target).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // These values were fixed when the row was bound, so a later status change needs a
            // rebind to take effect.
            if (isVideoAttached && !isScheduledGame && canShowFilmDetails) {
              mCallbacks.onFilmSelected(game);
            }
          }
        });
      }
      else {
        // A recycled row keeps no listener of the game it showed before.
        ButterKnife.findById(view, R.id.film_target).setOnClickListener(null);
      }

      // Reads under the same monitor the stats callbacks use to write; only reports whose data is
      // valid are drawn.
      synchronized (this) {
        StatsReportDataObject report = mReportMap.get(game.id);
        if (report != null && report.isDataValid()) {
          showPersonalizedStats(personalizedStats, mReportMap.get(game.id));
        }
      }

    }
  }

  /**
   * Breakdown relations go to the breakdown share flow; any other relation is shared as raw film
   * only.
   */
  private void onSharesLoaded(List<V3Share> shares, V3GameRelation gameRelation) {
    if (gameRelation.isBreakdown()) {
      mV3SharingManager.shareBreakdown(shares, gameRelation);
    }
    else {
      mV3SharingManager.shareRawFilmOnly(shares, gameRelation);
    }
  }

  /**
   * Loads the relation's shares with their user and team and passes them to onSharesLoaded;
   * failures show a generic error toast.
   */
  private void getShares(final V3GameRelation gameRelation) {
    HashMap<String, String> options = new HashMap<>();
    options.put("include", "sharedWithUser,sharedWithTeam");

    mIsSharesLoading = true;

    GamesAPI.getShares(gameRelation.id, options)
        .enqueue(new Callback<JSONAPIDocument<List<V3Share>>>() {
          @Override
          public void onResponse(Call<JSONAPIDocument<List<V3Share>>> call, Response<JSONAPIDocument<List<V3Share>>> response) {
            mIsSharesLoading = false;
            if (response.isSuccessful()) {
              // get() unwraps the JSON:API document into the list of shares.
              List<V3Share> shares = response.body().get();

              if (Config.DEBUGGABLE) {
                // Debug builds log each share's targets and what is shared.
                for (V3Share share : shares) {
                  KOILogUtils.LOGD(TAG, share.sharedWithUser != null ? "Shared with user: " + share.sharedWithUser.getFullName(false) : "Not shared with user.");
                  KOILogUtils.LOGD(TAG, share.sharedWithTeam != null ? "Shared with team: " + share.sharedWithTeam.name : "Not shared with team.");
                  KOILogUtils.LOGD(TAG, share.isBreakdownShared ? "Breakdown is shared." : "Breakdown is NOT shared.");
                  KOILogUtils.LOGD(TAG, share.isTelestrationsShared ? "Telestration is shared." : "Telestration is NOT shared.");
                  KOILogUtils.LOGD(TAG, share.breakdown != null ? "Breakdown attached is NOT null." : "Breakdown attached is null.");
                  KOILogUtils.LOGD(TAG, "------------------------------------");
                }
              }

              onSharesLoaded(shares, gameRelation);
            }
            else {
              KOIToastUtils.toast(getActivity(), R.string.unknown_error);
            }
          }

          @Override
          public void onFailure(Call<JSONAPIDocument<List<V3Share>>> call, Throwable t) {
            t.printStackTrace();
            mIsSharesLoading = false;
            KOIToastUtils.toast(getActivity(), R.string.unknown_error);
          }
        });
  }

  /**
   * Looks up the sport of the current role's team league in the saved league map; returns null
   * when any link in the chain or the map itself is missing.
   */
  protected Integer getCurrentUserSportId() {
    User currentUser = User.getCurrentUser();
    if (currentUser != null &&
        currentUser.currentRole != null && currentUser.currentRole.team != null &&
        currentUser.currentRole.team.leagueId != null) {

      HashMap<Integer, Integer> leagueMap = League.loadLeaguesMap();

      if (leagueMap != null) {
        return leagueMap.get(User.currentUser.currentRole.team.leagueId);
      }
    }

    return null;
  }

  /**
   * Builds a source label for a game and role. The uploader counts for games the user or the
   * role's team owns, the sharer counts for a share matching the role; null when no source user is
   * found.
   */
  private String getSource(Role role, Game game) {
    User sourceUser = null;
    Share shareForRole = null;

    String sourceLabel = null;

    // case of uploaded
    if (game.isOwnedByUser(User.getCurrentUser())) {
      sourceUser = User.getCurrentUser();
    }
    else {
      // case of owned by the role's team
      if (game.isOwnedByTeam(role.team)) {
        // mRelatedUserMap lookup; an uploader not in the map gives a null label.
        sourceUser = mRelatedUserMap.get(game.uploaderUserId);
      }
      else {
        // case of shared
        shareForRole = game.getShare(role);
        if (shareForRole != null) {
          sourceUser = mRelatedUserMap.get(shareForRole.userId);
        }
      }
    }

    if (sourceUser != null) {
      // "shared by" only when a share was found, otherwise "uploaded by".
      sourceLabel = getString(shareForRole != null ? R.string.shared_by : R.string.uploaded_by, sourceUser.getFullName(true));
    }

    return sourceLabel;
  }

  /**
   * Posts the page's game ids with "BB" and stores each available report by game id. After a
   * successful reply or a failure, the list is redisplayed if the fragment is still attached.
   */
  private void getPersonalizedBasketballStats(List<String> gameIds) {
    final PersonalStatsRequest request = new PersonalStatsRequest(gameIds, User.getCurrentUser().id, "BB");
    StatsAPI.getPersonalizedAthleteStats(request)
        .enqueue(new Callback<StatsReport>() {
          @Override
          public void onResponse(Call<StatsReport> call, Response<StatsReport> response) {
            if (response.isSuccessful()) {
              StatsReport statsReport = response.body();
              for (StatsReportDataObject data : statsReport.data) {
                if (data.isAvailable()) {
                  synchronized (FilmListFragment.this) {
                    // Keyed by the game id string, the same key row binding uses with
                    // V3GameRelation.id.
                    mReportMap.put(data.attributes.gameId.toString(), data);
                  }
                }
              }

              Activity activity = getActivity();
              // Skipped once the fragment is detached, so no view work runs without a context.
              if (activity != null && isAdded()) {
                displayCollectionView();
              }
            }
          }

          @Override
          public void onFailure(Call<StatsReport> call, Throwable t) {
            t.printStackTrace();
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
              displayCollectionView();
            }
          }
        });
  }

  /**
   * Same flow as the basketball request, with "MLax"; its reports go into the same map.
   */
  private void getPersonalizedMenLacrosseStats(List<String> gameIds) {
    PersonalStatsRequest request = new PersonalStatsRequest(gameIds, User.getCurrentUser().id, "MLax");
    StatsAPI.getPersonalizedAthleteStats(request)
        .enqueue(new Callback<StatsReport>() {
          @Override
          public void onResponse(Call<StatsReport> call, Response<StatsReport> response) {
            if (response.isSuccessful()) {
              StatsReport statsReport = response.body();
              for (StatsReportDataObject data : statsReport.data) {
                if (data.isAvailable()) {
                  synchronized (FilmListFragment.this) {
                    // Both lacrosse requests write this map; a game present in both replies keeps
                    // the report that arrives last.
                    mReportMap.put(data.attributes.gameId.toString(), data);
                  }
                }
              }

              Activity activity = getActivity();
              if (activity != null && isAdded()) {
                displayCollectionView();
              }
            }
          }

          @Override
          public void onFailure(Call<StatsReport> call, Throwable t) {
            t.printStackTrace();
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
              displayCollectionView();
            }
          }
        });
  }

  /**
   * Same flow with "WLax", sent together with the "MLax" request.
   */
  private void getPersonalizedWomenLacrosseStats(List<String> gameIds) {
    PersonalStatsRequest request = new PersonalStatsRequest(gameIds, User.getCurrentUser().id, "WLax");
    StatsAPI.getPersonalizedAthleteStats(request)
        .enqueue(new Callback<StatsReport>() {
          @Override
          public void onResponse(Call<StatsReport> call, Response<StatsReport> response) {
            if (response.isSuccessful()) {
              StatsReport statsReport = response.body();
              for (StatsReportDataObject data : statsReport.data) {
                if (data.isAvailable()) {
                  synchronized (FilmListFragment.this) {
                    mReportMap.put(data.attributes.gameId.toString(), data);
                  }
                }
              }

              Activity activity = getActivity();
              if (activity != null && isAdded()) {
                displayCollectionView();
              }
            }
          }

          @Override
          public void onFailure(Call<StatsReport> call, Throwable t) {
            t.printStackTrace();
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
              displayCollectionView();
            }
          }
        });
  }

  /**
   * Same flow with "Scr".
   */
  private void getPersonalizedSoccerStats(List<String> gameIds) {
    PersonalStatsRequest request = new PersonalStatsRequest(gameIds, User.getCurrentUser().id, "Scr");
    StatsAPI.getPersonalizedAthleteStats(request)
        .enqueue(new Callback<StatsReport>() {
          @Override
          public void onResponse(Call<StatsReport> call, Response<StatsReport> response) {
            if (response.isSuccessful()) {
              StatsReport statsReport = response.body();
              for (StatsReportDataObject data : statsReport.data) {
                if (data.isAvailable()) {
                  synchronized (FilmListFragment.this) {
                    mReportMap.put(data.attributes.gameId.toString(), data);
                  }
                }
              }

              Activity activity = getActivity();
              if (activity != null && isAdded()) {
                displayCollectionView();
              }
            }
          }

          @Override
          public void onFailure(Call<StatsReport> call, Throwable t) {
            t.printStackTrace();
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
              displayCollectionView();
            }
          }
        });
  }

  // 4 types of sports are defined here
  private void showPersonalizedStats(FrameLayout layout, StatsReportDataObject report) {

    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Chooses the layout by the report's sport string; any other value adds nothing, though the
    // layout is still made visible.
    switch (report.attributes.sport) {
      case "BB":
      { // must use braces whenever there is variable declaration in a case
        // Inflated with no parent, so the root's layout params are dropped and addView applies the
        // frame's defaults.
        LinearLayout basketballStatsLayout = (LinearLayout) layoutInflater.inflate(R.layout.basketball_personalized_stats_layout, null);

        TextView pts = ButterKnife.findById(basketballStatsLayout, R.id.stats_pts);
        pts.setText(report.getBasketballPoints());
        pts.setTypeface(mBoldTypeFace);

        TextView ast = ButterKnife.findById(basketballStatsLayout, R.id.stats_ast);
        ast.setText(report.getBasketballAssists());
        ast.setTypeface(mBoldTypeFace);

        TextView stl = ButterKnife.findById(basketballStatsLayout, R.id.stats_stl);
        stl.setText(report.getBasketballSteals());
        stl.setTypeface(mBoldTypeFace);

        TextView reb = ButterKnife.findById(basketballStatsLayout, R.id.stats_reb);
        reb.setText(report.getBasketballRebounds());
        reb.setTypeface(mBoldTypeFace);

        TextView blk = ButterKnife.findById(basketballStatsLayout, R.id.stats_blk);
        blk.setText(report.getBasketballBlocks());
        blk.setTypeface(mBoldTypeFace);

        layout.addView(basketballStatsLayout);
      }
        break;
      case "MLax":
        // Both lacrosse variants use one layout; showLacrosse fills in the stat that differs.
        showLacrosse(layoutInflater, layout, report);
        break;
      case "WLax":
        showLacrosse(layoutInflater, layout, report);
        break;
      case "Scr":
        // Soccer shows goals, assists, shots and saves.
        LinearLayout soccerStatsLayout = (LinearLayout) layoutInflater.inflate(R.layout.soccer_personalized_stats_layout, null);

        TextView soccerGoals = ButterKnife.findById(soccerStatsLayout, R.id.stats_soccer_goals);
        soccerGoals.setText(report.getSoccerGoals());
        soccerGoals.setTypeface(mBoldTypeFace);

        TextView soccerAssists = ButterKnife.findById(soccerStatsLayout, R.id.stats_soccer_assists);
        soccerAssists.setText(report.getSoccerAssists());
        soccerAssists.setTypeface(mBoldTypeFace);

        TextView soccerShots = ButterKnife.findById(soccerStatsLayout, R.id.stats_soccer_shots);
        soccerShots.setText(report.getSoccerShots());
        soccerShots.setTypeface(mBoldTypeFace);

        TextView soccerSaves = ButterKnife.findById(soccerStatsLayout, R.id.stats_soccer_saves);
        soccerSaves.setText(report.getSoccerSaves());
        soccerSaves.setTypeface(mBoldTypeFace);

        layout.addView(soccerStatsLayout);
        break;
    }

    // Shown after any case, including an unmatched sport with nothing added.
    layout.setVisibility(View.VISIBLE);
  }

  /**
   * Fills the lacrosse stats layout and adds it to the frame: one slot depends on the sport, and
   * goals, assists, saves and save percentage follow.
   */
  private void showLacrosse(LayoutInflater layoutInflater, FrameLayout layout, StatsReportDataObject report) {
    LinearLayout lacrosseLayout = (LinearLayout) layoutInflater.inflate(R.layout.lacrosse_personalized_stats_layout, null);

    TextView dynamicLabel = ButterKnife.findById(lacrosseLayout, R.id.lacrosse_dc_or_gb_label);
    TextView dynamic = ButterKnife.findById(lacrosseLayout, R.id.lacrosse_dc_or_gb);
    dynamic.setTypeface(mBoldTypeFace);

    // "MLax" puts ground balls in the shared slot; any other sport string gets draw controls
    // there.
    if (report.attributes.sport.equals("MLax")) {
      dynamicLabel.setText(R.string.stats_label_lacrosse_ground_balls);
      dynamic.setText(report.getLacrosseGroundBalls());
    }
    else {
      dynamicLabel.setText(R.string.stats_label_lacrosse_draws_controlled);
      dynamic.setText(report.getLacrosseDrawControls());
    }

    TextView lacrosseGoals = ButterKnife.findById(lacrosseLayout, R.id.stats_goals);
    lacrosseGoals.setText(report.getLacrosseGoals());
    lacrosseGoals.setTypeface(mBoldTypeFace);

    TextView lacrosseAssists = ButterKnife.findById(lacrosseLayout, R.id.stats_assists);
    lacrosseAssists.setText(report.getLacrosseAssists());
    lacrosseAssists.setTypeface(mBoldTypeFace);

    TextView lacrosseSaves = ButterKnife.findById(lacrosseLayout, R.id.stats_saves);
    lacrosseSaves.setText(report.getLacrosseSaves());
    lacrosseSaves.setTypeface(mBoldTypeFace);

    TextView lacrosseSavesPercentage = ButterKnife.findById(lacrosseLayout, R.id.stats_saves_percentage);
    lacrosseSavesPercentage.setText(report.getLacrosseSavesPercentage());
    lacrosseSavesPercentage.setTypeface(mBoldTypeFace);

    // Added to a frame that bindCollectionItemView emptied beforehand, so only one stats layout
    // shows per row.
    layout.addView(lacrosseLayout);
  }
}
