package com.valralio.iap_plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.ReceiptVerificationTask;
import com.skplanet.dodo.helper.PaymentParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StoreServiceStandIn;
import standin.VerificationServerStandIn;

/**
 * The example app: its manifest (src/test/AndroidManifest.xml) declares iap:api_version 4. It sends each request
 * and prints what comes back. The store app here is the stand-in, which the service check refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class IapExample {

    /**
     * Builds a callback that labels each printed line with the request's name, so interleaved
     * answers can be told apart.
     */
    private static IapPlugin.RequestCallback print(final String name) {
        return new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse response) {
                System.out.println(name + " -> response " + response.getContentToString());
            }

            @Override
            public void onError(String errorCode, String errorString, String extData) {
                System.out.println(name + " -> error " + errorCode + ": " + errorString);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two products under one appid: p1, non-consumable at 1000, and p2, consumable at 100.
        // Product info lists both, and the later commands and the payment refer to them by id.
        StoreServiceStandIn.install(app).addProduct("OA00700001", "p1", "Sword", "non-consumable", 1000)
                .addProduct("OA00700001", "p2", "Potion", "consumable", 100);
        VerificationServerStandIn server = VerificationServerStandIn.start();

        IapPlugin plugin = IapPlugin.getPlugin(app, IapPlugin.DEVELOPMENT_MODE);
        // Each call's return value is printed right away as its id, while the answer arrives later
        // through the callback that print built.
        System.out.println("product info id " + plugin.sendCommandProductInfo(print("product info"), ProcessType.BACKGROUND_ONLY, "OA00700001"));
        System.out.println("purchase history id " + plugin.sendCommandPurchaseHistory(print("purchase history"), ProcessType.BACKGROUND_ONLY, "OA00700001", "p1", "p2"));
        System.out.println("check purchasability id " + plugin.sendCommandCheckPurchasability(print("check purchasability"), ProcessType.FOREGROUND_IF_NEEDED, "OA00700001", "p1"));
        System.out.println("change properties id " + plugin.sendCommandChangeProductProperties(print("change properties"), ProcessType.BACKGROUND_ONLY, "OA00700001", "cancel", "p1"));
        // Takes the raw JSON command and returns an object from which the request id is read under
        // EXTRA_REQUEST_ID.
        System.out.println("raw command id " + plugin.sendCommandRequest("{\"method\":\"request_product_info\",\"param\":{\"appid\":\"OA00700001\"}}", print("raw command"))
                .getString(IapPlugin.EXTRA_REQUEST_ID));
        System.out.println("payment id " + plugin.sendPaymentRequest(print("payment"), new PaymentParams.Builder("OA00700001", "p2").addProductName("Potion").build()));
        plugin.sendReceiptVerificationRequest("OA00700001", "TX0001", "receipt", new ReceiptVerificationTask.RequestCallback() {
            @Override
            public void onResponse(String result) {
                System.out.println("receipt verification -> " + result);
            }

            @Override
            public void onError(int statusCode) {
                System.out.println("receipt verification -> error " + statusCode);
            }
        });
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        plugin.exit();
        server.stop();
    }
}
