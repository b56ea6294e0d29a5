/*
 * Binds to a fixed FreePass service component and accepts a finished handshake only when the
 * process delivering it passes a signature check against one allowed fingerprint.
 */
package com.valralio.client.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;

import com.valralio.client.BindManager;
import com.valralio.client.exception.ServiceNotFoundException;
import com.valralio.ipc.common.ApiConfigData;
import com.valralio.security.CountPartVerifier;
import com.valralio.security.VerifierInterface;

import java.util.ArrayList;
import java.util.List;

class FreePassBindManager extends BindManager {

	private VerifierInterface verifier = null;

	public FreePassBindManager(Context context, String specifier, ApiConfigData apiConfig) {
		super(context, specifier, apiConfig);

		// The fingerprint list given to CountPartVerifier; isAllowed accepts only callers it
		// matches.
		List<String> signatures = new ArrayList<String>();
		signatures.add("be4082453e06da85fcd8ca54610d9afc4a67fafd");
		verifier = new CountPartVerifier(context, signatures);
	}

	@Override
	protected void bindService(Context context, ServiceConnection connection)
		throws ServiceNotFoundException {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.skt.skaf.OA00018282",
			"com.valralio.ipc.iap.FreePassService"));
		intent.setAction("com.valralio.ipc.iap.FreePassService.ACTION");
		// Resolving first turns a missing service into ServiceNotFoundException rather than a
		// bindService call that cannot connect.
		if (context.getPackageManager().resolveService(intent, 0) != null) {
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} else {
			throw new ServiceNotFoundException(
				"FreePassService(IAP) is not existed in OneStore Service!!");
		}
	}

	@Override
	protected boolean isAllowed() {
		// Called from the handshake callback, so getCallingUid is the uid of the process sending
		// the completion.
		return verifier.isValid(Binder.getCallingUid());
	}

	@Override
	public boolean hasComponent(Context context) {
		// Builds the same intent as bindService; the two must change together or the check and the
		// bind will disagree.
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.skt.skaf.OA00018282",
			"com.valralio.ipc.iap.FreePassService"));
		intent.setAction("com.valralio.ipc.iap.FreePassService.ACTION");
		if (context.getPackageManager().resolveService(intent, 0) == null) {
			return false;
		}
		return true;
	}
}
