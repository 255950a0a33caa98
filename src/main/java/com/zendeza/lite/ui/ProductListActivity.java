/*
 * Main catalogue screen with two tabs, eyeglasses and sunglasses, each a product list fragment
 * inside a view pager. The toolbar menu opens the cart, the account screen or an about dialog. Its
 * cart icon shows the stored cart's item count, refreshed when the menu is created and on resume.
 * The floating button sends the current tab's product type, sort and filters to FilterActivity as
 * JSON extras under request code 1000, and the result is parsed back and applied to the tab that
 * is current on return.
 */
package com.zendeza.lite.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Cart;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.model.utils.SortOrder;
import com.zendeza.lite.ui.widgets.CartCountActionView;

import java.util.HashMap;
import java.util.List;

import android.support.v7.app.AlertDialog;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.BaseToolbarActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.JsonHelper;
import android.support.v4.util.Pair;
import unnamed.ProductListFragment;

public class ProductListActivity extends BaseToolbarActivity
    implements View.OnClickListener {
    
    /**
     * Looks fragments up by tag before creating them, so it also serves to fetch the live fragment
     * of a page.
     */
    private ProductPagerAdapter pagerAdapter;
    
    private ViewPager viewPager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_product_list);
        
        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager());
        
        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // The pager id is part of each page's fragment tag, so the saved id is put back to keep
        // tags matching the fragments restored after recreation.
        if (savedInstanceState != null) {
            int id = savedInstanceState.getInt("viewpager_id");
            viewPager.setId(id);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        
        findViewById(R.id.button_fab).setOnClickListener(this);
    }
    
    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_lenskart);
    }
    
    /**
     * The badge is updated only after inflation, once the cart item exists in the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product_list, menu);
        super.onCreateOptionsMenu(menu);
        updateCartBadge();
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int optionId = item.getItemId();
        
        // Items not handled here go to the base class, and its answer is returned.
        if (optionId == R.id.action_cart) {
            AppUtils.startCartActivity(this);
        } else if (optionId == R.id.action_account) {
            AppUtils.startAccountActivity(this);
        } else if (optionId == R.id.action_about) {
            showAboutDialog();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    protected int getNavigationMode() {
        return 1;
    }
    
    /**
     * Refreshes the badge when the user returns from other screens, such as the cart.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateCartBadge();
    }
    
    /**
     * Saves the pager id that onCreate restores and that getPageFragmentTag depends on.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("viewpager_id", viewPager.getId());
    }
    
    /**
     * Each guard skips the update quietly when there is no menu yet, no cart item or no self(). A
     * null stored cart counts as 0 items. The cart item's action view must be a
     * CartCountActionView.
     */
    public void updateCartBadge() {
        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_cart);
            if (menuItem != null) {
                if (self() != null) {
                    Cart cart = AppPreferences.getCart(this);
                    int count = cart == null ? 0 : cart.getCartItemsCount();
                    CartCountActionView cartView =
                        (CartCountActionView) menuItem.getActionView();
                    cartView.setCartItemCount(count);
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_fab:
                // The fragment is fetched through the adapter, which returns the existing page
                // fragment when its tag is found.
                final ProductListFragment productListFragment = getCurrentProductFragment();
                
                // Invoking Filter Activity for Result
                
                if (productListFragment != null) {
                    int productType = productListFragment.getProductType();
                    Pair<String, SortOrder> appliedSort = getCurrentProductFragment()
                        .getAppliedSort();
                    HashMap<String, List<String>> appliedFilters = getCurrentProductFragment()
                            .getAppliedFilters();
                    
                    // The keys list_type, applied_sort and applied_filters must match what
                    // FilterActivity reads and returns.
                    Intent intent = new Intent(self(), FilterActivity.class);
                    Bundle bundle = new Bundle();
                    
                    bundle.putInt("list_type", productType);
                    bundle.putString("applied_sort", AppUtils.toJson(appliedSort));
                    bundle.putString("applied_filters", AppUtils.toJson(appliedFilters));
                    
                    intent.putExtras(bundle);
                    
                    // 1000 must match the check in onActivityResult.
                    startActivityForResult(intent, 1000);
                }
                break;
        }
    }
    
    /**
     * Fills the description string with two fixed values and shows it in a dialog that the close
     * image dismisses.
     */
    private void showAboutDialog() {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.view_about_app_dialog, null);
        TextView textDesc = (TextView) dialogView.findViewById(R.id.text_desc);
        textDesc.setText(String.format(getString(R.string.label_product_about_app_desc),
            "1.11", String.valueOf(1704032)));
        final AlertDialog aboutDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .show();
        
        // Set to dim rest of the UI
        WindowManager.LayoutParams wmlp = aboutDialog.getWindow().getAttributes();
        wmlp.dimAmount = 0.8f;
        aboutDialog.getWindow().setAttributes(wmlp);
        
        dialogView.findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only while the dialog is showing, so a later tap does nothing.
                if (aboutDialog != null && aboutDialog.isShowing()) {
                    aboutDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from request 1000 that carries extras reaches the fragment. Anything
        // else, including a cancelled filter screen, changes nothing.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    final ProductListFragment productListFragment = getCurrentProductFragment();
                    if (productListFragment != null) {
                        productListFragment.applySortAndFilters(
                                JsonHelper.fromJsonPair(bundle.getString("applied_sort")),
                                JsonHelper.fromJsonMap(bundle.getString("applied_filters"))
                        );
                    }
                }
            }
        }
    }
    
    /**
     * Asks the adapter for the fragment at the current position. If no fragment carries that
     * page's tag, getItem returns a newly created one that has not been added to the pager.
     */
    private ProductListFragment getCurrentProductFragment() {
        if (pagerAdapter != null && viewPager != null) {
            return (ProductListFragment) pagerAdapter.getItem(
                    viewPager.getCurrentItem());
        } else {
            return null;
        }
    }
    
    /**
     * Builds the tag in the android:switcher:<pager id>:<position> form that FragmentPagerAdapter
     * gives the fragments it adds. For example, pager id 7 at position 1 gives
     * android:switcher:7:1.
     */
    private String getPageFragmentTag(int position) {
        return "android:switcher:" + viewPager.getId() + ":" + position;
    }
    
    /**
     * A viewpager adapter that takes care of giving fragment for current tab.
     */
    class ProductPagerAdapter extends FragmentPagerAdapter {
        
        public ProductPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        
        /**
         * For example, at position 1 with no fragment tagged for it, this yields a new sunglasses
         * list fragment. Once the pager has added it, later calls return that same instance.
         */
        @Override
        public Fragment getItem(int position) {
            // Using FragmentPagerAdapter, so we need to find if this fragment
            // has already been created.
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                    .findFragmentByTag(getPageFragmentTag(position));
            
            if (fragment == null) {
                // Position 0 is eyeglasses. Every other position is sunglasses.
                if (position == 0) {
                    fragment = ProductListFragment.newInstance(
                            Product.PRODUCT_TYPE_EYE_GLASS);
                } else {
                    fragment = ProductListFragment.newInstance(
                            Product.PRODUCT_TYPE_SUN_GLASS);
                }
            }
            
            return fragment;
        }
        
        @Override
        public int getCount() {
            // Must agree with the positions handled in getItem and getPageTitle, which are 0 and 1.
            return 2;
        }
        
        /**
         * Positions other than 0 and 1 give a null title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            
            switch (position) {
                case 0:
                    title = getString(R.string.label_product_type_eye_glass);
                    break;
                
                case 1:
                    title = getString(R.string.label_product_type_sun_glass);
            }
            
            return title;
        }
        
        /**
         * Only delegates to FragmentPagerAdapter's own handling.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
