package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Price;

import java.util.Currency;
import java.util.Locale;

/**
 * Currency symbols, price texts and the progress dialog shared by the screens.
 */
public class DialogUtils {

    public static String getCurrencySymbol() {
        return getCurrencySymbol(Price.DEFAULT_CURRENCY_CODE);
    }

    /**
     * The symbol as shown in India, so "INR" gives the rupee sign.
     */
    public static String getCurrencySymbol(String currencyCode) {
        return Currency.getInstance(currencyCode).getSymbol(new Locale("en", "IN"));
    }

    public static void setPriceText(Context context, TextView textView, String marketPrice, String finalPrice,
                                    boolean onTwoLines) {
        setPriceTextWithOptions(context, textView, marketPrice, finalPrice, onTwoLines, true);
    }

    /**
     * Shows the market price struck through in the hint colour, then the final price, on one line
     * or two. Without showMarketPrice only the final price is shown.
     */
    public static void setPriceTextWithOptions(Context context, TextView textView, String marketPrice,
                                               String finalPrice, boolean onTwoLines, boolean showMarketPrice) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (showMarketPrice) {
            text.append(marketPrice);
            text.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.body_text_hint)), 0,
                    text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(onTwoLines ? "\n" : "  ");
        }
        text.append(finalPrice);
        textView.setText(text);
    }

    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
