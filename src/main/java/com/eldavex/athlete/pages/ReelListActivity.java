/*
 * Lists the user's reels and keeps the list in step with ReelListUpdateEvent messages from the
 * Otto event bus. A private handler object is registered in onCreate and unregistered in
 * onDestroy. An event that names a reel patches only that reel in the list fragment, and any other
 * event reloads the whole list. Choosing a reel opens it in ReelActivity.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eldavex.athlete.R;
import com.eldavex.network.models.Reel;
import com.eldavex.network.models.Role;
import com.eldavex.utils.events.ReelListUpdateEvent;
import com.squareup.otto.Subscribe;

/**
 * Reels home: the user's reels, newest first. Drawer item 1; its search looks for reels.
 */
public class ReelListActivity extends AbsListActivity implements ReelListFragment.Callbacks {

    /**
     * A separate subscriber object, so that register and unregister are given the same instance.
     */
    private OttoBusEventHandler ottoBusEventHandler;

    private class OttoBusEventHandler {
        @Subscribe public void onReelListUpdated(ReelListUpdateEvent e) {
            // With a reel id, only that reel's plays are replaced in the fragment. Without one,
            // the list is fetched again.
            if (e.reelId != null) {
                ((ReelListFragment) mAbsListFragment).updateReel(e.reelId, e.plays);
            } else {
                refresh();
            }
        }
    }

    public static void callMe(Context context) {
        Intent intent = new Intent(context, ReelListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ottoBusEventHandler = new OttoBusEventHandler();
        // Registration happens before the list fragment is set up, so events sent while it loads
        // are still handled.
        eventBus.register(ottoBusEventHandler);

        initListFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no events reach this screen once it is
        // destroyed.
        eventBus.unregister(ottoBusEventHandler);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.a_reel_list;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_reels;
    }

    @Override
    protected SearchActivity.SearchType getSearchType() {
        return SearchActivity.SearchType.REEL;
    }

    @Override
    protected void refresh() {
        // Every refresh, whether from the bus or from an account change, reloads the list
        // fragment.
        reloadListFragment();
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_REELS;
    }

    @Override
    protected void onAccountChangeRequested(Role role) {
        super.onAccountChangeRequested(role);
        // After the base class switches role, the list is reloaded so it shows that account's
        // reels.
        refresh();
    }

    @Override
    protected void logScreen() {
    }

    @Override
    public void onReelSelected(Reel reel, View clickedView) {
        // callMe stores the reel for ReelActivity to read back.
        ReelActivity.callMe(this, reel);
    }
}
