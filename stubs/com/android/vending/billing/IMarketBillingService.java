/*
 * Stand-in for the Market's billing service interface (the Market is not rebuilt here). Its Stub
 * serves an in-process binder only, as the stand-in MarketBillingService hands out.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder from another process gives null here, where AIDL-generated code would wrap
			// it in a Proxy.
			return (IMarketBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
