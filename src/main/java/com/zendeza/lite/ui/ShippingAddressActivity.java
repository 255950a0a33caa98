package com.zendeza.lite.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.zendeza.lite.R;

import unnamed.BaseToolbarActivity;
import unnamed.ShippingAddressFragment;
import unnamed.SmsStatusMonitor;

/**
 * Hosts the shipping address fragment with the grand total and follow-up flag the cart put in the
 * intent. When the order has to go by SMS without SEND_SMS, the fragment asks here; once granted,
 * the fragment checks again and places the order.
 */
public class ShippingAddressActivity extends BaseToolbarActivity implements SmsStatusMonitor.ConnectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipping_address);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            ShippingAddressFragment fragment = ShippingAddressFragment.newInstance(
                    intent.getDoubleExtra("grandTotal", 0), intent.getBooleanExtra("show_power_followup", false));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onReady() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((ShippingAddressFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                    .checkSmsPermission();
        }
    }
}
