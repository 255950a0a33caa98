/*
 * Shows a list of products of one type, fetched page by page through ProductRequest and reloaded
 * each time the cursor load finishes. The cursor loader on rows of that type acts only as a
 * trigger: each finished load calls reloadData(true), which flags a reset and asks the
 * PagedListLoader for a page. The loader builds requests from createFirstRequest or
 * createNextRequest, and both carry the current sort and filters. responseCallback appends each
 * page, manages the footer and marks the end on an empty page. applySortAndFilters changes the
 * query and restarts with a reset, and sort and filters are kept in saved state.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.model.Products;
import com.zendeza.lite.model.utils.SortOrder;
import com.zendeza.lite.ui.widgets.AdvancedRecyclerView;
import com.zendeza.lite.ui.widgets.EmptyView;

import java.util.HashMap;
import java.util.List;

public class ProductListFragment extends BaseFragment
	implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = LogUtils.tagFor(ProductListFragment.class);
	
	private int productType;
	/**
	 * Read by the next successful page, which clears the adapter before adding its items and then
	 * turns the flag off.
	 */
	private boolean shouldReset = false;
	
	private Pair<String, SortOrder> appliedSort;
	private HashMap<String, List<String>> appliedFilters;

	private AdvancedRecyclerView recyclerView;
	private RecyclerView.OnScrollListener scrollListener;
	private EmptyView emptyView;
	private View loadingFooter;
	private View defaultFooter;

	private ProductListAdapter adapter;

	/**
	 * Carried over from the last non-empty page: true when that page's first product is marked
	 * default, in which case the default footer replaces the loading footer.
	 */
	private boolean showDefaultFooter = false;
	
	private PagedListLoader loader;
	/**
	 * Once true, createNextRequest returns null; only a reset through reloadData(true) clears it.
	 */
	private boolean endReached = false;

	private RequestCallback<Products> responseCallback = new RequestCallback<Products>() {
		@Override
		public void onSuccess(ApiRequest<Products> request, int statusCode,
                              Products result) {
			if (result != null && result.getProduct() != null) {
				LogUtils.logDebug(TAG, "Result : " + result.getProduct().size());
			
				// A page that arrives after the fragment is detached or has lost its activity is
				// dropped.
				if (getBaseActivity() == null || isDetached())
					return;

				if (shouldReset) {
					adapter.clear();
					shouldReset = false;
				}
				adapter.addItems(result.getProduct());
				// The loading footer follows each appended page and is removed again on an empty
				// page.
				adapter.setFooterView(loadingFooter);

				if (result.getProduct().isEmpty()) {
					adapter.setFooterView(null);
					endReached = true;
				} else {
					showDefaultFooter = result.getProduct().get(0).isDefault();
				}
			}
			// An empty or missing page ends paging; if nothing was ever added, the empty view
			// switches to the no-items layout.
			if (result == null || result.getProduct() == null
					|| result.getProduct().size() == 0) {
				adapter.setFooterView(null);
				endReached = true;
				if (adapter.getItemCount() == 0) {
					emptyView.setViewById(R.layout.empty_view_products_no_item);
				}
			}

 			// Applied last, so it overrides both the loading footer and the null footer; after an
 			// empty final page that follows a default page, the default footer still shows.
 			if (showDefaultFooter) {
				adapter.setFooterView(defaultFooter);
			}
		}

		@Override
		public void onFailure(ApiRequest<Products> request, int statusCode,
                              Object error) {
			adapter.setFooterView(null);

			// Only an empty list changes the view; with items already shown, a failure just
			// removes the footer. With a status below 200 the no-items layout shows the
			// internet-failure text.
			if (adapter.getItemCount() == 0 && statusCode < 200) {
				emptyView.setViewById(R.layout.empty_view_products_no_item);
				((TextView) emptyView.getChildAt(0)).setText(R.string.msg_generic_internet_failure);
			}
		}
	};

	public ProductListFragment() {
		// Required empty public constructor
	}

	public static ProductListFragment newInstance(int productType) {
		ProductListFragment fragment = new ProductListFragment();

		Bundle b = new Bundle();
		b.putInt("product_type", productType);
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			productType = getArguments().getInt("product_type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_product_list, container,
				false);

		// Initialize RecyclerView.
		recyclerView = (AdvancedRecyclerView) view
				.findViewById(R.id.recycler_view);

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
				LinearLayoutManager.VERTICAL, false));
		adapter = new ProductListAdapter(getContext());
		recyclerView.setAdapter(adapter);

		emptyView = (EmptyView) view.findViewById(R.id.empty_view);
		loadingFooter = inflater.inflate(R.layout.footer_loading, container,
				false);
		defaultFooter = inflater.inflate(R.layout.footer_default_products,
				container, false);

		recyclerView.setEmptyView(emptyView);

		adapter.setOnItemClickListener(new SelectableAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				Product product = adapter.getItem(position);
				openProductDetails(product);
 			}
		});

		// The paged loader must exist before initLoader, since the first onLoadFinished calls
		// reloadData, which fetches through it.
		loader = createLoader();
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(100, null, this);

		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// Only rows whose type column equals productType are queried; the cursor's rows are not
		// read, only its count for the log.
		if (id == 100) {
			String[] projection = { "_id", 
					"product_id", 
					"type",
					"final_price",
					"data" };

			loader = new CursorLoader(getContext(),
					DbContract.ProductsTable.CONTENT_URI, projection, 
					"type = ?",
					new String[] { String.valueOf(productType) }, null);
		}
		return loader;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("list_type", productType);
		outState.putString("applied_sort", AppUtils.toJson(appliedSort));
		outState.putString("applied_filters", AppUtils.toJson(appliedFilters));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			productType = savedInstanceState.getInt("list_type");
			// Restores what onSaveInstanceState stored as JSON; when state exists, its productType
			// replaces the value read from arguments.
			appliedSort = JsonHelper.fromJsonPair(savedInstanceState
					.getString("applied_sort"));
			appliedFilters = JsonHelper.fromJsonMap(savedInstanceState
					.getString("applied_filters"));
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data != null && data.getCount() > 0) {
			LogUtils.logDebug(TAG, "Fetched Data. Count : " + data.getCount());
		}
		// Every load finish, including repeat deliveries, restarts the list with a reset.
		reloadData(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private RecyclerView getRecyclerView() {
		return recyclerView;
	}

 	/**
 	 * Built once and reused; it is handed to the PagedListLoader.
 	 */
 	private RecyclerView.OnScrollListener getScrollListener() {
		if (scrollListener == null)
			scrollListener = new RecyclerView.OnScrollListener() {
				int lastFirstVisible = 0;
				int scrollCount = 0;
				long lastChangeTime = 0;
				double scrollSpeed = 0;
				private LinearLayoutManager layoutManager;

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView,
                                                 int newState) {
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					// The layout manager is cached on the first scroll; with a non-linear layout
					// manager the listener returns without tracking.
					if (layoutManager == null) {
						if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
							layoutManager = (LinearLayoutManager) recyclerView
									.getLayoutManager();
						else
							return;
					}

					int position = layoutManager.findFirstVisibleItemPosition();

					if (lastFirstVisible != position) {
						long currentTime = System.currentTimeMillis();

						// Speed is first-visible changes per second, from the time since the last
						// change: 250 ms gives 1 / 250 * 1000 = 4.0. The first change measures
						// from time 0, so its value is near zero.
						scrollSpeed = 1.0 / (currentTime - lastChangeTime)
								* 1000.0;

						lastFirstVisible = position;
						lastChangeTime = currentTime;
					}
				}
			};
		return scrollListener;
	}

	protected PagedListLoader createLoader() {
		return new PagedListLoader(getBaseActivity(), Products.class,
				getRecyclerView(), responseCallback, getScrollListener()) {
			@Override
			public ApiRequest createFirstRequest() {
				// Each first request starts from an empty list and the loading empty view, with an
				// offset of 0.
				adapter.clear();
				emptyView.setViewById(R.layout.empty_view_loading);
				ProductRequest request = new ProductRequest(getBaseActivity(), productType, 0);
				if (appliedSort != null) {
					request.setSort(appliedSort.first, appliedSort.second);
				}

				if (appliedFilters != null) {
					request.setFilters(appliedFilters);
				}

				return request;
			}

			@Override
			public ApiRequest createNextRequest() {
				// The offset is the number of content items already shown, so after a first page
				// of 20 the next request starts at 20; once the end is reached this returns null.
				if (!endReached) {
					ProductRequest request = new ProductRequest(getBaseActivity(), productType,
                            adapter.getContentItemCount());
					if (appliedSort != null) {
						request.setSort(appliedSort.first, appliedSort.second);
					}

					if (appliedFilters != null) {
						request.setFilters(appliedFilters);
					}

					return request;
				} else {
					return null;
				}
			}
		};
	}

	private void fetchData() {
		if (loader != null) {
			LogUtils.logDebug(TAG, "Fetching data");
			loader.fetchNext();
		}
	}

	/**
	 * Passing true also clears endReached and the adapter, so paging can start over from the first
	 * page.
	 */
	private void reloadData(boolean shouldReset) {
		this.shouldReset = shouldReset;
		if (shouldReset) {
			endReached = false;
 		}

		if (shouldReset && adapter != null) {
			adapter.clear();
		}

		fetchData();
	}

	/**
	 * Replaces both sort and filters, either of which may be null for none, then reloads from the
	 * start.
	 */
	public void applySortAndFilters(Pair<String, SortOrder> sort,
			HashMap<String, List<String>> filters) {
		this.appliedFilters = filters;
		this.appliedSort = sort;
		reloadData(true);
	}

	public int getProductType() {
		return productType;
	}

 	public HashMap<String, List<String>> getAppliedFilters() {
		return appliedFilters;
	}

	public Pair<String, SortOrder> getAppliedSort() {
		return appliedSort;
	}
	
	private void openProductDetails(Product product) {
		AddToCartDialog dialog = AddToCartDialog.newInstance(product);
		dialog.show(getFragmentManager(), dialog.getTag());
	}
}
