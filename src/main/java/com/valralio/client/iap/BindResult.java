/*
 * Callback interface that TaskDispatcher.Request implements to learn how a bind ended. onConnected
 * hands over the binder and the crypto tool for that connection.
 */
package com.valralio.client.iap;

import com.valralio.crypto.AsymmetryCryptoTool;
import com.valralio.ipc.iap.RequestBinder;

/**
 * Outcome of BindManager.bindAsync. Exactly one of these is called for a bind attempt, except that
 * onDisconnected may follow onConnected.
 */
public interface BindResult {

	void onConnected(RequestBinder requestBinder, AsymmetryCryptoTool cryptoTool);

	void onDisconnected();

	void onNotAllowed();

	void onPermissionRequired();

	void onTryBindTimeout();
}
