package com.zendeza.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.zendeza.lite.ui.CapturePhoneNumberActivity;
import com.zendeza.lite.ui.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherAndHomeOpen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LenskartApplication);
        assertEquals("http://offlineapi.shop.example/offline/", ApiConfig.getInstance().getBaseUrl());

        CapturePhoneNumberActivity launcher = Robolectric.setupActivity(CapturePhoneNumberActivity.class);
        assertNotNull((EditText) launcher.findViewById(R.id.edit_mobile));

        ProductListActivity home = Robolectric.setupActivity(ProductListActivity.class);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Eyeglasses", tabs.getTabAt(0).getText().toString());
        assertEquals("Sunglasses", tabs.getTabAt(1).getText().toString());
    }
}
