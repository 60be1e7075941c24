/*
 * Checks the purchase bridge end to end against StoreBilling, which answers unpaid until markPaid
 * is called for the sandbox env that MainActivity evidently passes to init.
 */
package top.zenvelor.kanyu;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.billing.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @Test public void purchaseTellsThePageWhatTheStoreAnswers() throws Exception {
        MainActivity a=Page.launch().get();
        Page.call(a,"KanyuIap","purchase","vip");
        // The JSON is sent as a quoted string, so every inner quote shows up escaped in the
        // evaluated script.
        assertEquals("window.__kanyuIapCb && window.__kanyuIapCb(\"{\\\"ok\\\":false,\\\"productId\\\":\\\"vip\\\",\\\"reason\\\":\\\"未支付\\\"}\");",Page.lastJs(a));

        StoreBilling.markPaid("sandbox","vip");
        Page.call(a,"KanyuIap","purchase","vip");
        assertTrue(Page.lastJs(a),Page.lastJs(a).contains("{\\\"ok\\\":true,\\\"productId\\\":\\\"vip\\\"}"));
    }

    @Test public void emptyProductIdIsRefused() throws Exception {
        MainActivity a=Page.launch().get();
        // Even with the empty id marked paid, the bridge refuses it before it ever asks the store.
        StoreBilling.markPaid("sandbox","");
        Page.call(a,"KanyuIap","purchase","");
        assertTrue(Page.lastJs(a),Page.lastJs(a).contains("\\\"ok\\\":false,\\\"productId\\\":\\\"\\\",\\\"reason\\\":\\\"商品ID为空\\\""));
    }
}
