/*
 * Base of one request. It holds the id that keys the dispatcher's request map, and a mode string
 * derived once from the development flag. Subclasses send themselves over the connected binder
 * when the dispatcher calls run.
 */
package com.skplanet.dodo;

import android.os.RemoteException;

import com.valralio.crypto.AsymmetryCryptoTool;
import com.valralio.ipc.iap.RequestBinder;
import com.valralio.ipc.iap.ResultIap;

/**
 * One request to the service, run once the secure channel stands. The mode travels with it.
 */
abstract class Task {

    final String id;
    final String mode;

    Task(boolean developmentMode, String id) {
        this.id = id;
        this.mode = developmentMode ? IapPlugin.DEVELOPMENT_MODE : IapPlugin.RELEASE_MODE;
    }

    /**
     * Sends the request, encrypted with the tool; the service answers through the listener.
     */
    abstract void run(RequestBinder requestBinder, AsymmetryCryptoTool cryptoTool, ResultIap listener) throws RemoteException;
}
