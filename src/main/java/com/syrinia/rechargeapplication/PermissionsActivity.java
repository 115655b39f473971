/*
 * Requests the runtime permissions passed in its launch intent and reports an outcome to the
 * launching activity. Callers start it through one of the static launch methods, which set the
 * permission-array extra that onCreate requires and optionally a fail-continue flag. onResume asks
 * for any missing permissions. The result callback then either finishes or shows a dialog that
 * offers to quit or to open the app settings. The checkOnResume flag decides whether the next
 * onResume checks again.
 */
package com.syrinia.rechargeapplication;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.helpers.AppUtils;
import app.helpers.PermissionChecker;

public class PermissionsActivity extends AppCompatActivity {
    public boolean failContinue = false;
    private boolean checkOnResume;
    private PermissionChecker permissionChecker;

    private void finishGranted() {
        // The granted path reports RESULT_CANCELED, while quitting from the denied dialog reports
        // RESULT_FIRST_USER. Callers tell the outcomes apart by these codes.
        setResult(RESULT_CANCELED);
        finish();
    }

    private String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra("com.example.permission.extra_permission");
    }

    /**
     * An empty results array yields true.
     */
    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults)
            if (result == PackageManager.PERMISSION_DENIED)
                return false;
        return true;
    }

    private void askPermissions(String... permissions) {
        // Request code 0 is the value onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    private void showDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help);
        builder.setMessage(R.string.string_help_text);
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        // The dialog cannot be cancelled, so the user must choose quit or settings. Choosing
        // settings leaves this activity open, and on return the re-armed checkOnResume makes
        // onResume check the permissions again.
        builder.setCancelable(false);
        builder.show();
    }

    public static void launchForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("com.example.permission.extra_permission", permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    public static void launchForResultContinue(Activity activity, boolean failContinue, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("com.example.permission.extra_permission", permissions);
        intent.putExtra("isFailContinue", failContinue);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity started without the permissions extra, for example by a plain startActivity,
        // throws during creation.
        if (getIntent() == null || !getIntent().hasExtra("com.example.permission.extra_permission"))
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        failContinue = getIntent().getBooleanExtra("isFailContinue", false);
        setContentView(R.layout.activity_permissions);
        AppUtils.setStatusBarColor(this, R.color.backgroundTopBar);
        permissionChecker = new PermissionChecker(this);
        checkOnResume = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // With failContinue set, every outcome, including a denial, finishes through the granted
        // path.
        if (failContinue || (requestCode == 0 && allGranted(grantResults))) {
            checkOnResume = true;
            finishGranted();
        } else {
            checkOnResume = false;
            showDeniedDialog();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // After a denial the result callback clears the flag, so the onResume that follows the
        // closing of the system prompt skips one check. Without this it would request again
        // instead of leaving the denied dialog up. It re-arms the flag for later resumes.
        if (checkOnResume) {
            String[] permissions = getRequestedPermissions();
            if (permissionChecker.anyMissing(permissions))
                askPermissions(permissions);
            else
                finishGranted();
        } else {
            checkOnResume = true;
        }
    }
}
