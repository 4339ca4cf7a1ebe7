package com.eldavex.stubs.device;

/*
 * Stand-in for the phone itself (its screen, touch and task stack), which this host lacks.
 * It runs inside Robolectric: starts the activities the app starts (results and back included),
 * keeps virtual time in step with real time so network replies, posts and animations land, and
 * gives the typed commands of Device (and the tests) a way to look at and touch the screen.
 */

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eldavex.athlete.pages.LaunchDeciderActivity;
import com.eldavex.athlete.service.KOIFirebaseInstanceIDService;
import com.eldavex.athlete.service.KOIFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Integer> mRequestCodes = new ArrayList<>();
    private final List<String> mExternal = new ArrayList<>();
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    private Bitmap mFrame;
    private Canvas mCanvas;

    /** Points the app at the server and makes every clip playable for ten seconds. */
    public Phone(String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_environment_https_url", baseUrl).commit();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    /** Whether a media player is playing this source (a URL) now. */
    public boolean isPlaying(String source) {
        return playing().contains(source);
    }

    /** The sources (URLs) that media players are playing now. */
    public List<String> playing() {
        List<String> out = new ArrayList<>();
        try {
            Field source = DataSource.class.getDeclaredField("dataSource");
            source.setAccessible(true);
            for (ShadowMediaPlayer p : mPlayers) {
                if (p.getState() == ShadowMediaPlayer.State.STARTED) {
                    out.add((String) source.get(p.getDataSource()));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        open(cls, intent, -1);
        settle();
        return top();
    }

    /** Opens the app from its launcher icon, as at start. */
    public Activity launchApp() {
        return launch(LaunchDeciderActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchDeciderActivity.class));
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    public List<String> externalIntents() {
        return mExternal;
    }

    /** Runs what the main looper has, in real time, until nothing happened for quietMs. */
    public void settle() {
        settle(400);
    }

    public void settle(long quietMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        long start = last;
        // Virtual time stays in step with real time even where something (drawing) moves it on
        long lag = SystemClock.uptimeMillis() - start;
        while (System.currentTimeMillis() - last < quietMs && System.currentTimeMillis() - start < 20000) {
            long now = System.currentTimeMillis();
            // The frame due now (an animation's next step) comes before the messages due now
            draw(false);
            boolean busy = !looper.isIdle() || callsInFlight();
            looper.idleFor(Duration.ofMillis(Math.max(1, now + lag - SystemClock.uptimeMillis())));
            if (busy | followActivities()) {
                last = System.currentTimeMillis();
                draw(true);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Draws the top activity's window and a dialog or popup over it, when changed or asked to, as a device's screen does. */
    private void draw(boolean always) {
        View screen = top() == null ? null : top().getWindow().getDecorView();
        if (screen == null || screen.getWidth() == 0 || screen.getHeight() == 0) {
            return;
        }
        if (mFrame == null || mFrame.getWidth() != screen.getWidth() || mFrame.getHeight() != screen.getHeight()) {
            mFrame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mFrame);
        }
        View over = root();
        for (View v : over == screen ? new View[]{screen} : new View[]{screen, over}) {
            if (!always && !v.isDirty()) {
                continue;
            }
            try {
                // A device's frame carries its drawing time; view animations advance by it.
                Field info = View.class.getDeclaredField("mAttachInfo");
                info.setAccessible(true);
                Object attach = info.get(v);
                Field time = attach.getClass().getDeclaredField("mDrawingTime");
                time.setAccessible(true);
                time.setLong(attach, SystemClock.uptimeMillis());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            v.draw(mCanvas);
        }
    }

    /** True while an HTTP call of the app is under way (OkHttp names a thread after the call it runs). */
    private static boolean callsInFlight() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    /** Starts activities the app asked for and closes finished ones; true when anything changed. */
    private boolean followActivities() {
        boolean changed = false;
        Application app = RuntimeEnvironment.getApplication();
        List<Object[]> started = new ArrayList<>();
        // Robolectric logs each start in two lists (with and without request code); read one, newest last.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            started.add(0, new Object[]{next.intent, next.requestCode});
        }
        shadowOf(app).clearNextStartedActivities();
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity a = mStack.get(i).get();
            if (a.isFinishing()) {
                close(i);
                changed = true;
            }
        }
        for (Object[] s : started) {
            Intent intent = (Intent) s[0];
            if (intent.getComponent() == null) {
                mExternal.add(intent.getAction() + " " + intent.getDataString());
                continue;
            }
            try {
                Class<? extends Activity> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                open(cls, intent, (Integer) s[1]);
                changed = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return changed;
    }

    private void open(Class<? extends Activity> cls, Intent intent, int requestCode) {
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            closeAll();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().getClass() == cls) {
                    while (mStack.size() > i) {
                        finishAt(mStack.size() - 1);
                    }
                    break;
                }
            }
        }
        if (!mStack.isEmpty()) {
            ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
            if (!below.get().isFinishing()) {
                below.pause().stop();
            }
        }
        mStack.add(Robolectric.buildActivity(cls, intent).setup());
        mRequestCodes.add(requestCode);
    }

    /** Finishes every open activity (the end of a session). */
    public void closeAll() {
        while (!mStack.isEmpty()) {
            finishAt(mStack.size() - 1);
        }
    }

    private void finishAt(int i) {
        mStack.get(i).get().finish();
        close(i);
    }

    private void close(int i) {
        ActivityController<? extends Activity> c = mStack.remove(i);
        int requestCode = mRequestCodes.remove(i);
        Activity gone = c.get();
        c.pause().stop().destroy();
        if (i == mStack.size() && i > 0) {
            ActivityController<? extends Activity> below = mStack.get(i - 1);
            if (requestCode >= 0) {
                ShadowActivity shadow = shadowOf(gone);
                shadowOf(below.get()).receiveResult(new Intent(gone, gone.getClass()),
                        shadow.getResultCode(), shadow.getResultIntent());
            }
            if (!below.get().isFinishing()) {
                below.restart().start().resume();
            }
        }
    }

    // ---- looking at the screen ----

    /** The newest dialog still showing (one that opened over another may have closed). */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // a destroyed activity's windows go with it, its dialogs too
            if (shown.get(i).isShowing() && !(c instanceof Activity && ((Activity) c).isDestroyed())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The topmost window's root: a shown popup, an open dialog, else the top activity's decor view. */
    public View root() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView();
        }
        Dialog d = dialog();
        if (d != null) {
            return d.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public String title() {
        Activity a = top();
        if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null) {
            CharSequence t = ((AppCompatActivity) a).getSupportActionBar().getTitle();
            return t == null ? "" : t.toString();
        }
        return a == null ? "" : String.valueOf(a.getTitle());
    }

    /** Visible texts of the topmost window, each with its view's id name. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(root(), out);
        return out;
    }

    public String screen() {
        StringBuilder b = new StringBuilder();
        b.append("activity: ").append(top() == null ? "-" : top().getClass().getSimpleName()).append('\n');
        b.append("title: ").append(title()).append('\n');
        if (dialog() != null) {
            b.append("dialog open\n");
        }
        for (String t : texts()) {
            b.append("  ").append(t).append('\n');
        }
        for (String source : playing()) {
            b.append("playing: ").append(source).append('\n');
        }
        b.append("toast: ").append(toast()).append('\n');
        return b.toString();
    }

    private void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            String checked = v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "";
            if (text != null && text.length() > 0 || checked.length() > 0) {
                out.add(idName(v) + ": " + text + checked);
            } else if (hint != null && hint.length() > 0) {
                out.add(idName(v) + ": (" + hint + ")");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return "-";
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "-";
        }
    }

    public void savePng(String file) throws IOException {
        View v = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- touching it ----

    /**
     * Finds a shown view (one with some of it on the screen) by id name (app or android) or,
     * failing that, by its exact visible text.
     */
    public View find(String key) {
        View root = root();
        Activity a = top();
        if (a == null) {
            return null;
        }
        for (String pkg : new String[]{a.getPackageName(), "android"}) {
            int id = a.getResources().getIdentifier(key, "id", pkg);
            if (id != 0) {
                View v = findShown(root, id);
                if (v != null) {
                    return v;
                }
            }
        }
        return findText(root, key);
    }

    private View findShown(View v, int id) {
        if (!shown(v)) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findShown(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findText(View v, String text) {
        if (!shown(v)) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Visible, with a part of it on the screen (a pager's neighbouring pages are not). */
    private static boolean shown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    /** Clicks the view, its nearest clickable ancestor, or its row in a list. */
    public boolean tap(String key) {
        View v = find(key);
        if (v == null) {
            return false;
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            ViewParent parent = c.getParent();
            if (c.isClickable() && c.isEnabled()) {
                c.performClick();
                settle();
                return true;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                settle();
                return true;
            }
        }
        v.performClick();
        settle();
        return true;
    }

    public boolean type(String key, String text) {
        View v = find(key);
        if (!(v instanceof TextView)) {
            return false;
        }
        ((TextView) v).setText(text);
        settle(100);
        return true;
    }

    /** Chooses an options-menu item of the toolbar by title or id name. */
    public boolean menu(String key) {
        Activity a = top();
        Toolbar toolbar = findToolbar(a.getWindow().getDecorView());
        Menu menu = toolbar != null ? toolbar.getMenu() : shadowOf(a).getOptionsMenu();
        if (menu == null) {
            return false;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String name = a.getResources().getResourceEntryName(item.getItemId());
            if (key.equals(name) || key.contentEquals(String.valueOf(item.getTitle()))) {
                a.onOptionsItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Taps the toolbar's up / drawer button. */
    public boolean up() {
        Toolbar toolbar = findToolbar(top().getWindow().getDecorView());
        if (toolbar == null) {
            return false;
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View c = toolbar.getChildAt(i);
            if (c instanceof ImageButton && ((ImageButton) c).getDrawable() == toolbar.getNavigationIcon()) {
                c.performClick();
                settle();
                return true;
            }
        }
        return false;
    }

    private Toolbar findToolbar(View v) {
        if (v instanceof Toolbar && v.getVisibility() == View.VISIBLE) {
            return (Toolbar) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Toolbar t = findToolbar(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Selects a spinner entry by its text or position. */
    public boolean choose(String key, String entry) {
        View v = find(key);
        if (!(v instanceof AdapterView)) {
            return false;
        }
        AdapterView<?> spinner = (AdapterView<?>) v;
        for (int i = 0; i < spinner.getCount(); i++) {
            List<String> shown = new ArrayList<>();
            collect(spinner.getAdapter().getView(i, null, spinner), shown);
            if (entry.equals(String.valueOf(i)) || shown.stream().anyMatch(t -> t.endsWith(": " + entry))) {
                spinner.setSelection(i);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Scrolls a list (by id name) to its last row, as a fling to the end does. */
    public boolean scrollToEnd(String key) {
        View v = find(key);
        if (!(v instanceof AbsListView)) {
            return false;
        }
        ((AbsListView) v).setSelection(((AbsListView) v).getCount() - 1);
        settle();
        return true;
    }

    /** Drags a view (by id name) down by most of its height with one finger, as pull-to-refresh does. */
    public boolean swipeDown(String key) {
        View v = find(key);
        if (v == null) {
            return false;
        }
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 10; y < v.getHeight(); y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + v.getHeight(), MotionEvent.ACTION_UP, x, v.getHeight(), 0));
        // view animations (the refresh spinner's, whose end starts the refresh) advance as frames are drawn
        Bitmap frame = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            v.draw(new Canvas(frame));
            settle(50);
        }
        settle();
        return true;
    }

    /** Drags a view (by id name) leftwards across most of its width, as a swipe to the next page does. */
    public boolean swipeLeft(String key) {
        View v = find(key);
        if (v == null) {
            return false;
        }
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        int w = v.getWidth();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int x = w - 10; x > w / 10; x -= 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + w - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + w, MotionEvent.ACTION_UP, w / 10, y, 0));
        settle();
        return true;
    }

    /** A finger tap at a point (view pixels) of a view found by id name. */
    public boolean tapAt(String key, float x, float y) {
        View v = find(key);
        if (v != null) {
            fingerTap(v, x, y);
        }
        return v != null;
    }

    /** A finger tap at a point (pixels of the PNG that savePng saves) of the topmost window. */
    public void touch(float x, float y) {
        fingerTap(root(), x, y);
    }

    private void fingerTap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Types the query into the search screen's field and submits it. */
    public boolean search(String query) {
        View v = find("search_view");
        if (!(v instanceof SearchView)) {
            return false;
        }
        ((SearchView) v).setQuery(query, true);
        settle();
        return true;
    }

    /** Joins a Wi-Fi network (true) or leaves it for the mobile network (false). */
    public void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The install's push token is made (or made again), as Firebase does when the app starts. */
    public void refreshPushToken() {
        Robolectric.buildService(KOIFirebaseInstanceIDService.class).create().startCommand(0, 1);
        settle();
    }

    /** A new-breakdown data message for the game arrives. */
    public void push(String gameId) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "New breakdown");
        data.put("body", "A game of yours has been broken down.");
        data.put("gameId", gameId);
        data.put("isActiveOnGameRoster", "true");
        data.put("hasPersonalStats", "true");
        data.put("gameType", "0");
        Robolectric.buildService(KOIFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("film-service", data, null));
        settle();
    }

    /** Taps the newest notification in the shade, which closes it (auto-cancel); false when there is none. */
    public boolean tapNotification() throws PendingIntent.CanceledException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification newest = null;
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (newest == null || n.getPostTime() >= newest.getPostTime()) {
                newest = n;
            }
        }
        if (newest == null) {
            return false;
        }
        nm.cancel(newest.getTag(), newest.getId());
        newest.getNotification().contentIntent.send();
        settle();
        return true;
    }

    public void back() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Dialog d = dialog();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        } else if (d != null) {
            d.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }
}
