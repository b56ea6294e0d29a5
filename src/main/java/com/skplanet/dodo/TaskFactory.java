/*
 * Builds the Tasks the plugin dispatches. A background task sends its encrypted payload with
 * requestCommand and gets its reply through the listener. Command and payment tasks become
 * ScreenTasks, which ask the binder for an Intent and start that screen. Payment fields are first
 * written into the same method/param JSON shape as other commands. Tasks only capture data:
 * nothing is sent until the dispatcher calls run with a connected binder.
 */
package com.skplanet.dodo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.skplanet.dodo.helper.PaymentParams;
import com.valralio.crypto.AsymmetryCryptoTool;
import com.valralio.ipc.iap.RequestBinder;
import com.valralio.ipc.iap.ResultIap;

import org.json.JSONException;
import org.json.JSONObject;

class TaskFactory {

    private TaskFactory() {}

    /**
     * The payload goes to requestCommand, which opens no screen.
     */
    static Task createBackgroundTask(boolean developmentMode, String id, final String payload) {
        return new Task(developmentMode, id) {
            @Override
            void run(RequestBinder requestBinder, AsymmetryCryptoTool cryptoTool, ResultIap listener) throws RemoteException {
                requestBinder.requestCommand(cryptoTool.encrypt(payload), listener, this.id, mode);
            }
        };
    }

    /**
     * Raw command text always goes through a screen, unlike createBackgroundTask.
     */
    static Task createCommandTask(boolean developmentMode, Context context, String id, String command) {
        return new ScreenTask(developmentMode, context, id, command);
    }

    /**
     * The payment's fields are sent as a "request_payment" command, in the form CommandBuilder writes.
     */
    static Task createPaymentTask(boolean developmentMode, Context context, String id, PaymentParams params) {
        try {
            // JSONObject.put with a null value removes the key, so unset optional fields are
            // simply absent; for example, a payment without a tid has no "tid" key.
            JSONObject param = new JSONObject().put("appid", params.getAppId()).put("product_id", params.getPId())
                    .put("product_name", params.getProductName()).put("tid", params.getTId()).put("bpinfo", params.getBpInfo());
            // gameUserId and promotionApplicable are sent together, and only when a game user id
            // is set.
            if (params.getGameUserId() != null) {
                param.put("gameUserId", params.getGameUserId()).put("promotionApplicable", params.isPromotionApplicable());
            }
            String command = new JSONObject().put("method", "request_payment").put("param", param).toString();
            return new ScreenTask(developmentMode, context, id, command);
        } catch (JSONException e) {
            // Wrapped as an unchecked exception so the factory needs no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Asks the service for the Intent of its screen and starts it; the screen's outcome comes through the listener.
     */
    private static class ScreenTask extends Task {
        private final Context context;
        private final String command;

        ScreenTask(boolean developmentMode, Context context, String id, String command) {
            super(developmentMode, id);
            this.context = context;
            this.command = command;
        }

        @Override
        void run(RequestBinder requestBinder, AsymmetryCryptoTool cryptoTool, ResultIap listener) throws RemoteException {
            // Only the command is encrypted; the mode is passed beside it.
            Intent intent = requestBinder.makeIntent(cryptoTool.encrypt(command), listener, mode);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
