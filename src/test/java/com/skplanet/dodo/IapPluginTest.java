/*
 * Robolectric tests that drive IapPlugin against StoreServiceStandIn, installed fresh in setUp
 * with three products. Most tests block the real bind with holdBackRealBind. behindCheck then
 * completes an RSA handshake with the store and calls onConnected on the Request stored under the
 * returned id, so the task runs and its outcome is posted. idle flushes the main looper so the
 * Outcomes recorder sees it. The remaining tests let the real bind run, to check its error paths:
 * refusal by the service check, a missing store, handshake timeout, permission handling and exit.
 */
package com.skplanet.dodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;
import com.valralio.client.exception.InvalidMetadataException;
import com.valralio.crypto.AsymmetryCryptoInterface;
import com.valralio.crypto.AsymmetryCryptoKey;
import com.valralio.crypto.AsymmetryCryptoTool;
import com.valralio.crypto.RSACrypto;
import com.valralio.ipc.common.ResultHandShake;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StoreServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {

    /**
     * App id that owns p1 and p2; p9 belongs to OTHER.
     */
    private static final String APP = "OA00700001";
    /**
     * The store's IapService component. Making it unbindable, or binding it to a bare Binder,
     * steers the real bind.
     */
    private static final ComponentName IAP_SERVICE = new ComponentName(StoreServiceStandIn.PACKAGE, "com.valralio.ipc.iap.IapService");

    private Application app;
    private StoreServiceStandIn store;
    private IapPlugin plugin;
    /**
     * One recorder per test, shared by every request in it, so list indexes count outcomes across
     * all of the test's requests.
     */
    private final Outcomes outcomes = new Outcomes();

    /** Records what reaches the callback, as an app would. */
    static class Outcomes extends IapPlugin.AbsRequestCallback {
        final List<Response> responses = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        protected void onResponse(Response response) {
            responses.add(response);
        }

        @Override
        public void onError(String errorCode, String errorString, String extData) {
            // Only the code is kept, since tests compare lists of codes.
            errors.add(errorCode);
        }

        /**
         * Total of delivered outcomes, used to prove a request delivered exactly once or not at
         * all.
         */
        int count() {
            return responses.size() + errors.size();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = StoreServiceStandIn.install(app).addProduct(APP, "p1", "Sword", "non-consumable", 1000)
                .addProduct(APP, "p2", "Potion", "consumable", 100).addProduct("OTHER", "p9", "Else", "consumable", 5);
        // The plugin is made in development mode, which the toast checked in the first test
        // reflects.
        plugin = IapPlugin.getPlugin(app, "DEVELOPMENT");
    }

    /**
     * Runs everything posted to the main looper, including deliveries from finish. Before this, no
     * callback has run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Begins behind the service check (shared/JOBS.md): the real bind is held back, a real handshake is made with
     * the stand-in, and its binder and crypto tool go to the BindResult that the library made for the request.
     */
    private void behindCheck(String id) throws Exception {
        final AsymmetryCryptoInterface rsa = RSACrypto.make();
        KeyPair keyPair = rsa.generateKeyPair();
        // The encrypt key starts null and must be filled by onCompleted before the task encrypts
        // in onConnected below.
        final AsymmetryCryptoKey key = new AsymmetryCryptoKey(null, keyPair.getPrivate());
        store.requestHandShake(app.getPackageName(), new ResultHandShake.Stub() {
            @Override
            public void onCompleted(String encodedKey) {
                key.setEncryptKey(rsa.getPublicKey(encodedKey));
            }

            @Override
            public void onNotAllowed() {
            }

            @Override
            public void onNotPermissionGranted() {
            }
        }, rsa.getEncodedKey(keyPair.getPublic()), null);
        // Read by reflection. Its request map then gives the Request stored under the id that the
        // send call returned.
        Field field = IapPlugin.class.getDeclaredField("taskDispatcher");
        field.setAccessible(true);
        ((TaskDispatcher) field.get(plugin)).requests.get(id).onConnected(store, new AsymmetryCryptoTool(key, rsa));
        // Flushes the posted outcome so the assertions right after see it.
        idle();
    }

    private void holdBackRealBind() {
        // Keeps the real bind from connecting, so only behindCheck runs the request.
        shadowOf(app).declareComponentUnbindable(IAP_SERVICE);
    }

    /**
     * Summarizes the products of the reply at that index as id, then + when purchasable, then
     * :status unless the status is empty or active; for example, a purchasable p2 gives p2+ and p2
     * with status cancel gives p2:cancel.
     */
    private List<String> ids(int reply) {
        List<String> ids = new ArrayList<>();
        for (Response.Product p : outcomes.responses.get(reply).result.product) {
            ids.add(p.id + (p.purchasability ? "+" : "") + (p.status.isEmpty() || p.status.equals("active") ? "" : ":" + p.status));
        }
        return ids;
    }

    @Test
    public void getPluginChecksTheManifestApiVersion() throws Exception {
        // Runs posted work first, so the toast from setUp's getPlugin has been shown.
        idle();
        assertEquals("개발용 서버와 연결되었습니다.", ShadowToast.getTextOfLatestToast());
        PackageManager pm = app.getPackageManager();
        // A different api version value must be refused.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt("iap:api_version", 3);
        try {
            IapPlugin.getPlugin(app, "release");
            fail();
        } catch (InvalidMetadataException expected) {
        }
        // Metadata that is missing altogether must be refused too.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        try {
            IapPlugin.getPlugin(app, "release");
            fail();
        } catch (InvalidMetadataException expected) {
        }
    }

    @Test
    public void requestsInTheSameMillisecondGetTheirOwnIds() {
        holdBackRealBind();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // Twenty sends back to back; the set size proves that no id repeats.
            ids.add(plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP));
        }
        assertEquals(20, ids.size());
    }

    @Test
    public void productInfoListsTheAppsProducts() throws Exception {
        holdBackRealBind();
        behindCheck(plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP));
        // p9 belongs to OTHER, so only APP's two products are listed, in the order they were
        // added.
        assertEquals(List.of("p1", "p2"), ids(0));
        assertEquals("Sword", outcomes.responses.get(0).result.product.get(0).name);
        // One send gives exactly one outcome.
        assertEquals(1, outcomes.count());
    }

    @Test
    public void paymentIsUnpaidUntilPaidThenHistoryAndPurchasabilityShowIt() throws Exception {
        holdBackRealBind();
        // First payment, while the store is unpaid: the screen still starts with the product name,
        // but the outcome is the store's unpaid error.
        behindCheck(plugin.sendPaymentRequest(outcomes, new PaymentParams.Builder(APP, "p1").addProductName("Sword").build()));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreServiceStandIn.ACTION_SCREEN, screen.getAction());
        assertEquals("Sword", screen.getStringExtra("product_name"));
        assertEquals(List.of(String.valueOf(StoreServiceStandIn.ERROR_UNPAID)), outcomes.errors);

        // From here payments succeed. This send uses the positional overload, whose Bundle holds
        // the request id.
        store.setPaid(true);
        behindCheck(plugin.sendPaymentRequest(APP, "p1", "Sword", "tid-1", "bp", "gamer", true, outcomes)
                .getString(IapPlugin.EXTRA_REQUEST_ID));
        screen = shadowOf(app).getNextStartedActivity();
        assertEquals("gamer", screen.getStringExtra("gameUserId"));
        // The boolean reaches the screen as text.
        assertEquals("true", screen.getStringExtra("promotionApplicable"));
        // Index 0 is this payment's reply, because the earlier payment ended in an error, not a
        // response.
        assertEquals("TX0001", outcomes.responses.get(0).result.txid);

        behindCheck(plugin.sendCommandPurchaseHistory(outcomes, ProcessType.BACKGROUND_ONLY, APP, "p1", "p2"));
        // Second response: the history lists only p1, which was just paid for.
        assertEquals(List.of("p1"), ids(1));
        behindCheck(plugin.sendCommandCheckPurchasability(outcomes, ProcessType.BACKGROUND_ONLY, APP, "p1", "p2", "p9"));
        // Third response: only p2 is marked purchasable, while p1 and p9 are listed without the +.
        assertEquals(List.of("p1", "p2+", "p9"), ids(2));
        try {
            // A null product array is refused with IllegalArgumentException.
            plugin.sendCommandCheckPurchasability(outcomes, ProcessType.BACKGROUND_ONLY, APP, (String[]) null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void changeProductPropertiesAppliesTheAction() throws Exception {
        holdBackRealBind();
        // The store applies cancel to p2 and reports it as p2's status.
        behindCheck(plugin.sendCommandChangeProductProperties(outcomes, ProcessType.FOREGROUND_IF_NEEDED, APP, "cancel", "p2"));
        assertEquals(List.of("p2:cancel"), ids(0));
        // The change persists in the store, so product info now shows p2's cancel status too.
        behindCheck(plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP));
        assertEquals(List.of("p1", "p2:cancel"), ids(1));
    }

    @Test
    public void rawCommandReachesTheServiceAndItsReplyTheCallback() throws Exception {
        holdBackRealBind();
        // Targets OTHER, so its reply lists only p9.
        String command = "{\"method\":\"request_product_info\",\"param\":{\"appid\":\"OTHER\"}}";
        // The two-argument sendCommandRequest goes through a screen.
        behindCheck(plugin.sendCommandRequest(command, outcomes).getString(IapPlugin.EXTRA_REQUEST_ID));
        assertEquals(StoreServiceStandIn.ACTION_SCREEN, shadowOf(app).getNextStartedActivity().getAction());
        // An unknown method sent in the background gets the store's bad-command error.
        behindCheck(plugin.sendCommandRequest("{\"method\":\"nope\",\"param\":{\"appid\":\"x\"}}", outcomes,
                ProcessType.BACKGROUND_ONLY).getString(IapPlugin.EXTRA_REQUEST_ID));
        assertEquals(List.of("p9"), ids(0));
        assertEquals(List.of(String.valueOf(StoreServiceStandIn.ERROR_BAD_COMMAND)), outcomes.errors);
        // The earlier screen was already taken above, so null proves the background send started
        // none.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theRealBindingRefusesAnUntrustedService() {
        // The real bind reaches the service check, which refuses the store, so the outcome is
        // NOT_ALLOWED.
        plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP);
        idle();
        assertEquals(List.of(TaskDispatcher.ERROR_NOT_ALLOWED), outcomes.errors);
        // One unbound connection shows that finish released the bind after delivering.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void noStoreAppGivesServiceNotFound() {
        // Removing the package and both service components leaves BindManagerFactory nothing to
        // pick.
        shadowOf(app.getPackageManager()).deletePackage(StoreServiceStandIn.PACKAGE);
        shadowOf(app.getPackageManager()).removeService(IAP_SERVICE);
        shadowOf(app.getPackageManager()).removeService(new ComponentName(StoreServiceStandIn.PACKAGE, "com.valralio.ipc.iap.FreePassService"));
        plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP);
        idle();
        // Reported through finish, so this path also needs idle.
        assertEquals(List.of(TaskDispatcher.ERROR_SERVICE_NOT_FOUND), outcomes.errors);
    }

    @Test
    public void noHandshakeAnswerTimesOut() {
        // Binds IapService to an empty Binder, which never answers the handshake.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IAP_SERVICE.getClassName() + ".ACTION").setComponent(IAP_SERVICE), IAP_SERVICE, new Binder());
        plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP);
        idle();
        // Nothing has been delivered yet: the bind is still waiting for the handshake.
        assertEquals(0, outcomes.count());
        // Advancing the looper ten seconds lets the bind's timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(TaskDispatcher.ERROR_TIMEOUT), outcomes.errors);
    }

    @Test
    public void permissionScreenOpensForForegroundRequestsOnly() throws Exception {
        // From here the store reports the permission as missing on every bind.
        store.denyPermission();
        // A background request fails at once and starts no screen.
        plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP);
        idle();
        assertEquals(List.of(TaskDispatcher.ERROR_PERMISSION), outcomes.errors);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A foreground request opens the permission screen and waits on it.
        plugin.sendCommandProductInfo(outcomes, ProcessType.FOREGROUND_IF_NEEDED, APP);
        idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("com.valralio.service.ACTION_PERMISSION_REQUEST_FOR_IAP", screen.getAction());
        // Refusing leads to onFail, which gives the second permission error.
        store.refuse();
        idle();
        assertEquals(List.of(TaskDispatcher.ERROR_PERMISSION, TaskDispatcher.ERROR_PERMISSION), outcomes.errors);

        plugin.sendCommandProductInfo(outcomes, ProcessType.FOREGROUND_IF_NEEDED, APP);
        idle();
        assertEquals("com.valralio.service.ACTION_PERMISSION_REQUEST_FOR_IAP", shadowOf(app).getNextStartedActivity().getAction());
        // Allowing leads to onSuccess, which closes the permission client and binds again with the
        // same manager.
        store.allow();
        idle();
        // Granted, it binds again and goes on to the service check, which refuses the stand-in.
        assertEquals(TaskDispatcher.ERROR_NOT_ALLOWED, outcomes.errors.get(2));
        // Three requests gave three outcomes, so none was delivered twice.
        assertEquals(3, outcomes.count());
    }

    @Test
    public void exitStopsSendsAndDeliversNothing() {
        // The first send's outcome is delivered by idle before exit.
        plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP);
        idle();
        // The second send is still pending when exit clears the map, so its outcome never arrives.
        plugin.sendCommandProductInfo(outcomes, ProcessType.BACKGROUND_ONLY, APP);
        plugin.exit();
        idle();
        assertEquals(1, outcomes.count());
        try {
            // After exit, sending throws IllegalStateException.
            plugin.sendCommandRequest("{}", outcomes);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void repliesBecomeResponses() {
        // Replies are fed straight to the callback, without a bind, to test conversion alone.
        outcomes.onResponse(new IapResponse("{\"method\":\"m\",\"code\":\"0000\",\"result\":{\"txid\":\"T\",\"product\":[{\"id\":\"a\",\"price\":7}]}}"));
        // An empty reply still becomes a Response, with an empty code and no result, rather than
        // an error.
        outcomes.onResponse(new IapResponse(""));
        Response response = outcomes.responses.get(0);
        assertEquals("m", response.method);
        assertEquals("T", response.result.txid);
        assertEquals(7, response.result.product.get(0).price);
        // A missing purchasability reads as false.
        assertFalse(response.result.product.get(0).purchasability);
        assertEquals("", outcomes.responses.get(1).code);
        assertNull(outcomes.responses.get(1).result);
        assertTrue(outcomes.errors.isEmpty());
    }
}
