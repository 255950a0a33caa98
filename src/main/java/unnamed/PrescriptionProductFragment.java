/*
 * Collects one eye prescription for a single product unit and hands it to the host through
 * PrescriptionListener. Arguments carry the product as JSON, whether to show its details, and
 * whether this is the last unit, which switches the submit label to complete-order. Six spinners
 * give left and right spherical power, cylinder and axis. validateInput requires both spherical
 * values and, when the cylindrical checkbox is checked, both cylinder and both axis values. Only
 * then does buildPrescription read the selections into a Prescription and call
 * onPrescriptionAdded. The call-back button asks for confirmation before calling onDontKnowPower.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Prescription;
import com.zendeza.lite.model.Product;

import java.util.Arrays;

public class PrescriptionProductFragment extends BaseFragment {

	public static final String TAG = LogUtils.tagFor(PrescriptionProductFragment.class);

	/**
	 * Set by the host; when false the product image, brand, prices and lens rows stay hidden.
	 */
	private boolean showProductDetails;
	/**
	 * True for the host's final unit; chooses the complete-order label on the submit button.
	 */
	private boolean lastProduct;
	
	private Product product;
	/**
	 * Built fresh by buildPrescription on each valid submit, replacing any value read from
	 * arguments.
	 */
	private Prescription prescription;
	
	/**
	 * Obtained in onAttach and cleared in onDetach, so buildPrescription skips the callback after
	 * detach.
	 */
	private PrescriptionListener listener;

	// UI Components
	Spinner sphericalLeftSpinner;
	Spinner sphericalRightSpinner;
	Spinner cylinderLeftSpinner;
	Spinner cylinderRightSpinner;
	Spinner axisLeftSpinner;
	Spinner axisRightSpinner;
	
	SpinnerAdapter sphericalLeftAdapter;
	SpinnerAdapter sphericalRightAdapter;
	SpinnerAdapter cylinderLeftAdapter;
	SpinnerAdapter cylinderRightAdapter;
	SpinnerAdapter axisLeftAdapter;
	SpinnerAdapter axisRightAdapter;

	CheckBox addCylindricalCheckBox;

	public PrescriptionProductFragment() {
	}

	/**
	 * The product is stored as a JSON string so the fragment can be recreated from its Bundle;
	 * onCreate parses it back into a new Product instance.
	 */
	public static PrescriptionProductFragment newInstance(Product product, 
			boolean showProductDetails, boolean lastProduct) {
		PrescriptionProductFragment fragment = new PrescriptionProductFragment();

		Bundle b = new Bundle();
		b.putString("product", AppUtils.toJson(product));
		b.putBoolean("last_product", lastProduct);
		b.putBoolean("show_product_details", showProductDetails);
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();
		if (b != null) {
			// Each key is read only when present; the two booleans default to false without
			// arguments.
			if (b.containsKey("product")) {
				product = AppUtils.fromJson(b.getString("product"), Product.class);
			}
			if (b.containsKey("prescription")) {
				prescription = AppUtils.fromJson(b.getString("prescription"), Prescription.class);
			}
			showProductDetails = b.getBoolean("show_product_details");
			lastProduct = b.getBoolean("last_product");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_prescription_product,
				container, false);

		sphericalLeftSpinner = (Spinner) view.findViewById(R.id.spinner_spherical_power_left);
		sphericalRightSpinner = (Spinner) view.findViewById(R.id.spinner_spherical_power_right);
		cylinderLeftSpinner = (Spinner) view.findViewById(R.id.spinner_cylinder_left);
		cylinderRightSpinner = (Spinner) view.findViewById(R.id.spinner_cylinder_right);
		axisLeftSpinner = (Spinner) view.findViewById(R.id.spinner_axis_left);
		axisRightSpinner = (Spinner) view.findViewById(R.id.spinner_axis_right);
		
		// Each spinner gets its own adapter, even where two spinners share a value array. Position
		// 0 of every array counts as no selection in validateInput and buildPrescription.
		sphericalLeftAdapter = new StringSpinnerAdapter(getContext(), 
				Arrays.asList(getResources().getStringArray(R.array.prescription_values_spherical)));
		sphericalRightAdapter = new StringSpinnerAdapter(getContext(), 
				Arrays.asList(getResources().getStringArray(R.array.prescription_values_spherical)));
		cylinderLeftAdapter = new StringSpinnerAdapter(getContext(), 
				Arrays.asList(getResources().getStringArray(R.array.prescription_values_cylindrical)));
		cylinderRightAdapter = new StringSpinnerAdapter(getContext(), 
				Arrays.asList(getResources().getStringArray(R.array.prescription_values_cylindrical)));
		axisLeftAdapter = new StringSpinnerAdapter(getContext(), 
				Arrays.asList(getResources().getStringArray(R.array.prescription_values_axis)));
		axisRightAdapter = new StringSpinnerAdapter(getContext(), 
				Arrays.asList(getResources().getStringArray(R.array.prescription_values_axis)));
		
		sphericalLeftSpinner.setAdapter(sphericalLeftAdapter);
		sphericalRightSpinner.setAdapter(sphericalRightAdapter);
		cylinderLeftSpinner.setAdapter(cylinderLeftAdapter);
		cylinderRightSpinner.setAdapter(cylinderRightAdapter);
		axisLeftSpinner.setAdapter(axisLeftAdapter);
		axisRightSpinner.setAdapter(axisRightAdapter);

		Button submitButton = (Button) view.findViewById(R.id.button_submit);
		submitButton.setText(lastProduct ? R.string.label_button_complete_order
				: R.string.label_button_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateInput();
			}
		});

		View requestCallBackButton = view
				.findViewById(R.id.button_request_call_back);
		requestCallBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDontKnowPowerDialog();
			}
		});

		// The checkbox shows or hides the cylindrical section, and its checked state also decides
		// whether cylinder and axis are validated and recorded.
		final View cylindricalLayout = view.findViewById(R.id.layout_cylindrical_power);
		
		addCylindricalCheckBox = (CheckBox) view.findViewById(R.id.checkbox_add_cylindrical_power);
		addCylindricalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cylindricalLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		// Description of various numbers
		view.findViewById(R.id.text_spherical_power_label)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getContext(), 
								R.string.msg_power_followup_spherical_power_desc, 
								Toast.LENGTH_SHORT).show();
					}
				});
		
		view.findViewById(R.id.text_cylindrical_power_label)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getContext(), 
								R.string.msg_power_followup_cylindrical_power_desc, 
								Toast.LENGTH_SHORT).show();
					}
				});
		
		view.findViewById(R.id.text_axis_label)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getContext(), 
								R.string.msg_power_followup_axis_desc, 
								Toast.LENGTH_SHORT).show();
					}
				});

		if (showProductDetails) {
			View productDetailsLayout = view.findViewById(R.id.layout_product_details);
			productDetailsLayout.setVisibility(View.VISIBLE);
			
			ImageView productImageView = (ImageView) view.findViewById(R.id.image);
			TextView brandTitleTextView = (TextView) view.findViewById(R.id.text_title);
			TextView framePriceTextView = (TextView) view.findViewById(R.id.text_frame_price);
			TextView lensNameTextView = (TextView) view.findViewById(R.id.text_lens_name);
			TextView lensPriceTextView = (TextView) view.findViewById(R.id.text_lens_price);
			
			brandTitleTextView.setText(product.getBrandName());
			// The frame row gets both the market and the final price string, each with currency.
			DialogUtils.setPriceText(getContext(), framePriceTextView, 
					product.getMarketPrice().getPriceWithCurrency(), 
					product.getFinalPrice().getPriceWithCurrency(), false);
			
			// Only eyeglasses read the selected lens package. Other types hide the lens name and
			// lens price.
			if (product.getTypeCode() == Product.PRODUCT_TYPE_EYE_GLASS) {
				// Requires an eyeglass product to have a selected lens package with an active
				// lens; its label and its market and final prices fill the lens rows.
				lensNameTextView.setText(product.getSelectedLensPackage().getActiveLens().getLabel());
				DialogUtils.setPriceText(getContext(), lensPriceTextView, 
						product.getSelectedLensPackage().getActiveLens().getMarketPrice().getPriceWithCurrency(), 
						product.getSelectedLensPackage().getActiveLens().getFinalPrice().getPriceWithCurrency(), false);
				lensNameTextView.setVisibility(View.VISIBLE);
				lensPriceTextView.setVisibility(View.VISIBLE);
			} else {
				lensNameTextView.setVisibility(View.GONE);
				lensPriceTextView.setVisibility(View.GONE);
			}
			
			// A new ImageLoader on each view creation loads the product image URL into the image
			// view.
			ImageLoader loader = new ImageLoader(getContext());
			loader.load(new ImageLoader.ImageRequestBuilder()
					.withTarget(productImageView)
					.withUrl(product.getImageUrl())
					.build());
		} else {
			View productDetailsLayout = view.findViewById(R.id.layout_product_details);
			productDetailsLayout.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getHostListener() instanceof PrescriptionListener) {
			listener = (PrescriptionListener) getHostListener();
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement PrescriptionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	
	/**
	 * Stops at the first incomplete group with one shared toast, so the user fixes one group per
	 * submit: both spherical values first, then, when the checkbox is checked, both cylinder
	 * values and then both axis values.
	 */
	private void validateInput() {
		LogUtils.logDebug(TAG, "Validating Data");
		
		// Validate Spherical Numbers
		if (sphericalLeftSpinner.getSelectedItemPosition() == 0
				|| sphericalRightSpinner.getSelectedItemPosition() == 0) {
			Toast.makeText(getContext(), 
					R.string.msg_power_followup_complete_prescription_values, 
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Validate Cylindrical numbers and axis
		if (addCylindricalCheckBox.isChecked()) {
			if (cylinderLeftSpinner.getSelectedItemPosition() == 0
					|| cylinderRightSpinner.getSelectedItemPosition() == 0) {
				Toast.makeText(getContext(), 
						R.string.msg_power_followup_complete_prescription_values, 
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (axisLeftSpinner.getSelectedItemPosition() == 0 
					|| axisRightSpinner.getSelectedItemPosition() == 0) {
				Toast.makeText(getContext(), 
						R.string.msg_power_followup_complete_prescription_values, 
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		buildPrescription();
	}
	
	/**
	 * Each ValuePair keeps both the spinner position and the selected string for each eye, so a
	 * later reader can restore the spinner or use the text.
	 */
	private void buildPrescription() {
		prescription = new Prescription();
		prescription.setProduct(product);
		
		// Spherical Power
		Prescription.ValuePair sphericalPower = new Prescription.ValuePair();
		
		// The pos != 0 guards mirror validateInput, which already rejects position 0 in every
		// group it checks.
		int pos = sphericalLeftSpinner.getSelectedItemPosition();
		if (pos != 0) {
			sphericalPower.setLeftPosition(pos);
			sphericalPower.setLeftValue((String) sphericalLeftSpinner.getSelectedItem());
		}
		
		pos = sphericalRightSpinner.getSelectedItemPosition();
		if (pos != 0) {
			sphericalPower.setRightPosition(pos);
			sphericalPower.setRightValue((String) sphericalRightSpinner.getSelectedItem());
		}
		
		prescription.setSphericalPower(sphericalPower);
		
		// Cylindrical Power and Axis
		if (addCylindricalCheckBox.isChecked()) {
			Prescription.ValuePair cylindricalPower = new Prescription.ValuePair();
			
			pos = cylinderLeftSpinner.getSelectedItemPosition();
			if (pos != 0) {
				cylindricalPower.setLeftPosition(pos);
				cylindricalPower.setLeftValue((String) cylinderLeftSpinner.getSelectedItem());
			}
			
			pos = cylinderRightSpinner.getSelectedItemPosition();
			if (pos != 0) {
				cylindricalPower.setRightPosition(pos);
				cylindricalPower.setRightValue((String) cylinderRightSpinner.getSelectedItem());
			}
			
			prescription.setCylindricalPower(cylindricalPower);
			
			Prescription.ValuePair axis = new Prescription.ValuePair();
			
			pos = axisLeftSpinner.getSelectedItemPosition();
			if (pos != 0) {
				axis.setLeftPosition(pos);
				axis.setLeftValue((String) axisLeftSpinner.getSelectedItem());
			}
			
			pos = axisRightSpinner.getSelectedItemPosition();
			if (pos != 0) {
				axis.setRightPosition(pos);
				axis.setRightValue((String) axisRightSpinner.getSelectedItem());
			}
			
			prescription.setAxis(axis);
		}
		
		// The host reacts at once, either replacing this fragment with the next step or starting
		// the submit; the toast is shown afterwards from this fragment's context.
		if (listener != null) {
			listener.onPrescriptionAdded(product.getId(), prescription);
		}
		
		Toast.makeText(getContext(), "Prescription added for product", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Cancel only closes the dialog; OK hands control to the host, which PowerFollowupFragment
	 * answers by opening the order-complete screen without sending.
	 */
	private void showDontKnowPowerDialog() {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.msg_power_followup_dont_know_power_dialog_title)
				.setMessage(R.string.msg_power_followup_dont_know_power_dialog_desc)
				.setPositiveButton(R.string.label_button_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onDontKnowPower();
					}
				})
				.setNegativeButton(R.string.label_button_cancel, null)
				.show();
	}
	
	/**
	 * Implemented by the host: onPrescriptionAdded gets the product id and the built prescription
	 * for one unit, and onDontKnowPower is called after the user confirms the dialog.
	 */
	public interface PrescriptionListener {
		public void onPrescriptionAdded(String productId, Prescription prescription);
		public void onDontKnowPower();
	}
	
}
