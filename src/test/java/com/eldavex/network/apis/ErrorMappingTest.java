/*
 * Checks what the client passes to Retrofit callbacks for each kind of failure: a refused sign-in
 * arrives as a Token body carrying the OAuth error fields, an HTTP 401 as a KOINetworkThrowable
 * with its code, and a stopped server as a plain IOException. await turns an enqueued call into a
 * blocking result by idling the Robolectric main looper, where the callbacks are delivered. The
 * three calls run in order against one server, which is stopped only for the last.
 */
package com.eldavex.network.apis;

import android.os.Looper;

import com.eldavex.network.models.Token;
import com.eldavex.stubs.server.FilmServer;
import com.eldavex.utils.KOINetworkThrowable;
import com.eldavex.utils.KOIPreference;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How the client hands the server's refusals and a dead line to the callers. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {

    /** Enqueues the call and returns the body given to onResponse or the throwable given to onFailure. */
    private static <T> Object await(Call<T> call) throws InterruptedException {
        // A one-element array because the anonymous callback can only write into an effectively
        // final local.
        final Object[] out = new Object[1];
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                // A response with a null body leaves the slot null, so await keeps waiting until
                // its loop runs out and then returns null.
                out[0] = response.body();
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                out[0] = t;
            }
        });
        // At most 1000 rounds of about 10 ms, roughly ten seconds; each round idles the main
        // looper so a callback posted there can run.
        for (int i = 0; i < 1000 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return out[0];
    }

    @Test
    public void aRefusedSignInIsATokenHttpErrorsAreNetworkThrowablesTransportFailuresPassAsTheyAre() throws Exception {
        FilmServer server = FilmServer.start(0);
        // The same preference key Phone sets, which the API classes read for their base URL.
        KOIPreference.put("pref_environment_https_url", server.baseUrl());

        Object refused = await(AuthAPI.authorizeUser("maya@example.com", "wrong"));
        assertTrue(String.valueOf(refused), refused instanceof Token);
        assertEquals("invalid_grant", ((Token) refused).error);
        assertNotNull(((Token) refused).error_description);
        assertNull(((Token) refused).access_token);

        // A bearer value the server does not recognise makes it answer 401.
        KOIPreference.put("credentials", "Bearer not-a-token");
        Object unauthorised = await(UserAPI.getUser("maya@example.com"));
        assertTrue(String.valueOf(unauthorised), unauthorised instanceof KOINetworkThrowable);
        assertEquals(401, ((KOINetworkThrowable) unauthorised).getCode());

        server.stop();
        Object dead = await(UserAPI.getUser("maya@example.com"));
        assertTrue(String.valueOf(dead), dead instanceof IOException && !(dead instanceof KOINetworkThrowable));
    }
}
