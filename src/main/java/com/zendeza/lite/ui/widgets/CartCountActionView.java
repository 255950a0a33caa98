package com.zendeza.lite.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.zendeza.lite.R;

/**
 * The cart menu item's action view: the word Cart with the number of items in the cart.
 */
public class CartCountActionView extends TextView {

    public CartCountActionView(Context context) {
        super(context);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setCartItemCount(0);
    }

    public void setCartItemCount(int count) {
        setText(getResources().getString(R.string.label_cart_count, count));
    }
}
