/*
 * Hosts the power follow-up fragment, passing it the order id, phone number and communication
 * medium from the extras. The up arrow is hidden, and back does not leave the screen: it only
 * shows a message whose OK button closes the dialog.
 */
package com.zendeza.lite.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zendeza.lite.R;

import android.support.v7.app.AlertDialog;
import unnamed.BaseToolbarActivity;
import android.support.v4.app.FragmentManager;
import unnamed.PowerFollowupFragment;

public class PrescriptionActivity extends BaseToolbarActivity {

  private int commMedium;
  private String phoneNumber;
  private String dbId;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_prescription);

    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    // Missing extras leave the id and number null and the medium 0.
    if (bundle != null) {
      dbId = bundle.getString("db_id");
      phoneNumber = bundle.getString("phone_no");
      commMedium = bundle.getInt("comm_medium");
    }

    // After recreation the fragment manager restores the fragment, so it is added only once.
    if (savedInstanceState == null) {
      PowerFollowupFragment powerFollowupFragment = PowerFollowupFragment.newInstance(dbId, phoneNumber,
          commMedium);

      FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction()
          .add(R.id.fragment_container, powerFollowupFragment)
          .commit();
    }
  }

  @Override
  protected void setupToolbar() {
    super.setupToolbar();
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
  }

  /**
   * super is not called, so back does not finish the activity.
   */
  @Override
  public void onBackPressed() {
    showFollowupCompleteDialog();
  }

  private void showFollowupCompleteDialog() {
    new AlertDialog.Builder(this)
        .setMessage(R.string.msg_power_followup_complete_prescription)
        .setPositiveButton(R.string.label_button_ok, null)
        .show();
  }

}
