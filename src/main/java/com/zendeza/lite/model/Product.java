/*
 * Catalog product parsed from JSON by Gson and cached in a local table. getAsContentValues writes
 * the whole object as JSON into the data column plus a few extra columns, and fromCursor rebuilds
 * it from the data column alone. Price and power package lookups go by list position, not by name.
 * Selection state (quantity and chosen lens package) changes only through setters.
 */
package com.zendeza.lite.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Product {

    /**
     * Codes written to the type column; getTypeCode maps the type string onto them.
     */
    public static final int PRODUCT_TYPE_SUN_GLASS = 2;
    public static final int PRODUCT_TYPE_EYE_GLASS = 1;

    private static final String PRODUCT_TYPE_SUN_GLASS_STRING = "Sunglasses";
    private static final String PRODUCT_TYPE_EYE_GLASS_STRING = "Eyeglasses";

    @Expose
    @SerializedName("frameColor")
    private String frameColor;

    @Expose
    private String id;
    @Expose
    private String type;
    @Expose
    @SerializedName("fullName")
    private String fullName;
    @Expose
    @SerializedName("brandName")
    private String brandName;
    @Expose
    @SerializedName("modelName")
    private String modelName;
    @Expose
    @SerializedName("offerText")
    private String offerText;
    @Expose
    @SerializedName("imageUrls")
    private List<String> imageUrls;
    @Expose
    @SerializedName("isDefaultProduct")
    private boolean isDefaultProduct;

    @Expose
    @SerializedName("measurement")
    private String measurement;
    @Expose
    @SerializedName("frameSize")
    private String frameSize;

    @Expose
    private ArrayList<Price> prices;
    @Expose
    @SerializedName("powerPackages")
    private List<PowerPackage> powerPackages;

    /**
     * Defaults to 1 for a newly constructed Product.
     */
    private int selectedQuantity = 1;
    private String frameType;
    private String frameShape;
    private String glassColor;
    private PowerPackage selectedPackage;

    public String getFrameShape() {
        return frameShape;
    }

    public String getFrameColor() {
        return frameColor;
    }

    public String getId() {
        return id;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    /**
     * Returns the first image url, or null when there is none; names without http are resolved
     * against the images folder in assets.
     */
    public String getImageUrl() {
        String url = imageUrls == null || imageUrls.isEmpty() ? null : imageUrls.get(0);
        if (url == null) {
            return null;
        }
        else if (!url.startsWith("http")) { // if image doesn't start with http protocol, then fetch it from assets.
            url = Uri.parse("file:///android_asset/images/" + url).toString();
        }
        return url;
    }

    public String getType() {
        return type;
    }

    public String getFullName() {
        return fullName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getOfferText() {
        return offerText;
    }

    public ArrayList<Price> getPrices() {
        return prices;
    }

    public List<PowerPackage> getPowerPackages() {
        return powerPackages;
    }

    public String getMeasurement() {
        return measurement;
    }

    public String getFrameSize() {
        return frameSize;
    }

    public String getGlassColor() {
        return glassColor;
    }

    /**
     * @return the second to last price, if there are at least two prices.
     */
    public Price getMarketPrice() {
        // With prices [1299, 999, 799] this gives 999; with [999, 799] it gives 999 at index 0; a
        // single price gives null.
        return prices == null || prices.size() == 0 ? null : prices.size() > 1
                ? prices.get(Math.max(0, prices.size() - 2)) : null;
    }

    /**
     * @return final price is always there at last index.
     */
    public Price getFinalPrice() {
        return prices == null || prices.isEmpty() ? null : prices.get(prices.size() - 1);
    }

    /**
     * Uses index 1 when there are two or more prices, else index 0: [1299, 999, 799] gives 999,
     * and a single price gives that price.
     */
    public Price getLenskartPrice() {
        return prices == null || prices.isEmpty() ? null : prices.get(Math.min(prices.size() - 1, 1));
    }


    /**
     * Only an exact "Sunglasses" match gives 2; any other value, including null, gives the
     * eyeglass code 1.
     */
    public int getTypeCode() {
        return TextUtils.equals(type, PRODUCT_TYPE_SUN_GLASS_STRING) ? PRODUCT_TYPE_SUN_GLASS : PRODUCT_TYPE_EYE_GLASS;
    }

    /**
     * Positional: index 0 is taken as single vision and index 1 as zero power, so powerPackages
     * must be non-null and hold enough entries for the index read.
     */
    public PowerPackage getSingleVisionPackage() {
        return powerPackages.get(0);
    }

    public PowerPackage getZeroPowerPackage() {
        return powerPackages.get(1);
    }

    public ContentValues getAsContentValues() {
        final ContentValues values = new ContentValues();

        // The full object is stored as JSON so fromCursor can rebuild it from this column alone;
        // the other columns copy selected fields outside the JSON.
        values.put("data", AppUtils.toJson(this));
        values.put("product_id", id);
        values.put("type", getTypeCode());
        values.put("is_default", isDefault() ? 1 : 0);

        // Requires at least one price, since getFinalPrice returns null for a null or empty list.
        values.put("final_price", getFinalPrice().getPriceFloat());
        values.put("frame_size", frameSize);
        // Eyeglasses store frameType in frame_type; every other type stores frameShape in that
        // column.
        if (this.getTypeCode() == PRODUCT_TYPE_EYE_GLASS) {
            values.put("frame_type", frameType);
        } else {
            values.put("frame_type", frameShape);
        }

        return values;
    }

    public int getSelectedQuantity() {
        return selectedQuantity;
    }

    public void setSelectedQuantity(int selectedQuantity) {
        this.selectedQuantity = selectedQuantity;
    }

    /**
     * A package counts as selected once setLensPackage gets a non-null value; passing null clears
     * it.
     */
    public boolean hasSelectedLensPackage() {
        return selectedPackage != null;
    }

    /**
     * False when no package is selected, otherwise the selected package's own hasPrescription
     * flag.
     */
    public boolean hasSelectedPrescription() {
        return selectedPackage == null ? false : selectedPackage.hasPrescription();
    }

    public void setLensPackage(PowerPackage powerPackage) {
        selectedPackage = powerPackage;
    }

    public PowerPackage getSelectedLensPackage() {
        return selectedPackage;
    }

    /**
     * Reads the current row without moving the cursor, and a null cursor or one past the last row
     * gives null; the cursor must already sit on a row, for example after moveToFirst, since only
     * isAfterLast is checked.
     */
    public static Product fromCursor(final Cursor cursor) {
        Product product = null;
        if (cursor != null && !cursor.isAfterLast()) {
            product = AppUtils.fromJson(cursor.getString(cursor.getColumnIndex("data")), Product.class);
        }
        return product;
    }

    public boolean isDefault() {
        return isDefaultProduct;
    }
}
