package com.zendeza.lite.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The products the user has added, each with its selected lens package and quantity.
 */
public class Cart {

    private List<Product> products = new ArrayList<>();

    public List<Product> getProducts() {
        return products;
    }

    /**
     * The number of products in the cart, one per row on the cart screen.
     */
    public int getCartItemsCount() {
        return products.size();
    }
}
