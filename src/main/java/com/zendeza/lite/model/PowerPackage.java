/*
 * Lens package offered for a product, with a label, a power type string, a prescription flag and a
 * list of lenses.
 */
package com.zendeza.lite.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerPackage {

    /**
     * Known powerType values; getPowerType returns the raw string, so compare with equals.
     */
    public static final String POWER_TYPE_SINGLE_VISION = "SINGLE_VISION";
    public static final String POWER_TYPE_ZERO_POWER = "ZERO_POWER";

    private String label;
    @SerializedName("powerType")
    private String powerType;
    @Expose
    @SerializedName("hasPrescription")
    private boolean hasPrescription;
    private List<Lens> lenses;

    public String getLabel() {
        return label;
    }

    public List<Lens> getLenses() {
        return lenses;
    }

    public String getPowerType() {
        return powerType;
    }

    /**
     * Treats the first lens as the active one, so the lens list must be non-null and non-empty.
     */
    public Lens getActiveLens() {
        return lenses.get(0);
    }

    public boolean hasPrescription() {
        return hasPrescription;
    }
}
