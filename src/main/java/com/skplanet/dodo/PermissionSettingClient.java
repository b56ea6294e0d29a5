/*
 * Binds to a saving-callback service in another package, registers a ResultIap stub with it, and
 * then launches that package's permission activity. The outcome comes back through the stub's
 * onResponse or onError and is forwarded to Result. connect() starts the flow, and a 10-second
 * timeout on the main looper reports failure if the service never connects; onServiceConnected
 * cancels that timeout. disconnect() unbinds and clears every reference, so an instance is not
 * meant to be reused afterwards.
 */
package com.skplanet.dodo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.valralio.ipc.iap.ResultIap;
import com.valralio.ipc.iap.SavingCallbackRequestBinder;

class PermissionSettingClient {

    public interface Result {
        public void onSuccess();

        public void onFail();
    }

    private Context context;
    private Result callback;

    private TimeoutHandler timeoutHandler;
    private ServiceConnection serviceConnection;
    private SavingCallbackRequestBinder callbackBinder;
    private ResultIap resultCallback;

    public PermissionSettingClient(Context context, Result callback) {
        this.context = context;
        this.callback = callback;
        this.timeoutHandler = new TimeoutHandler(context);
        this.serviceConnection = new ServiceBinder();
        this.resultCallback = new ResultCallbackStub();
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void notifyFailure() {
        if (callback != null) {
            callback.onFail();
        }
    }

    /**
     * After this runs, callback is null, so notifySuccess and notifyFailure do nothing for any
     * late event.
     */
    private void clearReferences() {
        context = null;
        callback = null;
        timeoutHandler = null;
        serviceConnection = null;
        callbackBinder = null;
        resultCallback = null;
    }

    /**
     * The stub is saved with the service before the activity starts so that a receiver exists when
     * the result comes back. On RemoteException the activity is never launched and failure is
     * reported.
     */
    private void registerCallback() {
        try {
            callbackBinder.saveCallback(resultCallback);
            launchPermissionActivity();
        } catch (RemoteException e) {
            e.printStackTrace();
            notifyFailure();
        }
    }

    private void launchPermissionActivity() {
        Intent intent = new Intent();
        intent.setPackage("com.skt.skaf.OA00018282");
        intent.setAction("com.valralio.service.ACTION_PERMISSION_REQUEST_FOR_IAP");
        intent.putExtra("requester", "InApp");
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Any response counts as success and its data is ignored; any error counts as failure whatever
     * its code.
     */
    private class ResultCallbackStub extends ResultIap.Stub {

        @Override
        public void onError(String productId, int resultCode, String errorString) throws RemoteException {
            notifyFailure();
        }

        @Override
        public void onResponse(String data) throws RemoteException {
            notifySuccess();
        }
    }

    /**
     * A dropped connection is reported as a failure.
     */
    private class ServiceBinder implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            timeoutHandler.cancelTimeout();
            callbackBinder = SavingCallbackRequestBinder.Stub.asInterface(service);
            registerCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            notifyFailure();
        }
    }

    /**
     * Message code 0 is the timeout; it runs on the main looper of the Context given to the
     * constructor.
     */
    private class TimeoutHandler extends Handler {

        protected TimeoutHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                notifyFailure();
            }
        }

        /**
         * Converts seconds to milliseconds, so connect's 10 becomes a 10000 ms delay; zero or a
         * negative value schedules nothing.
         */
        public void scheduleTimeout(int timeoutSec) {
            if (timeoutSec > 0) {
                sendEmptyMessageDelayed(0, timeoutSec * 1000);
            }
        }

        public void cancelTimeout() {
            removeMessages(0);
        }
    }

    /**
     * The timeout is scheduled before binding so that a bind that never completes still ends in
     * onFail.
     */
    public void connect() {
        timeoutHandler.scheduleTimeout(10);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.skt.skaf.OA00018282", "com.valralio.ipc.iap.SavingCallbackService"));
        intent.setAction("com.valralio.ipc.iap.SavingCallbackService.ACTION");
        // The service is started if it is not already running.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must follow connect(), since it unbinds the same ServiceConnection and then drops every
     * reference.
     */
    public void disconnect() {
        context.unbindService(serviceConnection);
        clearReferences();
    }
}
