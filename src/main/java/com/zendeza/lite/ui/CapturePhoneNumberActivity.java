/*
 * Hosts the phone capture fragment and asks for the RECEIVE_SMS permission when the fragment
 * reports ready through onReady. If the permission is missing, the activity either shows an
 * explanation dialog or asks the system directly, both with request code 101, which
 * onRequestPermissionsResult handles. A denial for which the platform still wants a rationale
 * loops back into onReady, so the user sees the explanation again.
 */
package com.zendeza.lite.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zendeza.lite.R;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import unnamed.BaseToolbarActivity;
import unnamed.CapturePhoneFragment;
import android.support.v4.app.FragmentManager;
import unnamed.LogUtils;
import unnamed.SmsStatusMonitor;
import android.support.v4.content.ContextCompat;

public class CapturePhoneNumberActivity extends BaseToolbarActivity implements SmsStatusMonitor
    .ConnectionListener {

  /**
   * Log tag used by every debug message in this activity.
   */
  public static final String TAG = LogUtils.tagFor(CapturePhoneNumberActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_capture_phone_number);

    // After recreation the fragment manager restores the fragment, so it is added only once.
    if (savedInstanceState == null) {
      CapturePhoneFragment phoneFragment = CapturePhoneFragment.newInstance();
      FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction()
          .add(R.id.fragment_container, phoneFragment)
          .commit();
    }
  }

  @Override
  public void onReady() {
    // Three outcomes: a granted permission falls to the else branch, a missing one with a
    // rationale due shows the dialog, and a missing one without a rationale is requested from the
    // system straight away.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
        LogUtils.logDebug(TAG, " Should show permission rationale dialog");
        showSmsRationaleDialog();
      } else {
        // Request code 101 must match the case in onRequestPermissionsResult and the code sent by
        // the dialog's button.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.RECEIVE_SMS},
            101);
      }
    } else {
      CapturePhoneFragment phoneFragment = getPhoneFragment();

    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    CapturePhoneFragment phoneFragment;
    switch (requestCode) {
      case 101:
        // An empty grantResults array counts as a denial, as happens when the request is
        // interrupted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          LogUtils.logDebug(TAG, "Permission granded");
          phoneFragment = getPhoneFragment();

        } else {
          LogUtils.logDebug(TAG, "Permission denied");
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
            LogUtils.logDebug(TAG, " Should show permission rationale dialog");
            // Re-entering onReady repeats the permission check, which now takes the rationale
            // branch and shows the dialog.
            onReady();
          }
        }
    }
  }

  /**
   * Has only a positive button, and tapping it issues the same 101 request, so the outcome arrives
   * in onRequestPermissionsResult.
   */
  private void showSmsRationaleDialog() {
    new AlertDialog.Builder(this)
        .setMessage("This App requires SMS Permission to preceive SMS for OTP. Please provide permission to proceed.")
        .setPositiveButton(R.string.label_button_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            ActivityCompat.requestPermissions(self(),
                new String[]{Manifest.permission.RECEIVE_SMS},
                101);
          }
        })
        .show();
  }
  
  /**
   * Returns whatever fragment occupies the container, cast to the phone capture type that onCreate
   * places there.
   */
  private CapturePhoneFragment getPhoneFragment() {
    return (CapturePhoneFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }
}
