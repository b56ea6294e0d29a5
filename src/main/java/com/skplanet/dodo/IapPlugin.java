/*
 * Serves as the entry point for in-app purchase requests. getPlugin first checks the app's
 * iap:api_version manifest metadata, then builds a plugin in development or release server mode.
 * Each send method checks that the plugin has not exited and takes a fresh id from a shared
 * counter. It then hands a task built by TaskFactory to the TaskDispatcher along with the caller's
 * callback, and returns the id at once, either bare or inside a success Bundle, while results
 * arrive later through RequestCallback. Receipt verification skips the dispatcher and runs its own
 * ReceiptVerificationTask; after exit() the dispatcher is shut down and the exited check makes
 * later sends throw IllegalStateException.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.valralio.client.exception.InvalidMetadataException;
import com.skplanet.dodo.helper.CommandBuilder;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.concurrent.atomic.AtomicLong;

public class IapPlugin {
    /**
     * Must equal the integer iap:api_version value in the app manifest, or getPlugin throws;
     * Integer.valueOf turns this "4" into 4 for the comparison.
     */
    public static final String API_VERSION = "4";
    public static final String SDK_VERSION = "16.05.00";
    /**
     * These three keys name the entries that createSuccessBundle puts into every returned Bundle.
     */
    public static final String EXTRA_REQUEST_ID = "req.id";
    public static final String EXTRA_REQUEST_RESCODE = "req.rescode";
    public static final String EXTRA_REQUEST_RESMSG = "req.resmsg";
    public static final String DEVELOPMENT_MODE = "development";
    public static final String RELEASE_MODE = "release";

    private final Context context;
    private final CommandBuilder commandBuilder;
    /**
     * Passed to every task the plugin creates, so the mode chosen in getPlugin holds for the
     * plugin's whole life.
     */
    private final boolean developmentMode;

    /**
     * Created in the constructor and shut down by exit(); every dispatched request goes through
     * it.
     */
    private TaskDispatcher taskDispatcher;
    /**
     * Set only by exit(); the send methods test it first and throw IllegalStateException once it
     * is true.
     */
    private boolean exited;

    /**
     * Turns the raw IapResponse into a parsed Response, so subclasses implement only the parsed
     * onResponse plus onError. A null result or content length of zero or less becomes a Response
     * built from empty strings and null rather than a null, so the subclass always receives an
     * object.
     */
    public static abstract class AbsRequestCallback implements RequestCallback {

        @Override
        public final void onResponse(IapResponse result) {
            if (result == null || result.getContentLength() <= 0) {
                onResponse(new Response("", "", "", null));
                return;
            }

            String text = result.getContentToString();
            // The content text is parsed as JSON by the shared converter.
            Response response = ConverterFactory.getConverter().fromJson(text);
            onResponse(response);
        }

        protected abstract void onResponse(Response response);
    }

    public interface RequestCallback {

        public void onResponse(IapResponse iapResponse);

        public void onError(String errorCode, String errorString, String extData);
    }

    /**
     * The mode check ignores case: "DEVELOPMENT" gives development mode, and any other string,
     * including "release", gives release mode. A null mode throws NullPointerException from
     * equalsIgnoreCase.
     */
    public static IapPlugin getPlugin(Context context, String mode) {
        if (!isMetadataValid(context)) {
            // Thrown before any plugin or dispatcher is built, so an app with a wrong or missing
            // version gets no usable instance.
            throw new InvalidMetadataException("metadata is invalid. check iap:api_version value.");
        }

        if (mode.equalsIgnoreCase(DEVELOPMENT_MODE)) {
            showDevelopmentToast(context);
            return new IapPlugin(context, true);
        }

        return new IapPlugin(context, false);
    }

    private IapPlugin(Context context, boolean developmentMode) {
        this.context = context;
        this.developmentMode = developmentMode;
        this.commandBuilder = new CommandBuilder();

        taskDispatcher = new TaskDispatcher(context, developmentMode);
        exited = false;

        Log.d("[IAP]", "===============================================");
        Log.d("[IAP]", "API_VERSION : " + API_VERSION);
        Log.d("[IAP]", "SDK_VERSION : " + SDK_VERSION);
        Log.d("[IAP]", "BUILD_TIME : " + BuildInfo.TIME_STAMP);
        Log.d("[IAP]", "===============================================");
    }

    /**
     * The only path that dispatches with the final argument true, and it uses a background task
     * built without the Context, unlike the command and payment paths.
     */
    private Bundle sendPayloadRequest(String payload, RequestCallback callback) {
        if (exited) {
            throw new IllegalStateException("can't use IapPlugin after exit");
        }

        final String id = nextRequestId();
        taskDispatcher.dispatch(TaskFactory.createBackgroundTask(developmentMode, id, payload), callback, true);
        return createSuccessBundle(id);
    }

    /**
     * A missing key makes getInt return 0, which never equals 4, so the result is false. An app
     * with no meta-data at all leaves info.metaData null; the resulting NullPointerException is
     * caught and also gives false.
     */
    private static boolean isMetadataValid(Context context) {
        try {
            String packageName = context.getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info.metaData.getInt("iap:api_version") == Integer.valueOf(API_VERSION);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    // Ids count up from the time in milliseconds when the class loaded, so no two requests share one.
    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.currentTimeMillis());

    private static String nextRequestId() {
        // The id is written as a decimal string.
        return String.valueOf(REQUEST_IDS.getAndIncrement());
    }

    /**
     * Result code 0 and the success message only mean the request was queued; the real outcome
     * reaches the caller through RequestCallback.
     */
    private static Bundle createSuccessBundle(String requestId) {
        Bundle result = new Bundle();
        result.putInt(EXTRA_REQUEST_RESCODE, 0);
        result.putString(EXTRA_REQUEST_RESMSG, "Request success");
        result.putString(EXTRA_REQUEST_ID, requestId);

        return result;
    }

    /**
     * result is null only when the caller's switch matched neither case; that yields an empty
     * string instead of an id.
     */
    private static String extractRequestId(Bundle result) {
        return result == null ? "" : result.getString(EXTRA_REQUEST_ID);
    }

    /**
     * Posting to a Handler on the main looper shows the toast on the UI thread even when getPlugin
     * is called from another thread.
     */
    private static void showDevelopmentToast(final Context context) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "개발용 서버와 연결되었습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * This is the foreground-capable path: it passes the Context to the command task and
     * dispatches with false.
     */
    public Bundle sendCommandRequest(String command, RequestCallback callback) {
        if (exited) {
            throw new IllegalStateException("can't use IapPlugin after exit");
        }

        final String id = nextRequestId();
        taskDispatcher.dispatch(TaskFactory.createCommandTask(developmentMode, context, id, command), callback, false);
        return createSuccessBundle(id);
    }

    /**
     * BACKGROUND_ONLY goes to the background payload path and FOREGROUND_IF_NEEDED to the
     * context-based command path. A value matching neither returns null, and a null processType
     * throws NullPointerException from the switch.
     */
    public Bundle sendCommandRequest(String command, RequestCallback callback, ProcessType processType) {
        if (exited) {
            throw new IllegalStateException("can't use IapPlugin after exit");
        }

        Bundle result = null;
        switch (processType) {
            case BACKGROUND_ONLY:
                result = sendPayloadRequest(command, callback);
                break;
            case FOREGROUND_IF_NEEDED:
                result = sendCommandRequest(command, callback);
                break;
        }

        return result;
    }

    /**
     * Only appId is required; productIds is passed to the CommandBuilder unchecked, unlike in
     * sendCommandCheckPurchasability.
     */
    public String sendCommandPurchaseHistory(RequestCallback callback, ProcessType processType, String appId, String... productIds) {
        if (appId == null) {
            throw new IllegalArgumentException();
        }

        Bundle result = null;
        // The command string is built before routing, so both process types send the same command
        // text.
        String command = commandBuilder.requestPurchaseHistory(appId, productIds);
        switch (processType) {
            case BACKGROUND_ONLY:
                result = sendPayloadRequest(command, callback);
                break;
            case FOREGROUND_IF_NEEDED:
                result = sendCommandRequest(command, callback);
                break;
        }

        return extractRequestId(result);
    }

    public String sendCommandProductInfo(RequestCallback callback, ProcessType processType, String appId) {
        if (appId == null) {
            throw new IllegalArgumentException();
        }

        Bundle result = null;
        String command = commandBuilder.requestProductInfo(appId);
        switch (processType) {
            case BACKGROUND_ONLY:
                result = sendPayloadRequest(command, callback);
                break;
            case FOREGROUND_IF_NEEDED:
                result = sendCommandRequest(command, callback);
                break;
        }

        return extractRequestId(result);
    }

    /**
     * Both appId and the productIds array must be non-null; an empty array passes this check.
     */
    public String sendCommandCheckPurchasability(RequestCallback callback, ProcessType processType, String appId, String... productIds) {
        if (appId == null || productIds == null) {
            throw new IllegalArgumentException();
        }

        Bundle result = null;
        String command = commandBuilder.checkPurchasability(appId, productIds);
        switch (processType) {
            case BACKGROUND_ONLY:
                result = sendPayloadRequest(command, callback);
                break;
            case FOREGROUND_IF_NEEDED:
                result = sendCommandRequest(command, callback);
                break;
        }

        return extractRequestId(result);
    }

    /**
     * appId, action and productIds are all required before the command is built.
     */
    public String sendCommandChangeProductProperties(RequestCallback callback, ProcessType processType, String appId, String action, String... productIds) {
        if (appId == null || action == null || productIds == null) {
            throw new IllegalArgumentException();
        }

        Bundle result = null;
        String command = commandBuilder.changeProductProperties(appId, action, productIds);
        switch (processType) {
            case BACKGROUND_ONLY:
                result = sendPayloadRequest(command, callback);
                break;
            case FOREGROUND_IF_NEEDED:
                result = sendCommandRequest(command, callback);
                break;
        }

        return extractRequestId(result);
    }

    /**
     * Unlike the older overloads, this returns the bare id string rather than a Bundle;
     * paymentParams must carry a non-null app id and product id.
     */
    public String sendPaymentRequest(RequestCallback callback, PaymentParams paymentParams) {
        if (exited) {
            throw new IllegalStateException("can't use IapPlugin after exit");
        }

        if (paymentParams == null || paymentParams.getAppId() == null || paymentParams.getPId() == null) {
            throw new IllegalArgumentException();
        }

        final String id = nextRequestId();
        taskDispatcher.dispatch(TaskFactory.createPaymentTask(developmentMode, context, id, paymentParams), callback, false);
        return id;
    }

    /**
     * productName, tId and bpInfo are optional and go to the builder as given, even when null.
     */
    public Bundle sendPaymentRequest(String appId, String pId, String productName, String tId, String bpInfo, RequestCallback callback) {
        if (exited) {
            throw new IllegalStateException("can't use IapPlugin after exit");
        }

        if (appId == null || pId == null) {
            throw new IllegalArgumentException();
        }

        PaymentParams.Builder builder = new PaymentParams.Builder(appId, pId).addProductName(productName).addTid(tId).addBpInfo(bpInfo);
        final String id = nextRequestId();
        taskDispatcher.dispatch(TaskFactory.createPaymentTask(developmentMode, context, id, builder.build()), callback, false);
        return createSuccessBundle(id);
    }

    public Bundle sendPaymentRequest(String appId, String pId, String productName, String tId, String bpInfo, String gameUserId, boolean promotionApplicable, RequestCallback callback) {
        if (exited) {
            throw new IllegalStateException("can't use IapPlugin after exit");
        }

        if (appId == null || pId == null) {
            throw new IllegalArgumentException();
        }

        PaymentParams.Builder builder = new PaymentParams.Builder(appId, pId).addProductName(productName).addTid(tId).addBpInfo(bpInfo);
        // The game user id and the promotion flag are added only when gameUserId is non-empty, so
        // promotionApplicable has no effect without a user id.
        if (!TextUtils.isEmpty(gameUserId)) {
            builder.addGameUserId(gameUserId);
            builder.addPromotionApplicable(promotionApplicable);
        }

        final String id = nextRequestId();
        taskDispatcher.dispatch(TaskFactory.createPaymentTask(developmentMode, context, id, builder.build()), callback, false);
        return createSuccessBundle(id);
    }

    /**
     * Runs a new ReceiptVerificationTask at once instead of going through the dispatcher, so no
     * request id is created and the result comes only through the callback.
     */
    public void sendReceiptVerificationRequest(String appId, String txId, String signData, ReceiptVerificationTask.RequestCallback callback) {
        if (exited) {
            throw new IllegalStateException("can't use IapPlugin after exit");
        }

        new ReceiptVerificationTask(developmentMode, appId, txId, signData, callback).execute();
    }

    /**
     * Setting the flag first makes any later send throw even while the dispatcher is still
     * shutting down.
     */
    public void exit() {
        exited = true;
        taskDispatcher.shutdown();
    }
}
