/*
 * Runs each Task through its own bind. dispatch stores a Request under the task id and then binds,
 * and BindManager answers through the BindResult callbacks. When onConnected arrives, the task
 * runs with a ResultIap listener. Every outcome, reply or error, goes through finish, which posts
 * to the main looper and delivers only while the map still maps the id to that Request, so the
 * first outcome wins and later ones are dropped. After delivery the bind and any permission client
 * are released. shutdown releases and clears everything, so outcomes already posted find no entry.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.valralio.client.BindManager;
import com.valralio.client.exception.ServiceNotFoundException;
import com.valralio.client.iap.BindManagerFactory;
import com.valralio.client.iap.BindResult;
import com.valralio.crypto.AsymmetryCryptoTool;
import com.valralio.ipc.iap.RequestBinder;
import com.valralio.ipc.iap.ResultIap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds to the service for each task and runs it there. Each request gets one outcome, on the main
 * thread, and then its bind is released. After shutdown() nothing is delivered.
 */
class TaskDispatcher {

    /**
     * Error codes raised on this side. Errors from the service arrive instead as their numeric
     * code turned into text.
     */
    static final String ERROR_SERVICE_NOT_FOUND = "SERVICE_NOT_FOUND";
    static final String ERROR_NOT_ALLOWED = "NOT_ALLOWED";
    static final String ERROR_PERMISSION = "PERMISSION_NOT_GRANTED";
    static final String ERROR_TIMEOUT = "BIND_TIMEOUT";
    static final String ERROR_DISCONNECTED = "SERVICE_DISCONNECTED";

    private final Context context;
    private final boolean developmentMode;
    /**
     * Every delivery is posted here, so callbacks always run on the main thread, in posting order.
     */
    private final Handler mainHandler;

    /**
     * Each open request's BindResult by its request id. BindManager holds a BindResult only weakly.
     */
    final Map<String, Request> requests = new ConcurrentHashMap<>();

    TaskDispatcher(Context context, boolean developmentMode) {
        this.context = context;
        this.developmentMode = developmentMode;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * A second dispatch with the same id replaces the entry. The older Request then releases in
     * onConnected, and its finish delivers nothing.
     */
    void dispatch(Task task, IapPlugin.RequestCallback callback, boolean backgroundOnly) {
        Request request = new Request(task, callback, backgroundOnly);
        // The entry must exist before bind, because even an immediate ServiceNotFoundException is
        // delivered only through this map entry.
        requests.put(task.id, request);
        request.bind();
    }

    /**
     * Releases every open bind. Pending outcomes are silenced by the clear below, since finish
     * checks map membership rather than a flag.
     */
    void shutdown() {
        for (Request request : requests.values()) {
            request.release();
        }
        requests.clear();
    }

    class Request implements BindResult {
        private final Task task;
        private final IapPlugin.RequestCallback callback;
        private final boolean backgroundOnly;
        /**
         * Created on the first bind and reused when bind runs again after the permission is
         * granted, so release unbinds that same manager.
         */
        private BindManager bindManager;
        /**
         * Non-null only while the permission screen is pending. onDisconnected reads it to tell
         * that wait apart from a real disconnection.
         */
        private PermissionSettingClient permissionClient;

        Request(Task task, IapPlugin.RequestCallback callback, boolean backgroundOnly) {
            this.task = task;
            this.callback = callback;
            this.backgroundOnly = backgroundOnly;
        }

        private void bind() {
            try {
                if (bindManager == null) {
                    bindManager = BindManagerFactory.create(context, context.getPackageName());
                }
                bindManager.bindAsync(this);
            } catch (ServiceNotFoundException e) {
                fail(ERROR_SERVICE_NOT_FOUND, e.getMessage());
            }
        }

        @Override
        public void onConnected(RequestBinder requestBinder, final AsymmetryCryptoTool cryptoTool) {
            // A Request whose id was replaced, delivered or cleared by shutdown drops the
            // connection without running its task.
            if (requests.get(task.id) != this) {
                release();
                return;
            }
            try {
                // The listener is a binder stub, so its methods may be called off the main thread.
                // finish moves delivery back to the main thread.
                task.run(requestBinder, cryptoTool, new ResultIap.Stub() {
                    @Override
                    public void onResponse(String data) {
                        // Decrypted with this connection's tool before posting, so the callback
                        // only ever sees plain text.
                        final IapResponse response = new IapResponse(cryptoTool.decrypt(data));
                        // "response" is only the log label. Success and failure share the same
                        // single-delivery path.
                        finish("response", new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(response);
                            }
                        });
                    }

                    @Override
                    public void onError(String rid, int errorCode, String errorMsg) {
                        // The service's code becomes the error code text, for example 9 arrives as
                        // "9", and rid becomes extData.
                        fail(String.valueOf(errorCode), errorMsg, rid);
                    }
                });
            } catch (RemoteException e) {
                // A remote call that throws is reported as a disconnection.
                fail(ERROR_DISCONNECTED, e.toString());
            }
        }

