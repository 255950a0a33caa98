/*
 * Drives the home screen's product tabs, the filter screen, the about dialog and the add-to-cart
 * dialog under Robolectric, with the products table seeded from the test catalogue before each
 * test. Tabs are found through the pager's fragment tags, and their lists are read from the
 * SelectableAdapter with the footer left out. Lists load asynchronously, so checks poll with
 * waitUntil until a tab shows the expected ids in order. pickFilters plays a filter round trip by
 * hand: it starts the filter screen from the recorded intent, clicks buttons there, and feeds the
 * result intent back to the home screen.
 */
package com.zendeza.lite;

import static com.zendeza.lite.TestSupport.app;
import static com.zendeza.lite.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendeza.lite.model.Cart;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.ui.CartActivity;
import com.zendeza.lite.ui.FilterActivity;
import com.zendeza.lite.ui.ProductListActivity;
import com.zendeza.lite.ui.widgets.CartCountActionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ProductListFragment;
import unnamed.SelectableAdapter;

/**
 * Jobs 3 to 6: the product list with its pages, sort and filter, the about dialog, add to cart.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Set by openHome; tests that touch a tab call openHome first.
     */
    private ProductListActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.insertProducts(TestSupport.catalogue());
    }

    private void openHome() {
        ActivityController<ProductListActivity> controller = Robolectric.buildActivity(ProductListActivity.class).setup();
        home = controller.get();
    }

    private ProductListFragment tab(int position) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.container);
        // FragmentPagerAdapter tags its fragments with the pager's view id and the position. The
        // lookup returns null until the pager has created that page.
        return (ProductListFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private static RecyclerView list(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
    }

    /**
     * The ids of the products a tab lists, the footer left out.
     */
    private static List<String> shown(Fragment fragment) {
        SelectableAdapter adapter = (SelectableAdapter) list(fragment).getAdapter();
        List<String> ids = new ArrayList<>();
        // Only the first getContentItemCount rows are read, which leaves out the footer row after
        // them.
        for (int i = 0; i < adapter.getContentItemCount(); i++) {
            ids.add(adapter.<Product>getItem(i).getId());
        }
        return ids;
    }

    private void waitForList(int position, List<String> expected) {
        // The tab, its view and the exact ordered id list must all be ready; any missing piece
        // keeps the poll going.
        waitUntil("tab " + position + " to list " + expected, () -> tab(position) != null
                && tab(position).getView() != null && shown(tab(position)).equals(expected));
    }

    @Test
    public void eachTabListsItsTypeFromTheProductsTable() throws Exception {
        openHome();
        waitForList(0, Arrays.asList("E101", "E102", "E103", "E104", "E105", "E100"));
        waitForList(1, Arrays.asList("S201", "S202", "S203", "S200"));
        assertTrue(TestSupport.texts(list(tab(0))).contains("Harbor Lane"));

        // a change to the products table reloads the list; a product without pictures shows too
        Product added = AppUtils.fromJson(AppUtils.toJson(TestSupport.catalogueProduct("S203"))
                .replace("S203", "S204"), Product.class);
        // With its pictures cleared, this becomes the row without pictures.
        added.getImageUrls().clear();
        TestSupport.insertProducts(Collections.singletonList(added));
        waitForList(1, Arrays.asList("S201", "S202", "S203", "S200", "S204"));
        RecyclerView sunglasses = list(tab(1));
        sunglasses.scrollToPosition(4);
        // Binding the row at adapter position 4 must succeed for a product with no pictures.
        waitUntil("the row without pictures", () -> sunglasses.findViewHolderForAdapterPosition(4) != null);
    }

    @Test
    public void pagesFollowOneAnotherWithoutSkippingOrRepeating() throws Exception {
        // Emptying the table first leaves only the 45 generated products.
        app().getContentResolver().delete(unnamed.DbContract.ProductsTable.CONTENT_URI, null, null);
        List<Product> products = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            // Two-digit, zero-padded ids, P00 to P44, each a copy of E102.
            String id = String.format("P%02d", i);
            ids.add(id);
            products.add(AppUtils.fromJson(AppUtils.toJson(TestSupport.catalogueProduct("E102"))
                    .replace("E102", id), Product.class));
        }
        TestSupport.insertProducts(products);
        openHome();

        // Pages hold 20. The first page shows ids 0 to 19. Each scroll to the last row loads the
        // next page: page 2 gives 40 rows and page 3 gives min(45, 60) = 45.
        waitForList(0, ids.subList(0, 20));
        RecyclerView list = list(tab(0));
        for (int page = 2; page <= 3; page++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            waitForList(0, ids.subList(0, Math.min(45, page * 20)));
        }
        // One more scroll to the end must not change anything: the count stays 45 and the order
        // matches exactly, so no page was skipped or repeated.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("the end of the list", () -> list.getAdapter().getItemCount() == 45);
        assertEquals(ids, shown(tab(0)));
    }

    @Test
    public void emptyTableShowsNoItemsAndDefaultProductsShowTheirFooter() throws Exception {
        // Only S200 remains. It lists on the sunglasses tab, so the eyeglasses tab is empty and
        // shows the no-products text.
        app().getContentResolver().delete(unnamed.DbContract.ProductsTable.CONTENT_URI, null, null);
        TestSupport.insertProducts(Collections.singletonList(TestSupport.catalogueProduct("S200")));
        openHome();

        waitUntil("the no-items view", () -> tab(0) != null && tab(0).getView() != null
                && TestSupport.texts(tab(0).getView()).contains(home.getString(R.string.label_no_products)));
        waitForList(1, Collections.singletonList("S200"));
        // With S200 as the tab's only product, its footer shows the default-products label.
        waitUntil("the default footer", () -> TestSupport.texts(list(tab(1)))
                .contains(home.getString(R.string.label_default_products)));
    }

    /**
     * action_reset is a menu item rather than a view, so it is clicked through the activity
     * shadow; the other ids are clicked as views. Apply must finish the filter screen, and its
     * result intent then goes to the home screen with RESULT_OK. The start intent is returned so
     * callers can check its extras.
     */
    private Intent pickFilters(int... buttonIds) {
        home.findViewById(R.id.button_fab).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
        for (int id : buttonIds) {
            if (id == R.id.action_reset) {
                shadowOf(filter).clickMenuItem(R.id.action_reset);
            } else {
                filter.findViewById(id).performClick();
            }
        }
        filter.findViewById(R.id.button_apply).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        return request;
    }

    @Test
    public void sortAndFilterComeBackToTheVisibleTab() throws Exception {
        openHome();
        waitForList(0, Arrays.asList("E101", "E102", "E103", "E104", "E105", "E100"));

        Intent request = pickFilters(R.id.button_sort_high_to_low, R.id.button_filter_by_type_full_rim,
                R.id.button_filter_by_type_half_rim);
        // list_type tells which tab asked: 1 from the eyeglasses tab here, 2 from the sunglasses
        // tab further down.
        assertEquals(1, request.getIntExtra("list_type", 0));
        // final prices: E105 1899, E102 2800, E101 1200, E104 1100, E100 800
        waitForList(0, Arrays.asList("E102", "E105", "E101", "E104", "E100"));

        pickFilters(R.id.button_sort_low_to_high, R.id.button_filter_by_size_medium);
        waitForList(0, Arrays.asList("E100", "E101", "E105"));

        // the filter screen opens with what the tab has applied, and reset clears it
        home.findViewById(R.id.button_fab).performClick();
        Intent current = shadowOf(home).getNextStartedActivityForResult().intent;
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, current).setup().get();
        assertTrue(filter.findViewById(R.id.button_sort_low_to_high).isSelected());
        assertTrue(filter.findViewById(R.id.button_filter_by_type_half_rim).isSelected());
        assertTrue(filter.findViewById(R.id.button_filter_by_size_medium).isSelected());
        assertEquals(View.GONE, filter.findViewById(R.id.layout_filter_by_type_sunglasses).getVisibility());

        // Reset first, then popularity, brings back the tab's original order.
        pickFilters(R.id.action_reset, R.id.button_sort_popularity);
        waitForList(0, Arrays.asList("E101", "E102", "E103", "E104", "E105", "E100"));

        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(1);
        waitForList(1, Arrays.asList("S201", "S202", "S203", "S200"));
        assertEquals(2, pickFilters(R.id.button_filter_by_type_aviator, R.id.button_filter_by_type_round)
                .getIntExtra("list_type", 0));
        waitForList(1, Arrays.asList("S201", "S203", "S200"));
        // Filtering the sunglasses tab leaves the eyeglasses tab's list untouched.
        waitForList(0, Arrays.asList("E101", "E102", "E103", "E104", "E105", "E100"));
    }

    @Test
    public void aboutDialogShowsTheVersionAndCloses() {
        openHome();
        shadowOf(home).clickMenuItem(R.id.action_about);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView text = (TextView) about.findViewById(R.id.text_desc);
        assertTrue(text.getText().toString().contains("Version 1.11 (1704032)"));
        about.findViewById(R.id.image_close).performClick();
        assertFalse(about.isShowing());
    }

    /**
     * Clicks the row's buy-now button, runs pending main-looper work and returns the newest
     * dialog, which is the add-to-cart dialog.
     */
    private AlertDialog buyNow(int row) {
        RecyclerView list = list(tab(0));
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.button_buy_now).performClick();
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void buyNowAddsTheProductWithItsLensAndQuantityAndTheBadgeCounts() {
        openHome();
        waitForList(0, Arrays.asList("E101", "E102", "E103", "E104", "E105", "E100"));
        MenuItem cartItem = shadowOf(home).getOptionsMenu().findItem(R.id.action_cart);
        CartCountActionView badge = (CartCountActionView) cartItem.getActionView();
        // The badge starts at zero for an empty cart.
        assertEquals("Cart (0)", badge.getText().toString());

        // Row 1 holds E102, per the list order above.
        AlertDialog dialog = buyNow(1);
        assertEquals("Tamsin Hale", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        RadioButton zeroPower = (RadioButton) dialog.findViewById(R.id.radio_zero_power);
        assertTrue(zeroPower.getText().toString().startsWith("Zero Power"));
        zeroPower.performClick();
        ((Spinner) dialog.findViewById(R.id.spinner_quantity)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // Row 0 (E101) is added with the dialog's defaults: single vision and quantity 1.
        dialog = buyNow(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Cart cart = AppPreferences.getCart(app());
        assertEquals(2, cart.getCartItemsCount());
        // The cart keeps the order in which items were added, so E102 comes first.
        Product first = cart.getProducts().get(0);
        assertEquals("E102", first.getId());
        assertEquals("ZERO_POWER", first.getSelectedLensPackage().getPowerType());
        assertEquals(2, first.getSelectedQuantity());
        assertEquals("SINGLE_VISION", cart.getProducts().get(1).getSelectedLensPackage().getPowerType());
        assertEquals(1, cart.getProducts().get(1).getSelectedQuantity());
        // The badge counts cart items (2), not the summed quantities (2 + 1 = 3).
        assertEquals("Cart (2)", badge.getText().toString());

        // Clicking the badge starts the cart screen.
        badge.performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sunglassesGoToTheCartWithoutALensPackage() {
        openHome();
        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(1);
        waitForList(1, Arrays.asList("S201", "S202", "S203", "S200"));
        list(tab(1)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_buy_now).performClick();
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // For sunglasses the lens choice is hidden, and the cart item ends up with no lens
        // package.
        assertEquals(View.GONE, dialog.findViewById(R.id.radio_group).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Product product = AppPreferences.getCart(app()).getProducts().get(0);
        assertEquals("S201", product.getId());
        assertNull(product.getSelectedLensPackage());
    }
}
