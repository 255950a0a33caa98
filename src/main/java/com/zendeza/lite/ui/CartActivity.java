/*
 * Hosts the cart fragment and obtains SEND_SMS before an order can be sent. requestPermission is
 * the single entry point: when the permission is held it asks the cart fragment to recheck, and
 * otherwise it shows a rationale dialog or asks the system with request code 101. A denial with a
 * rationale due loops back into requestPermission. A denial without one offers the app's system
 * settings page under request code 102, and returning from there runs requestPermission again.
 */
package com.zendeza.lite.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.zendeza.lite.R;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import unnamed.BaseToolbarActivity;
import unnamed.CartFragment;
import android.support.v4.app.FragmentManager;
import unnamed.LogUtils;
import unnamed.SmsOrderSender;
import unnamed.SmsStatusMonitor;
import android.support.v4.content.ContextCompat;

public class CartActivity extends BaseToolbarActivity implements SmsOrderSender.SmsSendListener,
    SmsStatusMonitor.ConnectionListener {
    
    public static final String TAG = LogUtils.tagFor(CartActivity.class);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_cart);
        
        if (savedInstanceState == null) {
            CartFragment cartFragment = CartFragment.newInstance();
            
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                .add(R.id.fragment_container, cartFragment)
                .commit();
        }
    }
    
    /**
     * The cart fragment found SEND_SMS missing.
     */
    @Override
    public void onReady() {
        requestPermission();
    }

    /**
     * Shared by onReady, the permission result and the return from settings, so every path ends
     * either in refreshCartFragment or in another prompt.
     */
    public void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
                LogUtils.logDebug(TAG, " Should show permission rationale dialog");
                showSmsRationaleDialog();
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    101);
            }
        } else {
            refreshCartFragment();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case 101:
                // An empty grantResults array, as after an interrupted request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.logDebug(TAG, "Permission granded");
                    refreshCartFragment();
                } else {
                    LogUtils.logDebug(TAG, "Permission denied");
                    // shouldShowRequestPermissionRationale is false once the user has chosen not
                    // to be asked again, and system requests are then refused without a prompt, so
                    // the settings page is the remaining way to grant it.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
                        LogUtils.logDebug(TAG, " Should show permission rationale dialog");
                        // Re-running requestPermission here lands in the rationale branch and
                        // shows the explanation dialog.
                        requestPermission();
                    } else {
                        showSettingsDialog();
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 102 is the code used when opening the settings page. The permission may or may not have
        // been changed there, so the full check runs again.
        if (requestCode == 102) {
            requestPermission();
        }
    }

    private void showSmsRationaleDialog() {
        new AlertDialog.Builder(this)
                .setMessage("This App requires SMS Permission to place the order. Please provide permission to proceed.")
                .setPositiveButton(R.string.label_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityCompat.requestPermissions(self(),
                                new String[]{Manifest.permission.SEND_SMS},
                                101);
                    }
                })
                .show();
    }

    /**
     * Cancel only closes the dialog, leaving the permission missing until requestPermission runs
     * again.
     */
    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Please provide SMS Permission")
                .setMessage("This App requires SMS Permissions to place the order. Please enable permission from Settings > Permissions.")
                .setPositiveButton(R.string.label_button_goto_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package: URI points the settings screen at this app's own details
                        // page.
                        intent.setData(Uri.parse("package:" + CartActivity.this.getPackageName()));

                        // Started for a result so that onActivityResult sees code 102 when the
                        // user comes back.
                        startActivityForResult(intent, 102, null);
                    }
                })
                .setNegativeButton(R.string.label_button_cancel, null)
                .show();
    }
    
    /**
     * Assumes the container holds the CartFragment added in onCreate, which then rechecks the
     * permission itself.
     */
    private void refreshCartFragment() {
        CartFragment cartFragment = (CartFragment) getSupportFragmentManager()
            .findFragmentById(R.id.fragment_container);
        
        cartFragment.checkSmsPermission();
    }
}
