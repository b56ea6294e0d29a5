package com.skplanet.dodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.skplanet.dodo.pdu.VerifyReceipt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.VerificationServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReceiptVerificationTest {

    private VerificationServerStandIn server;
    /**
     * Collects every callback in arrival order, as VerifyReceipt objects or Integer status codes,
     * so verify can tell a missing answer from a doubled one.
     */
    private final List<Object> outcomes = new ArrayList<>();
    private final ReceiptVerificationTask.AbsRequestCallback callback = new ReceiptVerificationTask.AbsRequestCallback() {
        @Override
        protected void onResponse(VerifyReceipt response) {
            outcomes.add(response);
        }

        @Override
        public void onError(int statusCode) {
            outcomes.add(statusCode);
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Waits up to 200 rounds of 50 ms, about 10 s, idling the main looper each time so callbacks
     * posted there can run. It then waits 100 ms more and idles once again, so a duplicate
     * callback would fail the size check.
     */
    private Object verify(String mode, String txId, String signData) throws Exception {
        outcomes.clear();
        IapPlugin.getPlugin(RuntimeEnvironment.getApplication(), mode).sendReceiptVerificationRequest("oa00700001", txId, signData, callback);
        for (int i = 0; i < 200 && outcomes.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, outcomes.size());
        return outcomes.get(0);
    }

    @Test
    public void receiptIsNotPaidUntilRecordedPaid() throws Exception {
        server = VerificationServerStandIn.start();
        VerifyReceipt receipt = (VerifyReceipt) verify("development", "TX0001", "sign");
        assertEquals(1, receipt.status);
        assertTrue(receipt.product.isEmpty());
        assertEquals("iap-dev.billing.example", server.lastHost);

        server.recordPaid("TX0001", "p1");
        receipt = (VerifyReceipt) verify("release", "TX0001", "sign");
        assertEquals(0, receipt.status);
        assertEquals("OA00700001", receipt.product.get(0).appid);
        assertEquals("p1", receipt.product.get(0).productId);
        assertEquals("iap.billing.example", server.lastHost);
    }

    @Test
    public void otherStatusesAndADownServerReachOnError() throws Exception {
        server = VerificationServerStandIn.start();
        assertEquals(400, verify("release", "TX0001", null));
        server.stop();
        // Nulled so tearDown skips it. With nothing listening, no HTTP status arrives, and onError
        // is expected to report 0.
        server = null;
        assertEquals(0, verify("release", "TX0001", "sign"));
    }
}
