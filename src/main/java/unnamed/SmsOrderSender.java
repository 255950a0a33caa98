/*
 * Sends order, cart and prescription details as one compact, delimited text, either as an SMS
 * through SmsSender or posted to the server through ApiRequests.processSmsRequest. Each public
 * send method first stores the reference ID on the shared SmsMessageBuilder, then builds the
 * message and passes it to sendSmsOrRequest. sendSmsOrRequest picks the channel from sendMethod.
 * The caller's SmsOrderCallback is told which channel carried the message: 1 for SMS and 2 for the
 * API. The hosting activity must forward onStart and onStop so the SMS result receiver follows its
 * lifecycle.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Cart;
import com.zendeza.lite.model.Prescription;
import com.zendeza.lite.model.Product;

import java.util.Collection;

public class SmsOrderSender {

    public static final String TAG = LogUtils.tagFor(SmsOrderSender.class);

    /**
     * Holds the activity passed to the constructor. The API callbacks cast it back to Activity so
     * they can check isDestroyed.
     */
    private Context mContext;
    private SmsSender smsSender;
    private SmsMessageBuilder messageBuilder;

    /**
     * The most recent API request started here; each API send replaces it.
     */
    private ApiRequest<?> currentRequest;

    public SmsOrderSender(Activity activity) {
        mContext = activity;
        smsSender = new SmsSender(activity);
        messageBuilder = new SmsMessageBuilder();
    }

    public void onStart() {
        smsSender.onStart();
    }

    public void onStop() {
        smsSender.onStop();
    }

    public void sendCartSms(int sendMethod, Cart cart, String destPhoneNumber, String referenceId,
                            String paymentMode, SmsOrderCallback callback) {
        // The reference ID must be set before building, because every header carries it and
        // buildCartMessage returns null when it is empty.
        messageBuilder.setReferenceId(referenceId);
        sendSmsOrRequest(sendMethod, messageBuilder.buildCartMessage(cart, paymentMode), destPhoneNumber, callback);
    }

    public void sendOrderSms(int sendMethod, String name, String mobile,
                             String pincode, String address, String referenceId, SmsOrderCallback callback) {
        messageBuilder.setReferenceId(referenceId);
        // The mobile number is used twice: inside the message body and as the destination
        // argument.
        sendSmsOrRequest(sendMethod, messageBuilder.buildOrderMessage(
                name, mobile, pincode, address), mobile, callback);
    }

    public void sendPrescriptionSms(int sendMethod, Collection<Prescription> prescriptions,
                                    String prescriptionNumber, String referenceId, SmsOrderCallback callback) {
        messageBuilder.setReferenceId(referenceId);
        sendSmsOrRequest(sendMethod, messageBuilder.buildPrescriptionMessage(prescriptions),
                prescriptionNumber, callback);
    }

    // send method 2 goes through the API; any other method sends an SMS
    private void sendSmsOrRequest(int sendMethod, final String message, final String destPhoneNumber,
                                  final SmsOrderCallback callback) {
        if (sendMethod != 2) {
            sendViaSms(message, callback);
        } else {
            currentRequest = ApiRequests.processSmsRequest(mContext, message);
            currentRequest.setListener(new RequestCallback() {
                @Override
                public void onSuccess(ApiRequest request, int responseCode, Object responseObject) {
                    // A screen that is gone gets no callback; it would have no context left.
                    if (callback != null && mContext != null && !((Activity) mContext).isDestroyed()) {
                        // Reports 2 so the caller knows the order went through the API. The
                        // response object itself is ignored.
                        callback.onSuccess(2);
                    }
                }

                @Override
                public void onFailure(ApiRequest request, int errorCode, Object errorMessage) {
                    if (callback != null && mContext != null && !((Activity) mContext).isDestroyed()) {
                        // The callback always gets the generic internet-failure string; the
                        // server's error code and message are not passed on.
                        callback.onFailure(mContext.getString(R.string.msg_generic_internet_failure));
                    }
                }
            });
            currentRequest.execute();
        }
    }

    private void sendViaSms(String message, SmsOrderCallback callback) {
        // Any error text from SmsSender, such as "Radio off" or its timeout message, reaches the
        // callback unchanged.
        smsSender.sendSms(message, new SmsSender.SmsResultListener() {
            @Override
            public void onError(String errorMsg) {
                if (callback != null) {
                    callback.onFailure(errorMsg);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    // 1 marks the SMS channel, matching the 2 used on the API path.
                    callback.onSuccess(1);
                }
            }
        });
    }

    /**
     * onSuccess receives the channel that was used: 1 for SMS, 2 for API.
     */
    public interface SmsOrderCallback {
        void onSuccess(int sendMethod);

        void onFailure(String errorMsg);
    }

    public interface SmsSendListener {
    }

    /**
     * There is one builder per sender, and referenceId stays set between builds, so each send
     * method sets it again before building.
     */
    class SmsMessageBuilder {

        private String referenceId;

        void setReferenceId(String referenceId) {
            this.referenceId = referenceId;
        }

        // header|<product id>:<price>:<quantity>:<power type>:<lens id>;...
        String buildCartMessage(Cart cart, String paymentMode) {
            // Returns null instead of a message without a reference when the reference ID is empty
            // or the cart has no products.
            if (TextUtils.isEmpty(referenceId)) {
                return null;
            }

            if (cart == null || cart.getProducts() == null || cart.getProducts().size() == 0) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (Product p : cart.getProducts()) {
                // The separator goes before every product except the first, so the list has no
                // trailing ";".
                if (sb.length() > 0) {
                    sb.append(";");
                }
                // Each product becomes five colon-separated fields. For example, product 12 at
                // price 1500, quantity 2 and no lens package gives "12:1500:2::". Two such
                // products are joined as "12:1500:2::;13:900:1::".
                sb.append(p.getId())
                        .append(":")
                        .append(p.getLenskartPrice().getPriceInt())
                        .append(":")
                        .append(p.getSelectedQuantity())
                        .append(":")
                        .append(p.hasSelectedLensPackage() ? p.getSelectedLensPackage().getPowerType() : "")
                        .append(":")
                        .append(p.hasSelectedLensPackage() ? p.getSelectedLensPackage().getActiveLens().getId() : "")
                ;
            }

            // The header is inserted only after the loop, so the loop's length check counts
            // products alone.
            sb.insert(0, buildHeader("PO"));

            return sb.toString();
        }

        // header|<name>;<pincode>;<address>[;<mobile>]
        String buildOrderMessage(String name, String mobile, String pincode, String address) {
            // mobile is optional. For example, ("Asha", null, "400001", "12 Hill Road") gives the
            // header plus "Asha;400001;12 Hill Road".
            StringBuilder sb = new StringBuilder();
            sb.append(name)
                    .append(";")
                    .append(pincode)
                    .append(";")
                    .append(address);

            if (!TextUtils.isEmpty(mobile)) {
                sb.append(";").append(mobile);
            }

            sb.insert(0, buildHeader("SA"));
            return sb.toString();

        }

        // header|<product id>:<power type>:<sph left>:<sph right>:<cyl left>:<cyl right>:<axis left>:<axis right>;...
        String buildPrescriptionMessage(Collection<Prescription> prescriptions) {
            // Unlike the cart message, every entry here ends with ";", including the last. An
            // empty collection yields the header alone.
            StringBuilder sb = new StringBuilder();
            for (Prescription pres : prescriptions) {
                sb.append(pres.getProduct().getId())
                        .append(":");

                sb.append(pres.getProduct().getSelectedLensPackage().getPowerType())
                        .append(":");
                // Each entry always has eight fields. For example, sph ("-1.00","-1.25") with no
                // cyl and no axis gives "id:type:-1.00:-1.25::::;".
                Prescription.ValuePair sph = pres.getSphericalPower();
                if (sph != null) {
                    sb.append(TextUtils.isEmpty(sph.getLeftValue()) ? "" : sph.getLeftValue())
                            .append(":");
                    sb.append(TextUtils.isEmpty(sph.getRightValue()) ? "" : sph.getRightValue());
                } else {
                    sb.append(":");
                }
                // This branch writes colons on both sides of its two values, so its null branch
                // writes three colons to keep the field count the same.
                Prescription.ValuePair cyl = pres.getCylindricalPower();
                if (cyl != null) {
                    sb.append(":");
                    sb.append(TextUtils.isEmpty(cyl.getLeftValue()) ? "" : cyl.getLeftValue())
                            .append(":");
                    sb.append(TextUtils.isEmpty(cyl.getRightValue()) ? "" : cyl.getRightValue())
                            .append(":");
                } else {
                    sb.append(":");
                    sb.append(":");
                    sb.append(":");
                }
                Prescription.ValuePair axis = pres.getAxis();
                // A present axis pair adds exactly one colon, and the null branch matches that
                // with a single ":".
                if (axis != null) {
                    sb.append(TextUtils.isEmpty(axis.getLeftValue()) ? "" : axis.getLeftValue())
                            .append(":");
                    sb.append(TextUtils.isEmpty(axis.getRightValue()) ? "" : axis.getRightValue());
                } else {
                    sb.append(":");
                }
                sb.append(";");
            }
            sb.insert(0, buildHeader("PF"));
            return sb.toString();
        }

        // LK <number>:<type code>:<reference id>|
        private String buildHeader(String typeCode) {
            // For example, reference "R7" and type code "PO" produce "LK 1704032:PO:R7|", which is
            // then put in front of the body.
            StringBuilder sb = new StringBuilder();
            sb.append("LK ");
            sb.append(1704032)
                    .append(":").append(typeCode)
                    .append(":").append(referenceId).append("|");
            return sb.toString();
        }
    }
}
