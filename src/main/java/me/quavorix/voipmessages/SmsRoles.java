/*
 * Wraps the two RoleManager calls for the SMS role: the intent that asks the user for the role,
 * and whether the role exists on this device.
 */
package me.quavorix.voipmessages;

import android.app.role.RoleManager;
import android.content.Intent;

/** Calls into {@link RoleManager} for the SMS role. */
public abstract class SmsRoles {
    public static Intent createSmsRoleIntent(RoleManager role) {
        return role.createRequestRoleIntent(RoleManager.ROLE_SMS);
    }

    public static boolean isSmsRoleAvailable(RoleManager role) {
        return role.isRoleAvailable(RoleManager.ROLE_SMS);
    }
}
