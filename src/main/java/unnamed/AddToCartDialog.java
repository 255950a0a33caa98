/*
 * The product goes into the dialog as JSON in its arguments and is rebuilt in onCreateDialog, so
 * the dialog works on its own copy. The positive button sets the lens package and the quantity on
 * that copy, appends it to the cart read from preferences and saves the cart. The badge is
 * refreshed only when the host is ProductListActivity.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Cart;
import com.zendeza.lite.model.PowerPackage;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.ui.ProductListActivity;

/**
 * Adds one product to the cart: eyeglasses with the chosen lens package (single vision or zero
 * power), every product with the chosen quantity. The cart is saved and the cart badge updated.
 */
public class AddToCartDialog extends DialogFragment {

    /**
     * Spinner choices; the spinner starts on the first one, 1, so a quantity is selected even if
     * the user never touches it.
     */
    private static final Integer[] QUANTITIES = {1, 2, 3, 4, 5};

    public static AddToCartDialog newInstance(Product product) {
        AddToCartDialog dialog = new AddToCartDialog();

        Bundle args = new Bundle();
        // Kept as JSON in the arguments because arguments survive recreation of the dialog, when
        // newInstance is not called again.
        args.putString("product", AppUtils.toJson(product));
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Product product = AppUtils.fromJson(getArguments().getString("product"), Product.class);
        // Decides both whether the package radio group is shown and whether a lens package is set
        // on confirm.
        final boolean isEyeGlass = product.getTypeCode() == Product.PRODUCT_TYPE_EYE_GLASS;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_to_cart, null);
        ((TextView) view.findViewById(R.id.text_title)).setText(product.getBrandName());

        final RadioGroup packageGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        if (isEyeGlass) {
            showPackage((RadioButton) view.findViewById(R.id.radio_single_vision), product.getSingleVisionPackage());
            showPackage((RadioButton) view.findViewById(R.id.radio_zero_power), product.getZeroPowerPackage());
        } else {
            packageGroup.setVisibility(View.GONE);
        }

        final Spinner quantitySpinner = (Spinner) view.findViewById(R.id.spinner_quantity);
        quantitySpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, QUANTITIES));

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.label_button_add_to_cart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isEyeGlass) {
                            // Any checked id other than zero power picks single vision, including
                            // none checked (-1).
                            product.setLensPackage(packageGroup.getCheckedRadioButtonId() == R.id.radio_zero_power
                                    ? product.getZeroPowerPackage() : product.getSingleVisionPackage());
                        }
                        // The spinner's adapter holds Integers, so the selected item casts
                        // straight to the quantity.
                        product.setSelectedQuantity((Integer) quantitySpinner.getSelectedItem());
                        addToCart(product);
                    }
                })
                .setNegativeButton(R.string.label_button_cancel, null)
                .create();
    }

    /**
     * Example label: the package label, two spaces, then the active lens's final price with its
     * currency.
     */
    private void showPackage(RadioButton button, PowerPackage powerPackage) {
        button.setText(powerPackage.getLabel() + "  "
                + powerPackage.getActiveLens().getFinalPrice().getPriceWithCurrency());
    }

    private void addToCart(Product product) {
        // A null cart from preferences starts a new empty one, so the first product can be added.
        Cart cart = AppPreferences.getCart(getContext());
        if (cart == null) {
            cart = new Cart();
        }
        // Adding the same product again appends a second entry rather than raising a quantity, so
        // the cart shows two rows.
        cart.getProducts().add(product);
        AppPreferences.saveCart(getContext(), cart);

        // Hosts other than ProductListActivity get no badge update from here.
        if (getActivity() instanceof ProductListActivity) {
            ((ProductListActivity) getActivity()).updateCartBadge();
        }
    }
}
