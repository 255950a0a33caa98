/*
 * Lens option parsed from API data, with a label, specifications and a price list whose positions,
 * not names, decide which entry is the market, second or final price.
 */
package com.zendeza.lite.model;

import java.util.List;

public class Lens {

    private String id;
    private String label;
    private String desc;

    private List<String> specifications;
    private List<Price> prices;

    public String getLabel() {
        return label;
    }

    public List<Price> getPrice() {
        return prices;
    }

    public String getId() {
        return id;
    }

    /**
     * @return 0th index represents market price.
     */
    public Price getMarketPrice() {
        // Index 0 counts as market price only when there are two or more prices; a single price is
        // treated as final only, so this gives null. Example: [999, 799] gives 999.
        return prices == null || prices.size() == 0 ? null : prices.size() > 1 ? prices.get(0) : null;
    }

    /**
     * @return final price is always there at last index.
     */
    public Price getFinalPrice() {
        return prices == null || prices.isEmpty() ? null : prices.get(prices.size() - 1);
    }

    public Price getLenskartPrice() {
        return prices == null || prices.isEmpty() ? null : prices.get(Math.min(prices.size() - 1, 1));
    }


    /**
     * Joins specifications with ", ": ["A", "B"] gives "A, B", while a null or empty list gives an
     * empty string.
     */
    public String getSpecificationsAsString() {
        final StringBuilder spec = new StringBuilder();

        if (specifications != null) {
            for (String s : specifications) {
                if (spec.length() != 0) {
                    spec.append(", ");
                }
                spec.append(s);
            }
        }

        return spec.toString();
    }
}
