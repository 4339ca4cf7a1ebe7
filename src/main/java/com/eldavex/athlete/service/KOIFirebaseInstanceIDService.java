package com.eldavex.athlete.service;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.eldavex.network.apis.NotificationsAPI;
import com.eldavex.network.models.DataObject;
import com.eldavex.network.models.RequestObject;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIUtils;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Keeps the FCM token stored locally and registers it with the server for a logged-in user until
 * the saved-remotely flag is set.
 */
public class KOIFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FBInstanceIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");


        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Persist token locally and, if the user is logged in and it has not been
     * saved remotely yet, register it with the server.
     */
    private void sendRegistrationToServer(String token) {
        // Save token locally; a new token has not reached the server yet.
        if (!TextUtils.equals(token, KOIPreference.getString("fcm_token"))) {
            KOIPreference.remove("fcm_token_saved_remotely");
        }
        KOIPreference.put("fcm_token", token);

        // Save token remotely
        boolean isTokenSavedRemotely = KOIPreference.get("fcm_token_saved_remotely", false);
        boolean isUserLoggedIn = KOIUtils.isUserLoggedIn();
        // A logged-out user or an already set flag skips the server; the token is still saved
        // locally above.
        if (isUserLoggedIn && !isTokenSavedRemotely) {
            Timber.d("KOIFirebaseInstanceIDService: Setting preference");
            // Two calls run in sequence: the notification preference first, then the token only
            // after that call gets an answer.
            setPreference(token);
        }
    }

    private void setPreference(final String token) {
        User user = User.getCurrentUser();
        // With no current user nothing is sent and the flag stays false, so the next refresh tries
        // again.
        if (user != null) {
            final int userId = user.id;

            HashMap<String, String> attrs = new HashMap<>();
            attrs.put("userId", String.valueOf(userId));
            attrs.put("name", "notify_on_new_breakdowns");
            attrs.put("value", "1");
            DataObject data = new DataObject("user-preferences", attrs);
            RequestObject requestObj = new RequestObject(data);

            NotificationsAPI.setPreference(userId, "notify_on_new_breakdowns", requestObj).enqueue(new Callback<RequestObject>() {
                @Override
                public void onResponse(Call<RequestObject> call, Response<RequestObject> response) {
                    Timber.d("KOIFirebaseInstanceIDService: Preference set successfully");
                    registerToken(userId, token);
                }

                @Override
                public void onFailure(Call<RequestObject> call, Throwable t) {
                    // The failure is only printed; the token is not registered and the flag stays
                    // false.
                    t.printStackTrace();
                }
            });
        }
    }

    private void registerToken(int userId, String token) {
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("userId", String.valueOf(userId));
        attrs.put("clientPlatform", "Android");
        attrs.put("token", token);
        DataObject data = new DataObject("push-tokens", attrs);
        RequestObject requestObj = new RequestObject(data);

        NotificationsAPI.registerToken(userId, requestObj).enqueue(new Callback<RequestObject>() {
            @Override
            public void onResponse(Call<RequestObject> call, Response<RequestObject> response) {
                // Retrofit calls onResponse for any HTTP reply, error statuses included, so the
                // flag is set only when the server took the token.
                if (response.isSuccessful()) {
                    Timber.d("KOIFirebaseInstanceIDService: Token registered successfully");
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
