/*
 * Checks how PermissionsActivity handles a runtime permission it receives in its intent extra.
 * When the permission is still missing, the activity first asks the system for it. When the user
 * denies it, a dialog offers the app settings screen or quitting. When the permission is already
 * granted, the activity finishes without asking.
 */
package com.syrinia.rechargeapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * The intent carries the permission array under the extra key the activity reads, and setup()
     * runs the activity through create, start and resume before returning the controller.
     */
    private ActivityController<PermissionsActivity> start() {
        Intent intent = new Intent().putExtra("com.example.permission.extra_permission",
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
        return Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
    }

    @Test
    public void denialOffersQuitOrSettings() {
        PermissionsActivity a = start().get();
        // Robolectric records a permission request as a started activity with this action, so the
        // request must come before any result is delivered.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        // Delivering PERMISSION_DENIED by hand stands in for the user's answer and should bring up
        // the explain dialog.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Click handlers may post their work to the main looper, so it is idled before reading the
        // started activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // A second denial shows the dialog again, this time answered with the negative button,
        // which must finish the activity with result code 1.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void grantedPermissionFinishesAtOnce() {
        // The grant is made before start(), so the activity finds the permission at once and
        // finishes without requesting it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionsActivity a = start().get();
        assertTrue(a.isFinishing());
    }
}
