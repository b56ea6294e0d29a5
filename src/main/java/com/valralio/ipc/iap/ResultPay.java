/*
 * Delivers the outcome of an operation back across a Binder connection, either as a JSON result or
 * as a cancellation. For binders from another process, Stub.asInterface hands out a
 * ResultPayProxy, which sends each callback one-way. Stub.onTransact reads the transaction code
 * and calls onResult or onCancel on the concrete subclass. Failed transactions go to a default
 * implementation registered once through setDefaultImpl.
 */
package com.valralio.ipc.iap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultPay extends IInterface {
    /**
     * <p>
     * Called when the result of iap operation is received
     *
     * @param pmsJson the result as JSON
     */
    void onResult(String pmsJson) throws RemoteException;

    /**
     * <p>
     * Called when User canceled the iap operation
     */
    void onCancel() throws RemoteException;


    public static abstract class Stub extends Binder implements com.valralio.ipc.iap.ResultPay {
        private static class ResultPayProxy implements com.valralio.ipc.iap.ResultPay {
            private IBinder remote;
            /**
             * Shared fallback for every proxy in the process, set only by Stub.setDefaultImpl.
             */
            public static com.valralio.ipc.iap.ResultPay defaultImpl;

            ResultPayProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(String pmsJson) throws RemoteException {
                // Pooled parcel, returned in finally whether or not transact throws.
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("com.valralio.ipc.iap.ResultPay");
                    __data.writeString(pmsJson);
                    // One-way, so there is no reply parcel and no wait. A false status hands the
                    // call to the default implementation if one is set and otherwise drops it
                    // silently.
                    boolean _status = remote.transact(TRANSACTION_onResult, __data, null, FLAG_ONEWAY);

                    if (!_status) {
                        if (null != Stub.getDefaultImpl()) {
                            Stub.getDefaultImpl().onResult(pmsJson);
                            return;
                        } else {
                            return;
                        }
                    }
                } finally {
                    __data.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("com.valralio.ipc.iap.ResultPay");
                    // Only the interface token is sent, since onCancel takes no arguments.
                    boolean _status = remote.transact(TRANSACTION_onCancel, __data, null, FLAG_ONEWAY);

                    if (!_status) {
                        if (null != Stub.getDefaultImpl()) {
                            Stub.getDefaultImpl().onCancel();
                            return;
                        } else {
                            return;
                        }
                    }
                } finally {
                    __data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.valralio.ipc.iap.ResultPay";
        /**
         * Codes 1 and 2 (FIRST_CALL_TRANSACTION plus 0 and 1) link each proxy method to its case
         * in onTransact.
         */
        static final int TRANSACTION_onResult = (Binder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onCancel = (Binder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface in the same process return this object
            // instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.valralio.ipc.iap.ResultPay asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // Non-null means the binder is local, so calls run directly without parceling.
            if ((null != iin) && (iin instanceof com.valralio.ipc.iap.ResultPay)) {
                return ((com.valralio.ipc.iap.ResultPay) iin);

            }
            return new ResultPayProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onResult: {
                    // Rejects a parcel whose interface token differs from DESCRIPTOR before
                    // reading pmsJson.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onResult(_arg0);
                    return true;
                }

                case TRANSACTION_onCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            // Other codes fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(com.valralio.ipc.iap.ResultPay impl) {
            // Keeps the first non-null implementation only; any later or null argument returns
            // false.
            if (ResultPayProxy.defaultImpl == null && impl != null) {
                ResultPayProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.valralio.ipc.iap.ResultPay getDefaultImpl() {
            return ResultPayProxy.defaultImpl;
        }
    }

    /**
     * No-op implementation with a null binder, suited as the setDefaultImpl fallback.
     */
    class Default implements com.valralio.ipc.iap.ResultPay {
        @Override
        public void onResult(String pmsJson) throws RemoteException {
        }

        @Override
        public void onCancel() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
