/*
 * Acts as a routing screen with no layout of its own. It resets the banner flag, stores a default
 * base URL only when none is stored, and records any change in the OS notification setting. It
 * then starts the film screen for a notification, the film list, or the login screen, and
 * finishes. A notification counts only when the intent carries a non-empty gameId; the other
 * string extras are passed on unchanged and may be null.
 */
package com.eldavex.athlete.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.eldavex.network.models.League;
import com.eldavex.network.models.Sport;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIAnalytics;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class LaunchDeciderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize whether banner is shown or not
		KOIPreference.put("BANNER KEY", false);

		// Check if there is any notification related details
		Intent intent = getIntent();
		String gameId = intent.getStringExtra("gameId");
		boolean notificationRedirection = !TextUtils.isEmpty(gameId);

		String isActiveOnGameRoster = intent.getStringExtra("isActiveOnGameRoster");
		String hasPersonalStats = intent.getStringExtra("hasPersonalStats");
		String gameType = intent.getStringExtra("gameType");

		// Set base HTTPS URL, if not set yet
		if (!KOIPreference.contains("pref_environment_https_url")) {
			// Runs only when the key is absent, so a URL that is already stored is kept.
			KOIPreference.put("pref_environment_https_url", "https://app.filmservice.example/intelligence-api/");
		}

		// Check whether notification is enabled or disabled
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		boolean notificationSystemEnabled = notificationManager.areNotificationsEnabled();
		// Defaults to true, so a first launch with notifications off counts as a change and tracks
		// the disable event, while a first launch with them on writes nothing.
		boolean previousNotificationSystemEnabled = KOIPreference.get("notification_system_enabled", true);
		if (notificationSystemEnabled != previousNotificationSystemEnabled) {
			if (notificationSystemEnabled) {

				// Notification is enabled
				Timber.d("System notification enabled");
			} else {
				User loggedInUser = User.getCurrentUser();
				Integer sportId = getCurrentUserSportId(loggedInUser);
				String sportName = Sport.getSportName(sportId);
				String gender = getCurrentSportGender(loggedInUser);

				//Add properties in a HashMap
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("Sport Name", sportName);
				properties.put("Sport ID", sportId);
				properties.put("Sport Gender", gender);

				// The properties may hold null values when the user, role, team or league entry is
				// missing.
				KOIAnalytics.getInstance().trackMap("Push Notifications - OS Setting Disabled", properties);
				// Notification is disabled
				Timber.d("System notification disabled");
			}

			// Update shared preference with system notification status
			KOIPreference.put("notification_system_enabled", notificationSystemEnabled);
		}

		if (KOIUtils.isUserLoggedIn()) {
			// Update last accessed time of the current user
			if(null != User.getCurrentUser()) {
				User.getCurrentUser().updateLastAccessed();
			}
			if(notificationRedirection) {
				/** Launch Film Activity from notification */
				Intent filmActivityIntent = new Intent(this, FilmActivity.class);
				filmActivityIntent.putExtra("game_id_from_notification", gameId);
				filmActivityIntent.putExtra("is_active_on_game_roster", isActiveOnGameRoster);
				filmActivityIntent.putExtra("has_personal_stats", hasPersonalStats);
				filmActivityIntent.putExtra("game_type", gameType);
				// If a FilmActivity is already in the task, the activities above it are cleared
				// and it receives this intent.
				filmActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Start the filmActivityIntent activity and finish the current activity
				startActivity(filmActivityIntent);
			}
			else {
				FilmListActivity.callMe(this);
			}
		} else {
			LoginActivity.callMe(this);
		}

		// Finish the activity
		finish();
	}

	/**
	 * Follows the user's role to the team's league ID and maps that league to a sport through the
	 * loaded league map. Any missing link or map entry yields null.
	 */
	private Integer getCurrentUserSportId(User loggedInUser) {
		Integer sportId = null;
		if (loggedInUser != null) {
			if (loggedInUser.currentRole != null &&
					loggedInUser.currentRole.team != null &&
					loggedInUser.currentRole.team.leagueId != null) {
				HashMap<Integer, Integer> leagueMap = League.loadLeaguesMap();
				if (leagueMap != null) {
					sportId = leagueMap.get(User.currentUser.currentRole.team.leagueId);
				}
			}
		}
		return sportId;
	}

	/**
	 * Returns the current team's gender string, or null when the user, role, team or gender is
	 * missing.
	 */
	private String getCurrentSportGender(User loggedInUser) {
		String sportGender = null;
		if (loggedInUser != null) {
			if (loggedInUser.currentRole != null &&
					loggedInUser.currentRole.team != null &&
					loggedInUser.currentRole.team.gender != null) {
				sportGender = loggedInUser.currentRole.team.gender;
			}
		}
		return sportGender;
	}
}
