/*
 * Picks the bind manager for whichever service the store app holds. It tries IapService first,
 * then FreePassService, and throws when neither component exists. Each manager gets the caller's
 * specifier and an ApiConfigData built from the app's package name and the service name.
 */
package com.valralio.client.iap;

import android.content.Context;

import com.valralio.client.BindManager;
import com.valralio.client.exception.ServiceNotFoundException;
import com.valralio.ipc.common.ApiConfigData;

public class BindManagerFactory {

	private BindManagerFactory() {}

	/**
	 * Returns the manager of IapService when the store app holds it, else that of FreePassService.
	 */
	public static BindManager create(Context context, String specifier) throws ServiceNotFoundException {
		BindManager manager = new IapBindManager(context, specifier,
			new ApiConfigData(context.getPackageName(), "IapService"));
		if (manager.hasComponent(context)) {
			return manager;
		}
		manager = new FreePassBindManager(context, specifier,
			new ApiConfigData(context.getPackageName(), "FreePassService"));
		if (manager.hasComponent(context)) {
			return manager;
		}
		throw new ServiceNotFoundException("No IAP service is in the store app");
	}
}
