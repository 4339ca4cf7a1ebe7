/*
 * App-wide helpers: network state, session and tablet checks, opening the store page, image
 * loading, dotted-version comparison and small conversions. Image loading uses three static
 * structures: a two-thread pool downloads, a 40-entry cache keyed by url holds bitmaps, and a weak
 * map records the latest url asked for each ImageView. Results return through a main-looper
 * Handler, because views and that map are touched only on the main thread.
 */
package com.eldavex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.eldavex.athlete.KOIApplication;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class KOIUtils {

    public enum NetworkStatus { WIFI, MOBILE, NONE }

    private static final ExecutorService IMAGE_LOADER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The cache counts entries, not bytes, since sizeOf is not overridden, so at most 40 bitmaps
     * of any size are kept and the least recently used is evicted first.
     */
    private static final LruCache<String, Bitmap> IMAGE_CACHE = new LruCache<>(40);
    // The last url asked for each view (views are reused by lists); touched on the main thread only.
    private static final Map<ImageView, String> IMAGE_REQUESTS = new WeakHashMap<>();

    public static NetworkStatus getConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) KOIApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkStatus.NONE;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.WIFI : NetworkStatus.MOBILE;
    }

    public static boolean isNetworkAvailable() {
        return getConnectivity() != NetworkStatus.NONE;
    }

    /** A session exists when sign-in stored credentials. */
    public static boolean isUserLoggedIn() {
        return !TextUtils.isEmpty(KOIPreference.getString("credentials"));
    }

    public static boolean isTablet() {
        Configuration config = KOIApplication.getContext().getResources().getConfiguration();
        // A smallest width of 600dp counts as a tablet, and that width does not change with
        // rotation.
        return config.smallestScreenWidthDp >= 600;
    }

    /** Opens the app's page in the store app, or on the web when no store app is there. */
    public static void openGooglePlay(Context ctx) {
        String pkg = ctx.getPackageName();
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /** Loads an image from a url into the view off the main thread; shows placeholderRes (if not 0) meanwhile. */
    public static void loadImage(final String url, final ImageView target, int placeholderRes) {
        // The url is recorded before any early return, which makes it this view's latest request,
        // so an older download still running won't replace it.
        IMAGE_REQUESTS.put(target, url);
        Bitmap cached = IMAGE_CACHE.get(url);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        if (placeholderRes != 0) {
            target.setImageResource(placeholderRes);
        } else {
            // Clearing the view hides any earlier image a recycled view still shows.
            target.setImageDrawable(null);
        }
        IMAGE_LOADER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // A bad url or a network error leaves bitmap null and is only logged, and so does
                // a stream that cannot be decoded.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Timber.w("Image not loaded: %s", url);
                }
                final Bitmap result = bitmap;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load keeps the placeholder and caches nothing.
                        if (result == null) {
                            return;
                        }
                        IMAGE_CACHE.put(url, result);
                        // The bitmap is set only if the view still wants this url. A list row
                        // reused for another picture keeps the newer one, though this bitmap is
                        // still cached.
                        if (url.equals(IMAGE_REQUESTS.get(target))) {
                            target.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /** True when current is a lower dotted version than minimum ("2.2.3" < "2.3" < "2.10"). */
    public static boolean isCurrentVersionBelowMinimum(String current, String minimum) {
        if (current == null || minimum == null) {
            return false;
        }
        // Parts are compared numerically from left to right, and a missing part counts as 0, so
        // "2.3" equals "2.3.0".
        String[] cur = current.trim().split("\\.");
        String[] min = minimum.trim().split("\\.");
        for (int i = 0; i < Math.max(cur.length, min.length); i++) {
            long c = i < cur.length ? versionPart(cur[i]) : 0;
            long m = i < min.length ? versionPart(min[i]) : 0;
            if (c != m) {
                // The first differing part decides. For "2.2.3" against "2.3" the second parts
                // give 2 < 3, so the result is true; for "2.10" against "2.9" it is false because
                // 10 > 9.
                return c < m;
            }
        }
        return false;
    }

    // The leading digits of a version part ("3-beta" -> 3); none -> 0.
    private static long versionPart(String part) {
        int end = 0;
        // At most 18 digits are read, which stays below Long.MAX_VALUE's 19 digits, so
        // Long.parseLong cannot overflow.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // A part with no leading digits, such as "beta" or the empty part in "2..3", counts as 0.
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    public static List<String> intList2StrList(List<Integer> ints) {
        List<String> strings = new ArrayList<>();
        // Null input yields an empty list, and a null element becomes the string "null".
        if (ints != null) {
            for (Integer i : ints) {
                strings.add(String.valueOf(i));
            }
        }
        return strings;
    }

    /** A flag string ("true"/"1", "false"/"0") as a Boolean; null when absent. */
    public static Object fromBoolean(String flag) {
        if (flag == null) {
            return null;
        }
        // Any other non-null text, e.g. "yes", yields false.
        return "true".equalsIgnoreCase(flag) || "1".equals(flag);
    }
}
