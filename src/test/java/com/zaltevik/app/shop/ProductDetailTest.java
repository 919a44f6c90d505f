package com.zaltevik.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltevik.app.shop.UI.HomeActivity;
import com.zaltevik.app.shop.UI.ProductDetailActivity;
import com.zaltevik.app.shop.misc.ServerCenter;

import org.junit.Test;

public class ProductDetailTest extends ShopTestCase {

    @Test
    public void addsTheChosenTypeToTheCart() {
        HomeActivity home = launch();
        addToCart(home, "Classic Heritage", "Color", "Black", "Strap", "Steel");
        assertEquals("1014", ServerCenter.getInstance(null).getOrderCart().getProducts().get(0).physicalProductID);
    }
}
