/*
 * One instance is bound for IapService and FreePassService, and its savingCallback field for
 * SavingCallbackService. requestHandShake must run before requestCommand or makeIntent, because
 * both decrypt with the cryptoTool it creates. While permission is denied, it answers
 * onNotPermissionGranted instead. The private answer method reads method and param from the
 * decrypted JSON and replies encrypted, or through onError with one of the ERROR codes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.valralio.crypto.AsymmetryCryptoInterface;
import com.valralio.crypto.AsymmetryCryptoKey;
import com.valralio.crypto.AsymmetryCryptoTool;
import com.valralio.crypto.RSACrypto;
import com.valralio.ipc.common.ApiConfigData;
import com.valralio.ipc.common.ResultHandShake;
import com.valralio.ipc.iap.RequestBinder;
import com.valralio.ipc.iap.ResultIap;
import com.valralio.ipc.iap.SavingCallbackRequestBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBinder;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN, not the store's service app: under Robolectric it installs package com.skt.skaf.OA00018282 (own uid,
 * own signature bytes, not the trusted certificate) with IapService, FreePassService and SavingCallbackService,
 * answers the library's handshake, commands and payments from the products its caller gives it and the purchases
 * it records, and stands for the user on the permission screen (allow, refuse). A payment is unpaid unless a test
 * calls setPaid(true).
 */
public class StoreServiceStandIn extends RequestBinder.Stub {

    public static final String PACKAGE = "com.skt.skaf.OA00018282";
    public static final int UID = 10777;
    public static final String ACTION_SCREEN = "standin.action.SCREEN";
    public static final int ERROR_UNPAID = 1;
    public static final int ERROR_BAD_COMMAND = 2;
    public static final int ERROR_REFUSED = 3;

    private final AsymmetryCryptoInterface rsa = RSACrypto.make();
    private final List<JSONObject> products = new ArrayList<>();
    private final Map<String, String> purchases = new LinkedHashMap<>();
    private AsymmetryCryptoTool cryptoTool;
    private boolean permissionGranted = true;
    private boolean paid;
    private ResultIap savedCallback;

    /** The SavingCallbackService: keeps the ResultIap of the permission screen. */
    public final SavingCallbackRequestBinder.Stub savingCallback = new SavingCallbackRequestBinder.Stub() {
        @Override
        public void saveCallback(ResultIap resultListener) {
            savedCallback = resultListener;
        }
    };

