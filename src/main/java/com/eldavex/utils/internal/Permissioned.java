/*
 * Lets a game or reel decide whether a user may use an option. The options carry the values 1, 2,
 * 4, 8 and 16, each a separate bit, and these are the values hasPermissionsForOption takes as
 * optionValue.
 */
package com.eldavex.utils.internal;

import com.eldavex.network.models.User;

/** An object (game, reel) whose actions depend on the user's permissions. */
public interface Permissioned {

    enum KOIPermissionOption {
        KOIPermissionOptionSharing(1),
        KOIPermissionOptionViewingTelestrations(2),
        KOIPermissionOptionEditingTelestrations(4),
        KOIPermissionOptionAddingPlaysToReel(8),
        KOIPermissionOptionEditingCustomTags(16);

        public final int optionValue;

        KOIPermissionOption(int optionValue) {
            this.optionValue = optionValue;
        }
    }

    boolean hasPermissionsForOption(int optionValue, User user);
}
