package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zendeza.lite.R;

/**
 * Asks for the user's mobile number, prefilled with the saved one. A valid number is saved, the
 * host is told it can go on (it asks for RECEIVE_SMS), and the product list opens.
 */
public class CapturePhoneFragment extends BaseFragment {

    private EditText mobileEdit;

    public static CapturePhoneFragment newInstance() {
        return new CapturePhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_capture_phone, container, false);

        mobileEdit = (EditText) view.findViewById(R.id.edit_mobile);
        mobileEdit.setText(AppPreferences.getPhoneNumber(getContext()));

        view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoneNumber();
            }
        });
        return view;
    }

    /**
     * The same rules and messages as the mobile number on the shipping address screen.
     */
    private void savePhoneNumber() {
        String mobile = mobileEdit.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(getContext(), R.string.msg_shipping_address_enter_mobile, Toast.LENGTH_SHORT).show();
            return;
        } else if (mobile.length() < 10) {
            Toast.makeText(getContext(), R.string.msg_shipping_address_invalid_mobile, Toast.LENGTH_SHORT).show();
            return;
        }

        AppPreferences.savePhoneNumber(getContext(), mobile);
        ((SmsStatusMonitor.ConnectionListener) getActivity()).onReady();
        AppUtils.startHomeActivity(getContext());
    }
}
