/*
 * Price entry parsed by Gson, with a name, an amount and an optional currency code; a missing code
 * falls back to INR wherever it is read.
 */
package com.zendeza.lite.model;

import unnamed.DialogUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Price {

    public static final String DEFAULT_CURRENCY_CODE = "INR";

    @Expose
    private String name;
    @Expose
    private float price;
    @Expose
    @SerializedName("currencyCode")
    private String currencyCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Truncates toward zero rather than rounding: 499.99 gives "499".
     */
    public String getPrice() {
        return String.valueOf((int) price);
    }

    public int getPriceInt() {
        return (int) price;
    }

    public float getPriceFloat() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode == null ? DEFAULT_CURRENCY_CODE : currencyCode;
    }

    public static String formatWithCurrency(final String currencyCode, final float price) {
        final String currency_code = currencyCode == null ? DEFAULT_CURRENCY_CODE : currencyCode;

        // price % 1 is 0 only for whole floats, so 250.0 prints as "250" and 250.5 as "250.50",
        // after the currency symbol.
        @SuppressWarnings("NumericOverflow") final boolean isPriceAnInteger = price % 1 == 0;

        String formattedPrice = isPriceAnInteger ? String.format("%d", (int) price) : String.format("%.2f", price);

        return DialogUtils.getCurrencySymbol(currency_code) + formattedPrice;
    }

    public String getPriceWithCurrency() {
        return formatWithCurrency(getCurrencyCode(), getPriceFloat());
    }

    /**
     * Compares truncated whole amounts and currency codes, so 199.2 INR and 199.9 INR are equal,
     * and a null code matches INR.
     */
    @Override
    public boolean equals(Object o) {
        boolean isValid = false;

        if (o instanceof Price) {
            final Price p = (Price) o;
            if (Integer.parseInt(p.getPrice()) == this.getPriceInt() && p.getCurrencyCode().equals(this.getCurrencyCode()))
                isValid = true;
        }

        return isValid;
    }
}
