/*
 * Lets the user pick one sort order and any number of frame type and frame size filters, then
 * returns them to the caller. The caller's current choices arrive as JSON extras and seed the
 * pending sort and filters. Sort taps update pendingSort at once, while filter choices live only
 * in the buttons' selected states until Apply. On Apply, collectFilters turns the selected buttons
 * into a map, and applyFilters sends the sort, the map and the unchanged list type back as JSON
 * with RESULT_OK, then finishes.
 */
package com.zendeza.lite.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.model.utils.FilterBySize;
import com.zendeza.lite.model.utils.FilterByType;
import com.zendeza.lite.model.utils.SortOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.BaseToolbarActivity;
import unnamed.JsonHelper;
import android.support.v4.util.Pair;

public class FilterActivity extends BaseToolbarActivity implements View.OnClickListener {

  /**
   * Product type passed in by the caller. It picks which frame shape section is shown and is
   * handed back unchanged.
   */
  private int listType;
  FloatingActionButton popularityButton;
  FloatingActionButton lowToHighButton;
  FloatingActionButton highToLowButton;
  FloatingActionButton fullRimButton;
  FloatingActionButton halfRimButton;
  FloatingActionButton rimlessButton;
  FloatingActionButton aviatorButton;
  FloatingActionButton wayfarerButton;
  FloatingActionButton roundButton;
  FloatingActionButton smallSizeButton;
  FloatingActionButton mediumSizeButton;
  FloatingActionButton largeSizeButton;
  /**
   * Starts as the very same map object as appliedFilters, so collectFilters writes into that map
   * too. Its keys are frame_type and frame_size.
   */
  private HashMap<String, List<String>> pendingFilters;
  /**
   * Sort as received from the caller; null stands for popularity order.
   */
  private Pair<String, SortOrder> appliedSort;
  private HashMap<String, List<String>> appliedFilters;
  /**
   * Sort that Apply will return: null for popularity, otherwise final_price paired with ascending
   * or descending order.
   */
  private Pair<String, SortOrder> pendingSort;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_filter);

    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    // Without extras, all three fields keep their defaults: list type 0, no sort and no filters.
    // The screen then shows popularity selected and no filter selected.
    if (bundle != null) {
      listType = bundle.getInt("list_type");
      appliedSort = JsonHelper.fromJsonPair(bundle.getString("applied_sort"));
      appliedFilters = JsonHelper.fromJsonMap(bundle.getString("applied_filters"));
    }

    // Pending values begin equal to the applied ones, so the screen opens showing what is already
    // in effect.
    pendingSort = appliedSort;
    pendingFilters = appliedFilters;

    lowToHighButton = (FloatingActionButton) findViewById(R.id.button_sort_low_to_high);
    popularityButton = (FloatingActionButton) findViewById(R.id.button_sort_popularity);
    highToLowButton = (FloatingActionButton) findViewById(R.id.button_sort_high_to_low);
    popularityButton.setOnClickListener(this);
    lowToHighButton.setOnClickListener(this);
    highToLowButton.setOnClickListener(this);

    fullRimButton = (FloatingActionButton) findViewById(R.id.button_filter_by_type_full_rim);
    halfRimButton = (FloatingActionButton) findViewById(R.id.button_filter_by_type_half_rim);
    rimlessButton = (FloatingActionButton) findViewById(R.id.button_filter_by_type_rimless);
    fullRimButton.setOnClickListener(this);
    halfRimButton.setOnClickListener(this);
    rimlessButton.setOnClickListener(this);

    aviatorButton = (FloatingActionButton) findViewById(R.id.button_filter_by_type_aviator);
    wayfarerButton = (FloatingActionButton) findViewById(R.id.button_filter_by_type_wayfarer);
    roundButton = (FloatingActionButton) findViewById(R.id.button_filter_by_type_round);
    aviatorButton.setOnClickListener(this);
    wayfarerButton.setOnClickListener(this);
    roundButton.setOnClickListener(this);

    smallSizeButton = (FloatingActionButton) findViewById(R.id.button_filter_by_size_small);
    mediumSizeButton = (FloatingActionButton) findViewById(R.id.button_filter_by_size_medium);
    largeSizeButton = (FloatingActionButton) findViewById(R.id.button_filter_by_size_large);
    smallSizeButton.setOnClickListener(this);
    mediumSizeButton.setOnClickListener(this);
    largeSizeButton.setOnClickListener(this);

    // Eyeglasses show the eyeglass frame shapes and sunglasses the sunglass shapes. Any other
    // value leaves both sections as the layout defines them.
    if (listType == Product.PRODUCT_TYPE_EYE_GLASS) {
      findViewById(R.id.layout_filter_by_type_eyeglasses).setVisibility(View.VISIBLE);
      findViewById(R.id.layout_filter_by_type_sunglasses).setVisibility(View.GONE);
    }

    if (listType == Product.PRODUCT_TYPE_SUN_GLASS) {
      findViewById(R.id.layout_filter_by_type_sunglasses).setVisibility(View.VISIBLE);
      findViewById(R.id.layout_filter_by_type_eyeglasses).setVisibility(View.GONE);
    }

    findViewById(R.id.button_apply).setOnClickListener(this);

    // Both restore steps touch the buttons, so they must run after every findViewById above.
    updateSortSelection();

    restoreFilterSelection();
  }

  /**
   * Clears the title and shows a close icon in place of the usual up arrow.
   */
  @Override
  protected void setupToolbar() {
    super.setupToolbar();
    getSupportActionBar().setTitle("");
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_filter, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = true;
    int optionId = item.getItemId();

    // Reset returns the sort to popularity and deselects every filter button. pendingFilters
    // itself is left alone, but Apply rebuilds its frame_type and frame_size lists from the
    // buttons, so both come back empty.
    if (optionId == R.id.action_reset) {
      pendingSort = null;
      updateSortSelection();
      
      fullRimButton.setSelected(false);
      halfRimButton.setSelected(false);
      rimlessButton.setSelected(false);

      aviatorButton.setSelected(false);
      wayfarerButton.setSelected(false);
      roundButton.setSelected(false);

      smallSizeButton.setSelected(false);
      mediumSizeButton.setSelected(false);
      largeSizeButton.setSelected(false);

    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      // Each sort tap replaces pendingSort. Low to high and high to low differ only in the order
      // attached to final_price.
      case R.id.button_sort_popularity:
        selectSortButton(popularityButton);
        pendingSort = null;
        updateSortSelection();
        break;

      case R.id.button_sort_low_to_high:
        selectSortButton(lowToHighButton);
        pendingSort = JsonHelper.pairOf("final_price", SortOrder.SORT_ORDER_ASCENDING);
        updateSortSelection();
        break;

      case R.id.button_sort_high_to_low:
        selectSortButton(highToLowButton);
        pendingSort = JsonHelper.pairOf("final_price", SortOrder.SORT_ORDER_DESCENDING);
        updateSortSelection();
        break;

      // Filter buttons only toggle their selected state, and nothing is recorded until Apply reads
      // them back.
      case R.id.button_filter_by_type_full_rim:
        fullRimButton.setSelected(!fullRimButton.isSelected());
        break;

      case R.id.button_filter_by_type_half_rim:
        halfRimButton.setSelected(!halfRimButton.isSelected());
        break;

      case R.id.button_filter_by_type_rimless:
        rimlessButton.setSelected(!rimlessButton.isSelected());
        break;

      case R.id.button_filter_by_type_aviator:
        aviatorButton.setSelected(!aviatorButton.isSelected());
        break;

      case R.id.button_filter_by_type_wayfarer:
        wayfarerButton.setSelected(!wayfarerButton.isSelected());
        break;

      case R.id.button_filter_by_type_round:
        roundButton.setSelected(!roundButton.isSelected());
        break;

      case R.id.button_filter_by_size_small:
        smallSizeButton.setSelected(!smallSizeButton.isSelected());
        break;

      case R.id.button_filter_by_size_medium:
        mediumSizeButton.setSelected(!mediumSizeButton.isSelected());
        break;

      case R.id.button_filter_by_size_large:
        largeSizeButton.setSelected(!largeSizeButton.isSelected());
        break;

      case R.id.button_apply:
        // collectFilters must run first because applyFilters serialises pendingFilters as it
        // stands.
        collectFilters();
        applyFilters();
        break;
    }
  }

  /**
   * Uses the same three keys as the incoming extras, so the caller can parse the result the same
   * way it built the request.
   */
  private void applyFilters() {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putInt("list_type", listType);
    bundle.putString("applied_sort", AppUtils.toJson(pendingSort));
    bundle.putString("applied_filters", AppUtils.toJson(pendingFilters));
    intent.putExtras(bundle);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * Clears all three sort buttons before selecting the given one, so exactly one of them ends up
   * selected.
   */
  private void selectSortButton(FloatingActionButton button) {
    popularityButton.setSelected(false);
    lowToHighButton.setSelected(false);
    highToLowButton.setSelected(false);

    button.setSelected(true);
  }

  /**
   * Maps pendingSort onto a button: null gives popularity, ascending gives low to high, and any
   * other order gives high to low.
   */
  private void updateSortSelection() {
    selectSortButton(pendingSort == null ? popularityButton :
            (pendingSort.second == SortOrder.SORT_ORDER_ASCENDING ? lowToHighButton : highToLowButton));
  }

  /**
   * Builds both lists from scratch and writes both keys every time, even when a list is empty. For
   * example, with full rim, aviator and medium selected, frame_type holds the full rim and aviator
   * values and frame_size holds the medium value. Values follow the fixed order of the checks, not
   * the order of taps.
   */
  private void collectFilters() {
    List<String> listFilterByType = new ArrayList<>();
    List<String> listFilterBySize = new ArrayList<>();

    // A caller that sent no filters leaves the map null, so one is created here.
    if (pendingFilters == null) {
      pendingFilters = new HashMap<>();
    }

    if (fullRimButton.isSelected()) {
      listFilterByType.add(FilterByType.FILTER_BY_TYPE_FULL_RIM.getValue());
    }

    if (halfRimButton.isSelected()) {
      listFilterByType.add(FilterByType.FILTER_BY_TYPE_HALF_RIM.getValue());
    }

    if (rimlessButton.isSelected()) {
      listFilterByType.add(FilterByType.FILTER_BY_TYPE_RIMLESS.getValue());
    }

    if (aviatorButton.isSelected()) {
      listFilterByType.add(FilterByType.FILTER_BY_TYPE_AVIATOR.getValue());
    }

    if (wayfarerButton.isSelected()) {
      listFilterByType.add(FilterByType.FILTER_BY_TYPE_WAYFARER.getValue());
    }

    if (roundButton.isSelected()) {
      listFilterByType.add(FilterByType.FILTER_BY_TYPE_ROUND.getValue());
    }
    pendingFilters.put("frame_type", listFilterByType);

    if (smallSizeButton.isSelected()) {
      listFilterBySize.add(FilterBySize.FILTER_BY_SIZE_SMALL.getValue());
    }

    if (mediumSizeButton.isSelected()) {
      listFilterBySize.add(FilterBySize.FILTER_BY_SIZE_MEDIUM.getValue());
    }

    if (largeSizeButton.isSelected()) {
      listFilterBySize.add(FilterBySize.FILTER_BY_SIZE_LARGE.getValue());
    }
    pendingFilters.put("frame_size", listFilterBySize);

  }

  /**
   * Only ever selects buttons and never clears one. Each stored value is compared with the enum
   * values, and values matching none are ignored. Every key other than frame_type is read as a
   * size list, so a map with the round value under frame_type and the large value under frame_size
   * selects round and large.
   */
  private void restoreFilterSelection() {

    if (pendingFilters != null) {
      for (Map.Entry<String, List<String>> filterEntry : pendingFilters.entrySet()) {

        for (int i = 0; i < filterEntry.getValue().size(); i++) {

          if (filterEntry.getKey().equals("frame_type")) {

            if (filterEntry.getValue().get(i).equals(FilterByType.FILTER_BY_TYPE_FULL_RIM.getValue())) {
              fullRimButton.setSelected(true);
            } else if (filterEntry.getValue().get(i).equals(FilterByType.FILTER_BY_TYPE_HALF_RIM.getValue())) {
              halfRimButton.setSelected(true);
            } else if (filterEntry.getValue().get(i).equals(FilterByType.FILTER_BY_TYPE_RIMLESS.getValue())) {
              rimlessButton.setSelected(true);
            } else if (filterEntry.getValue().get(i).equals(FilterByType.FILTER_BY_TYPE_AVIATOR.getValue())) {
              aviatorButton.setSelected(true);
            } else if (filterEntry.getValue().get(i).equals(FilterByType.FILTER_BY_TYPE_WAYFARER.getValue())) {
              wayfarerButton.setSelected(true);
            } else if (filterEntry.getValue().get(i).equals(FilterByType.FILTER_BY_TYPE_ROUND.getValue())) {
              roundButton.setSelected(true);
            }
          } else {

            if (filterEntry.getValue().get(i).equals(FilterBySize.FILTER_BY_SIZE_SMALL.getValue())) {
              smallSizeButton.setSelected(true);
            } else if (filterEntry.getValue().get(i).equals(FilterBySize.FILTER_BY_SIZE_MEDIUM.getValue())) {
              mediumSizeButton.setSelected(true);
            } else if (filterEntry.getValue().get(i).equals(FilterBySize.FILTER_BY_SIZE_LARGE.getValue())) {
              largeSizeButton.setSelected(true);
            }
          }
        }
      }
    }
  }
}
