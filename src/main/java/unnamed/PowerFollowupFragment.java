/*
 * Walks the user through entering one eye prescription for each unit of every ordered product that
 * has a prescription selected, then sends the whole set by SMS. A cursor load of the single order
 * row whose _id equals dbId builds the order, the filtered product list and totalQuantity once,
 * then starts the first step. Each step is a child PrescriptionProductFragment, and its
 * onPrescriptionAdded callback appends to prescriptions and shows the next step. Once the count
 * reaches totalQuantity, submitPrescriptions sends the list. A successful send and the don't-know
 * path both open OrderCompleteActivity and finish the host activity.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Order;
import com.zendeza.lite.model.Prescription;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.ui.OrderCompleteActivity;

import java.util.ArrayList;
import java.util.List;

public class PowerFollowupFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, PrescriptionProductFragment.PrescriptionListener {

	public static final String TAG = LogUtils.tagFor(PowerFollowupFragment.class);

	private int commMedium;
	private String dbId;
	private String phoneNo;
	
	/**
	 * Sum of the selected quantities of the prescription products, so one prescription is
	 * collected per unit; for example 2 of one frame and 1 of another gives 3.
	 */
	private int totalQuantity = 0;
	private List<Product> products;
	/**
	 * Filled in step order by onPrescriptionAdded; its size is the index of the next step to show.
	 */
	private List<Prescription> prescriptions = new ArrayList<>();
	private Order order;
	
	/**
	 * Runs the delayed send on the thread that created the fragment.
	 */
	private Handler handler;
	
	private SmsOrderSender prescriptionSender;
	
	public PowerFollowupFragment() {
	}

	public static PowerFollowupFragment newInstance(String dbId, String phoneNo,
			int commMedium) {
		PowerFollowupFragment fragment = new PowerFollowupFragment();

		Bundle b = new Bundle();
		b.putString("db_id", dbId);
		b.putString("phone_no", phoneNo);
		b.putInt("comm_medium", commMedium);
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();
		if (b != null) {
			dbId = b.getString("db_id");
			phoneNo = b.getString("phone_no");
			commMedium = b.getInt("comm_medium");
		}

		products = new ArrayList<>();
		prescriptionSender = new SmsOrderSender(getBaseActivity());
		
		handler = new Handler();

		// Id 100 is the only id onCreateLoader answers; the order row then arrives in
		// onLoadFinished.
		getLoaderManager().initLoader(100, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_prescription,
				container, false);		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		prescriptionSender.onStart();
	}
	
	@Override
	public void onPause() {
		prescriptionSender.onStop();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A send still waiting for its delay is dropped with the screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Maps the step index to its product by walking cumulative quantities. With A at quantity 2
	 * and B at 1, index 0 and index 1 pick A, and index 2 picks B, because B is chosen only once
	 * the units before it (2) are no more than the index.
	 */
	private void showNextPrescriptionStep() {
		int index = prescriptions.size();
		Product curProduct = null;
		int productQty = 0;

		for (Product product : products) {
			if (productQty <= index)
				curProduct = product;
			productQty += product.getSelectedQuantity();
		}

		// With no product needing a prescription totalQuantity is 0, so the first call submits at
		// once.
		if (index >= totalQuantity) {
			submitPrescriptions();
		} else {
			// After the loop productQty equals totalQuantity, so details show whenever more than
			// one unit is being collected.
			boolean showProductDetails = (totalQuantity > 1 || productQty > 1);
			// The last flag is true only for the final index, which lets the child label its
			// button for completing the order.
			PrescriptionProductFragment fragment = PrescriptionProductFragment.newInstance(
					curProduct, showProductDetails, index == (totalQuantity - 1));
			// The first step enters without animation; later steps slide in from the left while
			// the previous one slides out to the right.
			int animIn = index > 0 ? android.R.anim.slide_in_left : 0;

			getChildFragmentManager().beginTransaction()
					.setCustomAnimations(animIn, android.R.anim.slide_out_right)
					.replace(R.id.child_fragment_container, fragment)
					.commit();
		}
	}
	
	private void submitPrescriptions() {
		final ProgressDialog progressDialog = DialogUtils.createProgressDialog(getContext(), 
							getString(R.string.msg_power_followup_loading_message));
		progressDialog.show();
		
		// The progress dialog stays up for 1000 ms before the send starts.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only the first totalQuantity prescriptions are sent, along with the request
				// identifier of the order, so onLoadFinished must have built order before any
				// submit.
				prescriptionSender.sendPrescriptionSms(commMedium, prescriptions.subList(0, totalQuantity), 
						phoneNo, order.getRequestIdentifierId(), 
						new SmsOrderSender.SmsOrderCallback() {
					@Override
					public void onSuccess(int commMedium) {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						Toast.makeText(getContext(), 
								"Power Followup completed",
								Toast.LENGTH_SHORT).show();
						
						openOrderComplete(true);
					}
					
					// After a failure the user stays on this screen with the dialog closed;
					// nothing here sends again.
					@Override
					public void onFailure(String errorMessage) {
						LogUtils.logDebug(TAG, "SMS sent failed :  " + errorMessage);
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						Toast.makeText(getContext(), 
								"Unable to sent power follow up. Try again", 
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}, 1000);
	}

	/**
	 * The flag is true after a successful send and false on the don't-know path; finishing the
	 * host activity takes this screen away once the new one starts.
	 */
	private void openOrderComplete(boolean isPrescriptionSubmitted) {
		Intent intent = new Intent(getContext(), OrderCompleteActivity.class);
		intent.putExtra("db_id", dbId);
		intent.putExtra("is_from_prescription", isPrescriptionSubmitted);
		startActivity(intent);
		getBaseActivity().finish();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == 100) {
			String[] projection = { "_id", "order_id",
					"request_identifier", "products",
					"has_power_follow_up", "grand_total",
					"placed_at", "status_po",
					"status_sa", "status_pf",
					"has_order_failed", "order_failure_msg" };

			loader = new CursorLoader(getContext(), DbContract.Orders.CONTENT_URI, projection, 
					"_id = ?", new String[] { dbId }, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data == null || data.getCount() <= 0)
			return;
		data.moveToFirst();
		// The loader can deliver again for the same row; only the first delivery builds state and
		// starts the steps, so later deliveries don't restart the flow.
		if (order == null) {
			order = Order.fromCursor(data);
			
			// Only products with a selected prescription enter the flow.
			for (Product product : order.getProducts()) {
				if (product.hasSelectedPrescription()) {
					products.add(product);
				}
			}
			
			LogUtils.logDebug(TAG, "Fetched Data. Count : " + data.getCount());
			
			int qty = 0;
			for (Product product : products) {
				qty += product.getSelectedQuantity();
			}
			
			totalQuantity = qty;
			
			showNextPrescriptionStep();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * productId is not used here; prescriptions are matched to products purely by the order of the
	 * steps.
	 */
	@Override
	public void onPrescriptionAdded(String productId, Prescription prescription) {
		prescriptions.add(prescription);
		showNextPrescriptionStep();
	}

	@Override
	public void onDontKnowPower() {
		openOrderComplete(false);
	}

}
