package com.zaltevik.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaltevik.app.shop.UI.HomeActivity;
import com.zaltevik.app.shop.misc.ServerCenter;

import org.junit.Test;

public class JobsTest extends ShopTestCase {

    @Test
    public void startOpensTheSampleStore() {
        HomeActivity home = launch();
        assertEquals("FM Watch Shop", ServerCenter.getInstance(null).getStoreInfo().name);
    }
}
