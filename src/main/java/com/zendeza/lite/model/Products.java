package com.zendeza.lite.model;

import java.util.List;

/**
 * A list of products: the catalogue from sync/products, or one page of the product list.
 */
public class Products {

    private List<Product> product;

    public List<Product> getProduct() {
        return product;
    }

    public void setProduct(List<Product> product) {
        this.product = product;
    }
}
