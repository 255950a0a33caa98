/*
 * Smoke-tests start-up under Robolectric: the application class in use, the base URL it
 * configures, the launcher screen and the home screen's two tabs. It then builds three screens,
 * fully sets each one up and recreates it. Each must end with exactly one non-null fragment, so
 * restoring state does not stack a new fragment on the restored one.
 */
package com.zendeza.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.zendeza.lite.ui.CapturePhoneNumberActivity;
import com.zendeza.lite.ui.OrderCompleteActivity;
import com.zendeza.lite.ui.PrescriptionActivity;
import com.zendeza.lite.ui.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import unnamed.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherAndHomeOpen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LenskartApplication);
        // The base URL the application sets for its offline API.
        assertEquals("https://offlineapi.shop.example/offline/", ApiConfig.getInstance().getBaseUrl());

        CapturePhoneNumberActivity launcher = Robolectric.setupActivity(CapturePhoneNumberActivity.class);
        assertNotNull((EditText) launcher.findViewById(R.id.edit_mobile));

        ProductListActivity home = Robolectric.setupActivity(ProductListActivity.class);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Eyeglasses", tabs.getTabAt(0).getText().toString());
        assertEquals("Sunglasses", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void recreatedScreensKeepOneFragment() throws Exception {
        // The order-complete and prescription screens read a saved order's database id from the
        // intent; each screen gets its own copy of that intent.
        Intent order = new Intent().putExtra("db_id", OrderStatusTest.saveOrder("801", "E101"));
        List<ActivityController<? extends FragmentActivity>> screens = Arrays.asList(
                Robolectric.buildActivity(CapturePhoneNumberActivity.class),
                Robolectric.buildActivity(OrderCompleteActivity.class, new Intent(order)),
                Robolectric.buildActivity(PrescriptionActivity.class, new Intent(order)));
        for (ActivityController<? extends FragmentActivity> screen : screens) {
            // setup runs the activity through create, start and resume before recreate tears it
            // down and rebuilds it.
            screen.setup().recreate();
            List<Fragment> fragments = screen.get().getSupportFragmentManager().getFragments();
            // The fragment list can hold null slots, so only non-null entries are counted.
            assertEquals(1, fragments.stream().filter(Objects::nonNull).count());
        }
    }
}
