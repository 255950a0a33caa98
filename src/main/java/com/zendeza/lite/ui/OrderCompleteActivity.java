/*
 * Shows the order completion fragment for the order id and prescription flag passed in the extras,
 * with the up arrow hidden. Pressing back starts the home activity and finishes this one.
 */
package com.zendeza.lite.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zendeza.lite.R;

import unnamed.AppUtils;
import unnamed.BaseToolbarActivity;
import android.support.v4.app.FragmentManager;
import unnamed.OrderCompleteFragment;

public class OrderCompleteActivity extends BaseToolbarActivity {

  private boolean fromPrescription;
  private String dbId;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_order_complete);

    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    // Without extras, the fragment receives a null id and false.
    if (bundle != null) {
      dbId = bundle.getString("db_id");
      fromPrescription = bundle.getBoolean("is_from_prescription");
    }
    
    // After recreation the fragment manager restores the fragment, so it is added only once.
    if (savedInstanceState == null) {
      OrderCompleteFragment orderCompleteFragment = OrderCompleteFragment
        .newInstance(dbId, fromPrescription);

      FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction()
        .add(R.id.fragment_container, orderCompleteFragment)
        .commit();
    }
  }

  @Override
  protected void setupToolbar() {
    super.setupToolbar();
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
  }

  /**
   * Does not call super. The home activity is started first, and this activity is finished
   * afterwards.
   */
  @Override
  public void onBackPressed() {
    AppUtils.startHomeActivity(this);
    finish();
  }

}