        @Override
        public void onDisconnected() {
            // BindManager releases its bind when the permission is required; the request then waits on the permission screen.
            if (permissionClient != null) {
                return;
            }
            // Also reached when the service goes away after onConnected. If an outcome was already
            // delivered, finish finds no entry and this does nothing.
            fail(ERROR_DISCONNECTED, "The service disconnected");
        }

        @Override
        public void onNotAllowed() {
            fail(ERROR_NOT_ALLOWED, "The service is not allowed");
        }

        @Override
        public void onTryBindTimeout() {
            fail(ERROR_TIMEOUT, "The service did not answer the handshake");
        }

        /**
         * A background-only request opens no screen; any other opens the store's permission screen
         * and binds again once the permission is granted.
         */
        @Override
        public void onPermissionRequired() {
            if (backgroundOnly) {
                fail(ERROR_PERMISSION, "The permission is not granted");
                return;
            }
            // Assigned before connect, so an onDisconnected arriving meanwhile already sees the
            // pending wait.
            permissionClient = new PermissionSettingClient(context, new PermissionSettingClient.Result() {
                @Override
                public void onSuccess() {
                    // Cleared first, so a later onDisconnected counts as real again. bind then
                    // reuses the existing manager.
                    closePermissionClient();
                    bind();
                }

                @Override
                public void onFail() {
                    closePermissionClient();
                    fail(ERROR_PERMISSION, "The permission was refused");
                }
            });
            permissionClient.connect();
        }

        private void fail(String errorCode, String errorString) {
            // Errors raised on this side carry an empty extData, never null.
            fail(errorCode, errorString, "");
        }

        private void fail(final String errorCode, final String errorString, final String extData) {
            finish(errorCode, new Runnable() {
                @Override
                public void run() {
                    callback.onError(errorCode, errorString, extData);
                }
            });
        }

        /**
         * The single exit point of a Request. Release happens only here for the outcome that is
         * delivered, while stale Requests release in onConnected or shutdown.
         */
        private void finish(final String outcome, final Runnable delivery) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // remove(key, value) succeeds only while the id still maps to this object.
                    // This is false after shutdown, after replacement by a newer dispatch, or
                    // after an earlier outcome already removed it.
                    if (requests.remove(task.id, Request.this)) {
                        if (developmentMode) {
                            Log.d("[IAP]", "request " + task.id + ": " + outcome);
                        }
                        delivery.run();
                        release();
                    }
                }
            });
        }

        private void closePermissionClient() {
            if (permissionClient != null) {
                permissionClient.disconnect();
                permissionClient = null;
            }
        }

        /**
         * Can be reached more than once, from finish, a stale onConnected or shutdown. Each time
         * it unbinds if a manager exists and closes any permission client.
         */
        void release() {
            if (bindManager != null) {
                bindManager.unbind();
            }
            closePermissionClient();
        }
    }
}
