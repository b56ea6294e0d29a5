/*
 * Manages a client binding to a remote service and the key-exchange handshake run over it,
 * reporting every outcome to a caller-supplied BindResult. bindAsync asks the subclass to bind.
 * When the system connects, ConnectionCallback wraps the binder, generates an RSA key pair, arms a
 * 10-second timeout and sends the public key with the specifier and config. The service answers
 * through HandShakeCallback, which cancels the timeout and either hands the binder and crypto tool
 * to the result or reports refusal and unbinds. Context and result are held weakly, so callbacks
 * are dropped once either has been collected.
 */
package com.valralio.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.valralio.client.exception.ServiceNotFoundException;
import com.valralio.client.iap.BindResult;
import com.valralio.crypto.AsymmetryCryptoInterface;
import com.valralio.crypto.AsymmetryCryptoKey;
import com.valralio.crypto.AsymmetryCryptoTool;
import com.valralio.crypto.RSACrypto;
import com.valralio.ipc.common.ApiConfigData;
import com.valralio.ipc.common.ResultHandShake;
import com.valralio.ipc.iap.RequestBinder;

import java.lang.ref.WeakReference;
import java.security.KeyPair;

public abstract class BindManager {

	/**
	 * Held weakly so the manager does not keep the context alive; every use null-checks it first.
	 */
	private WeakReference<Context> contextRef = null;

	private String specifier = null;

	private ApiConfigData apiConfig = null;

	private ServiceConnection connection = null;

	private ResultHandShake handShake = null;

	private TimeoutHandler timeoutHandler = null;

	/**
	 * Set by bindAsync, which must run before any connection or handshake callback can fire, since
	 * those read it directly.
	 */
	private WeakReference<BindResult> resultRef = null;

	/**
	 * Both this and cryptoTool are non-null only between a successful connection and the next
	 * reset; onCompleted reads cryptoTool.
	 */
	private RequestBinder requestBinder = null;

	private AsymmetryCryptoTool cryptoTool = null;

	/**
	 * Records that bindService was issued, so unbind calls unbindService at most once per bind.
	 */
	private boolean bound = false;

	/**
	 * The callbacks are created once and reused, because unbindService must receive the same
	 * ServiceConnection instance that was bound.
	 */
	protected BindManager(Context context, String specifier, ApiConfigData apiConfig) {
		this.contextRef = new WeakReference<Context>(context);
		this.specifier = specifier;
		this.apiConfig = apiConfig;

		this.connection = new ConnectionCallback();
		this.handShake = new HandShakeCallback();
		this.timeoutHandler = new TimeoutHandler(context);
	}

	private void resetBinding() {
		requestBinder = null;
		cryptoTool = null;
	}

	private void disconnectAndReset() {
		unbind();
		resetBinding();
	}

	/**
	 * When the context has already been collected nothing happens and no callback ever fires; if
	 * bindService throws, bound stays false.
	 */
	public void bindAsync(BindResult result) throws ServiceNotFoundException {
		Context context = contextRef.get();
		if (context != null) {
			resultRef = new WeakReference<BindResult>(result);

			bindService(context, connection);
			bound = true;
		}
	}

	protected abstract void bindService(Context context, ServiceConnection connection)
		throws ServiceNotFoundException;

	public void unbind() {
		Context context = contextRef.get();
		// The binding stays registered before the service connects and after it disconnects.
		if (context != null && bound) {
			context.unbindService(connection);
			bound = false;

			// Drops the binder and crypto tool so a later bind starts with a fresh key pair.
			resetBinding();
		}
	}

	public abstract boolean hasComponent(Context context);

	protected abstract boolean isAllowed();

	private void notifyNotAllowed() {
		BindResult result = resultRef.get();
		if (result != null) {
			result.onNotAllowed();
		}
	}

	private class ConnectionCallback implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			requestBinder = RequestBinder.Stub.asInterface(service);
			if (requestBinder != null) {
				AsymmetryCryptoInterface crypto = RSACrypto.make();
				KeyPair keyPair = crypto.generateKeyPair();
				// Only the private half is stored now; onCompleted fills in the encrypt key from
				// the service's public key.
				AsymmetryCryptoKey key = new AsymmetryCryptoKey(null,
					keyPair.getPrivate());
				cryptoTool = new AsymmetryCryptoTool(key, crypto);
				try {
					// Armed before the call so a service that never answers still yields
					// onTryBindTimeout after 10 seconds.
					timeoutHandler.startTimeout(10);
					requestBinder.requestHandShake(specifier, handShake,
						crypto.getEncodedKey(keyPair.getPublic()), apiConfig);
				} catch (RemoteException e) {
					// The error is only printed; the timeout stays armed, so the caller still gets
					// onTryBindTimeout.
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			BindResult result = resultRef.get();
			if (result != null) {
				result.onDisconnected();
			}

			// Binding state is left as is, so bound stays true and a later unbind still releases
			// it.
			resetBinding();
		}
	}

	private class HandShakeCallback extends ResultHandShake.Stub {

		@Override
		public void onNotAllowed() throws RemoteException {
			timeoutHandler.cancelTimeout();

			notifyNotAllowed();

			disconnectAndReset();
		}

		@Override
		public void onNotPermissionGranted() throws RemoteException {
			timeoutHandler.cancelTimeout();

			BindResult result = resultRef.get();
			if (result != null) {
				result.onPermissionRequired();
			}

			disconnectAndReset();
		}

		@Override
		public void onCompleted(String encodedKey) throws RemoteException {
			timeoutHandler.cancelTimeout();

			// Runs inside the incoming binder call, so the subclass check sees the uid of the
			// process that delivered onCompleted.
			if (isAllowed()) {
				AsymmetryCryptoKey key = cryptoTool.getKey();
				// After this the key decrypts with the local private key and encrypts with the
				// service's public key.
				key.setEncryptKey(cryptoTool.getCrypto().getPublicKey(encodedKey));

				BindResult result = resultRef.get();
				if (result != null) {
					result.onConnected(requestBinder, cryptoTool);
				}
			} else {
				notifyNotAllowed();

				disconnectAndReset();
			}
		}
	}

	/**
	 * Uses message code 0 as its only message, on the main looper, so the timeout callback runs on
	 * the main thread.
	 */
	private class TimeoutHandler extends Handler {

		protected TimeoutHandler(Context context) {
			super(context.getMainLooper());
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				BindResult result = resultRef.get();
				if (result != null) {
					result.onTryBindTimeout();
				}
			}
		}

		public void startTimeout(int timeout) {
			if (timeout > 0) {
				// Seconds become milliseconds: startTimeout(10) posts message 0 after 10000 ms; a
				// zero or negative timeout arms nothing.
				sendEmptyMessageDelayed(0, timeout * 1000);
			}
		}

		public void cancelTimeout() {
			removeMessages(0);
		}
	}
}
