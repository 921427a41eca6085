/*
 * Stand-in for the closed script engine (com.zenvania.core): the product id the in-app engine sends
 * to the verify host.
 */
package com.zenvania.core;

public class TEngineHostConfig {

    private static volatile int sProduct = 0;

    public static void setProduct(int product) {
        sProduct = product;
    }

    public static int getProduct() {
        return sProduct;
    }
}