    public static StoreServiceStandIn install(Application app) {
        StoreServiceStandIn standIn = new StoreServiceStandIn();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        info.signatures = new Signature[] {new Signature("stand-in, not the store's certificate".getBytes())};
        shadowOf(app.getPackageManager()).installPackage(info);
        for (String service : new String[] {"IapService", "FreePassService", "SavingCallbackService"}) {
            ComponentName component = new ComponentName(PACKAGE, "com.valralio.ipc.iap." + service);
            String action = component.getClassName() + ".ACTION";
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(component),
                    component, service.startsWith("Saving") ? standIn.savingCallback : standIn);
        }
        return standIn;
    }

    public StoreServiceStandIn addProduct(String appId, String id, String name, String type, int price) throws JSONException {
        products.add(new JSONObject().put("appid", appId).put("id", id).put("name", name).put("type", type)
                .put("price", price).put("status", "active"));
        return this;
    }

    /** The test's own call: from now on payments are paid (true) or unpaid (false). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void denyPermission() {
        permissionGranted = false;
    }

    /** The user allows on the permission screen. */
    public void allow() throws RemoteException {
        permissionGranted = true;
        savedCallback.onResponse("granted");
    }

    /** The user refuses on the permission screen. */
    public void refuse() throws RemoteException {
        savedCallback.onError("", ERROR_REFUSED, "refused");
    }

    @Override
    public String getUniqueId(String clientPackageName) {
        return UUID.nameUUIDFromBytes(clientPackageName.getBytes()).toString();
    }

    @Override
    public void requestHandShake(String clientPackageName, ResultHandShake resultListener, String clientPublicKey,
            ApiConfigData apiConfigData) throws RemoteException {
        if (!permissionGranted) {
            resultListener.onNotPermissionGranted();
            return;
        }
        KeyPair keyPair = rsa.generateKeyPair();
        cryptoTool = new AsymmetryCryptoTool(new AsymmetryCryptoKey(rsa.getPublicKey(clientPublicKey), keyPair.getPrivate()), rsa);
        // The answer comes from this app's process, so the client sees this app's uid calling.
        ShadowBinder.setCallingUid(UID);
        try {
            resultListener.onCompleted(rsa.getEncodedKey(keyPair.getPublic()));
        } finally {
            ShadowBinder.reset();
        }
    }

    @Override
    public void requestCommand(String command, ResultIap resultListener, String productId, String extraData) throws RemoteException {
        answer(resultListener, productId, cryptoTool.decrypt(command));
    }

    /** The screen's Intent carries the command's parameters; the answer comes once the main looper runs. */
    @Override
    public Intent makeIntent(String command, final ResultIap resultListener, String extraData) {
        final String text = cryptoTool.decrypt(command);
        Intent screen = new Intent(ACTION_SCREEN).setPackage(PACKAGE);
        try {
            JSONObject param = new JSONObject(text).getJSONObject("param");
            for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
                String key = keys.next();
                screen.putExtra(key, param.getString(key));
            }
        } catch (JSONException e) {
            screen.putExtra("error", e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    answer(resultListener, "", text);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return screen;
    }

    private void answer(ResultIap listener, String rid, String text) throws RemoteException {
        try {
            JSONObject command = new JSONObject(text);
            String method = command.getString("method");
            JSONObject param = command.getJSONObject("param");
            String appId = param.getString("appid");
            JSONArray ids = param.optJSONArray("product_id");
            JSONArray out = new JSONArray();
            JSONObject result = new JSONObject().put("product", out);
            switch (method) {
                case "request_product_info":
                    for (JSONObject p : products) {
                        if (p.getString("appid").equals(appId)) {
                            out.put(p);
                        }
                    }
                    break;
                case "request_purchase_history":
                    for (JSONObject p : products) {
                        if (p.getString("appid").equals(appId) && purchases.containsValue(p.getString("id"))
                                && (ids == null || listed(ids, p.getString("id")))) {
                            out.put(p);
                        }
                    }
                    break;
                case "check_purchasability":
                    for (int i = 0; i < ids.length(); i++) {
                        JSONObject p = find(appId, ids.getString(i));
                        out.put(new JSONObject().put("id", ids.getString(i))
                                .put("purchasability", p != null && !purchases.containsValue(ids.getString(i))));
                    }
                    break;
                case "change_product_properties":
                    for (int i = 0; i < ids.length(); i++) {
                        JSONObject p = find(appId, ids.getString(i));
                        if (p != null) {
                            out.put(p.put("status", param.getString("action")));
                        }
                    }
                    break;
                case "request_payment":
                    String productId = param.getString("product_id");
                    if (!paid || find(appId, productId) == null) {
                        listener.onError(productId, ERROR_UNPAID, "not paid");
                        return;
                    }
                    String txid = String.format("TX%04d", purchases.size() + 1);
                    purchases.put(txid, productId);
                    out.put(find(appId, productId));
                    result.put("txid", txid).put("receipt",
                            Base64.encodeToString((appId + ":" + txid).getBytes(), Base64.NO_WRAP));
                    break;
                default:
                    listener.onError(rid, ERROR_BAD_COMMAND, "unknown method " + method);
                    return;
            }
            listener.onResponse(cryptoTool.encrypt(new JSONObject().put("method", method).put("code", "0000")
                    .put("message", "success").put("result", result).toString()));
        } catch (JSONException e) {
            listener.onError(rid, ERROR_BAD_COMMAND, e.getMessage());
        }
    }

    private static boolean listed(JSONArray ids, String id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject find(String appId, String id) throws JSONException {
        for (JSONObject p : products) {
            if (p.getString("appid").equals(appId) && p.getString("id").equals(id)) {
                return p;
            }
        }
        return null;
    }
}
