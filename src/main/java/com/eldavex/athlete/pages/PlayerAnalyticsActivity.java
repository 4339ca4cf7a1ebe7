/*
 * Shows analytics for the signed-in user as a player on the selected team, using the team, role
 * and season state kept by AbsBaseAnalyticsActivity. getAnalytics first resolves the player:
 * getPlayer loads the team, queries its roster for the player whose userId equals the current
 * user's id, then calls getAnalytics again. That second call requests the player's analytics and
 * hands the response body to AnalyticsAsyncTask. The resolved player is cached with the team id it
 * was found for, and is looked up again when the selected team changes or an account change clears
 * it.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.eldavex.athlete.R;
import com.eldavex.network.apis.AnalyticsAPI;
import com.eldavex.network.apis.PlayersAPI;
import com.eldavex.network.apis.TeamsAPI;
import com.eldavex.network.models.Player;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.Team;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayerAnalyticsActivity extends AbsBaseAnalyticsActivity
{
	private static final String TAG = KOILogUtils.makeLogTag(PlayerAnalyticsActivity.class);
	private Player mPlayer;
	/**
	 * Team id that mPlayer was found for. onCreate sets it to -1, so the first getAnalytics always
	 * looks the player up.
	 */
	private int mCurrentTeamId;

	public static void callMe(Context context)
	{
		context.startActivity(new Intent(context, PlayerAnalyticsActivity.class));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateSubTitle();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mCurrentTeamId = -1;

		Toolbar toolbar = getActionBarToolbar();
		toolbar.setTitle(mTeamNames.get(mCurrentTeam));
		toolbar.setSubtitleTextColor(0xBBFFFFFF);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
	}

	@Override
	protected void setOrientation()
	{
		// Tablets are locked to landscape; on phones the orientation is left unchanged here.
		if (KOIUtils.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	protected void onAccountChangeRequested(Role role)
	{
		super.onAccountChangeRequested(role);
		// Dropping the cached player makes the next getAnalytics resolve it again for the new
		// role.
		mPlayer = null;
	}

	@Override
	protected int getSelfNavDrawerItem()
	{
		return NAVDRAWER_ITEM_ANALYTICS;
	}

	@Override
	protected void logScreen()
	{

	}

	@Override protected String getTag() { return TAG; }

	@Override
	protected void getAnalytics(Map<String, String> options)
	{
		// A null cache or a change of selected team triggers the lookup, which calls back into
		// this method once the player is found.
		if (mPlayer == null || mCurrentTeamId != mRoles.get(mCurrentTeam).teamId)
		{
			getPlayer(options);
		}
		else if (mPlayer.id == null)
		{
			// A player found without an id cannot be queried, so an error is shown instead.
			displayNetworkError();
		}
		else
		{
			AnalyticsAPI.getPlayerAnalytics(mPlayer.id, options).enqueue(new Callback<String>()
			{
				@Override
				public void onResponse(Call<String> call, Response<String> response)
				{
					new AnalyticsAsyncTask().execute(response.body());
				}

				@Override
				public void onFailure(Call<String> call, Throwable t)
				{
					KOILogUtils.LOGE(getTag(), "Failed to get stats data.");
					t.printStackTrace();

					displayNetworkError();
					mAnalytics = null;
					// Hands orientation control back to the user setting after a failed request.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
			});
		}
	}

	private void getPlayer(final Map<String, String> options)
	{
		// Recorded before the request, so on success the second getAnalytics call finds the team
		// id already matching and goes to the analytics request.
		mCurrentTeamId = mRoles.get(mCurrentTeam).teamId;
		TeamsAPI.get(String.valueOf(mCurrentTeamId)).enqueue(new Callback<Team>()
		{
			@Override
			public void onResponse(Call<Team> call, Response<Team> response)
			{
				Team team = response.body();

				if (team != null)
				{
					Map<String, String> rosterOptions = new HashMap<>();
					rosterOptions.put("rosterId", String.valueOf(team.roster.id));

					PlayersAPI.query(rosterOptions).enqueue(new Callback<List<Player>>()
					{
						@Override
						public void onResponse(Call<List<Player>> call, Response<List<Player>> response)
						{
							List<Player> players = response.body();

							if (players != null)
							{
								for (Player player : players)
								{
									// Matches on user id, and the first matching player wins. When
									// no player matches, the error is shown after the loop.
									if (player.userId != null && User.getCurrentUser().id.equals(player.userId))
									{
										mPlayer = player;
										getAnalytics(options);
										return;
									}
								}

								displayNetworkError();
							}
							else
							{
								displayNetworkError();
							}
						}

						@Override
						public void onFailure(Call<List<Player>> call, Throwable t)
						{
							t.printStackTrace();
							displayNetworkError();
						}
					});
				}
			}

			@Override
			public void onFailure(Call<Team> call, Throwable t)
			{
				t.printStackTrace();
				displayNetworkError();
			}
		});
	}

	/**
	 * Runs on each resume. Season ids and names are parallel per-team lists, walked up to the
	 * shorter length. The first season whose id equals mCurrentSeason gives a subtitle of the form
	 * "name | filter", where the filter label is indexed by mCurrentGameType. With no match, the
	 * subtitle is cleared.
	 */
	@Override
	protected void updateSubTitle()
	{
		Toolbar toolbar = getActionBarToolbar();
		toolbar.setTitle(mTeamNames.get(mCurrentTeam));
		int seasonsSize = mAllSeasons.get(mCurrentTeam).size();
		int seasonNamesSize = mAllSeasonNames.get(mCurrentTeam).size();

		for (int i = 0; i < seasonsSize && i < seasonNamesSize; i++)
		{
			if (mAllSeasons.get(mCurrentTeam).get(i).id == mCurrentSeason)
			{
				toolbar.setSubtitle(mAllSeasonNames.get(mCurrentTeam).get(i) + " | " + KOIResourceUtils.getStringArray(R.array.analytics_game_type_filters)[mCurrentGameType]);
				return;
			}
		}

		toolbar.setSubtitle(null);
	}
}
