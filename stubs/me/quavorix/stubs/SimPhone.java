/*
 * Stands in for the phone's SIM side as a whole under Robolectric: install registers the SMS/MMS
 * store (TelephonyProvider) for the sms, mms and mms-sms authorities, puts a SIM in the phone (an
 * active subscription with its number, the default one for SMS, as on a phone with one SIM),
 * starts an empty Carrier and makes the app the default SMS app; setDefaultSmsApp plays Android's
 * role holder, keeping the SMS role (RoleManager) and Telephony.Sms.getDefaultSmsPackage in
 * agreement. The microphone (Microphone) is a shadow and is registered with
 * @Config(shadows = Microphone.class) instead.
 */
package me.quavorix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephony;

public final class SimPhone {
    private static final int SIM = 1;

    private SimPhone() { }

    public static void install(Application app) {
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(SIM).setSimSlotIndex(0).setNumber(Carrier.OWN).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM);
        Carrier.reset();
        setDefaultSmsApp(app, app.getPackageName());
    }

    /** Gives the SMS role to this package, as the user does in Android's role dialog. */
    public static void setDefaultSmsApp(Context context, String packageName) {
        String old = Telephony.Sms.getDefaultSmsPackage(context);
        if (old != null) ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_SMS, old, Process.myUserHandle());
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, packageName, Process.myUserHandle());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(packageName);
    }
}
