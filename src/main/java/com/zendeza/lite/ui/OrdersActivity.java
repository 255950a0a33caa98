/*
 * Hosts the orders fragment in the container. It is added only on first creation, because after
 * recreation the fragment manager restores it, and a second add would duplicate it.
 */
package com.zendeza.lite.ui;

import android.os.Bundle;

import com.zendeza.lite.R;

import unnamed.BaseToolbarActivity;
import android.support.v4.app.FragmentManager;
import unnamed.OrdersFragment;

public class OrdersActivity extends BaseToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_orders);
  
    if (savedInstanceState == null) {
      OrdersFragment ordersFragment = OrdersFragment.newInstance();
            
      FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction()
          .add(R.id.fragment_container, ordersFragment)
          .commit();
    }
  }

}
