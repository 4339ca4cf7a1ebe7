/*
 * Receives Firebase Cloud Messaging messages and, while a user is logged in and the new-breakdowns
 * preference is on, posts a system notification built from the message's data payload. Tapping it
 * opens FilmActivity with the payload's game fields as extras. A random id serves as both the
 * notification id and the pending intent request code, so separate notifications neither replace
 * each other nor share extras unless two ids happen to match.
 */
package com.eldavex.athlete.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.eldavex.athlete.R;
import com.eldavex.athlete.pages.FilmActivity;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIUtils;

import java.util.Map;
import java.util.Random;

public class KOIFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FBMessagingService";
    /**
     * These keys are read from the data map, not the notification payload; a missing key yields
     * null, which is passed on unchanged.
     */
    public static final String DATA_PAYLOAD_TITLE_KEY = "title";
    public static final String DATA_PAYLOAD_BODY_KEY = "body";
    public static final String DATA_PAYLOAD_GAME_ID_KEY = "gameId";
    public static final String DATA_PAYLOAD_GAME_TYPE_KEY = "gameType";
    public static final String DATA_PAYLOAD_IS_ACTIVE_ON_GAME_ROSTER_KEY = "isActiveOnGameRoster";
    public static final String DATA_PAYLOAD_HAS_PERSONAL_STATS_KEY = "hasPersonalStats";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Log.d(TAG, "From: " + from);

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // This logs only whether the payload is empty, not its contents.
        Log.d(TAG, "Message data payload: " + (data.isEmpty() ? "EMPTY" : "NOT EMPTY"));

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload is only logged; the posted notification is built entirely
            // from the data map.
            String body = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Body: " + body);
        }

        boolean isUserLoggedIn = KOIUtils.isUserLoggedIn();
        boolean notificationEnabled = KOIPreference.getBoolean("pref_key_new_breakdowns");
        // Both conditions must hold; otherwise the message is dropped, with no notification and no
        // retry.
        boolean shouldShowNotification = isUserLoggedIn && notificationEnabled;

        if (shouldShowNotification) {
            sendNotification(data);
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(Map<String, String> data) {
        String title = data.get(DATA_PAYLOAD_TITLE_KEY);
        String messageBody = data.get(DATA_PAYLOAD_BODY_KEY);
        String gameId = data.get(DATA_PAYLOAD_GAME_ID_KEY);
        String isActiveOnGameRosterString = data.get(DATA_PAYLOAD_IS_ACTIVE_ON_GAME_ROSTER_KEY);
        String hasPersonalStatsString = data.get(DATA_PAYLOAD_HAS_PERSONAL_STATS_KEY);
        String gameType = data.get(DATA_PAYLOAD_GAME_TYPE_KEY);

        // This is read when the notification is posted, so a change to the sound setting applies
        // from the next notification on.
        boolean soundEnabled = KOIPreference.getBoolean("pref_key_notification_sound");

        Intent intent = new Intent(this, FilmActivity.class);
        // All four extras are put as Strings, the two flag-like values included, and any of them
        // may be null.
        intent.putExtra("game_id_from_notification", gameId);
        intent.putExtra("is_active_on_game_roster", isActiveOnGameRosterString);
        intent.putExtra("has_personal_stats", hasPersonalStatsString);
        intent.putExtra("game_type", gameType);
        // If FilmActivity is already in the task, the activities above it are cleared and that
        // instance comes to the top instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Generate random id
        int id = generateRandom();

        // FLAG_ONE_SHOT lets this pending intent be sent only once. The notification id as request
        // code keeps each notification's intent and extras apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int textColor = getResources().getColor(R.color.theme_primary_dark);
        // Auto-cancel removes the notification once it is tapped; BigTextStyle shows the whole
        // body when expanded, where the content text alone is cut to one line.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.actionbar_icon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setColor(textColor)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentIntent(pendingIntent);

        if (soundEnabled) {
            notificationBuilder.setSound(defaultSoundUri);
        }


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notificationBuilder.build());
    }

    public int generateRandom() {
        // nextInt(8999) gives 0 to 8998, so the result runs from 1000 to 9998; with 8999 possible
        // values, two notifications can draw the same id, and the later then replaces the earlier.
        return new Random().nextInt(8999) + 1000;
    }
}
