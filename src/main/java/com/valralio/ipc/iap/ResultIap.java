/*
 * Defines the callback through which the other side returns the outcome of a command: either a
 * JSON response, or an error made of rid, errorCode and errorMsg. Stub.asInterface wraps a remote
 * binder in ResultIapProxy, which sends each callback one-way in a parcel. Stub.onTransact on the
 * receiving side reads the parcel back by transaction code and invokes the subclass's method. A
 * failed transaction falls back to a process-wide default registered once through setDefaultImpl.
 */
package com.valralio.ipc.iap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultIap extends IInterface {

    void onResponse(String responseJson) throws RemoteException;


    void onError(String rid, int errorCode, String errorMsg) throws RemoteException;


    public static abstract class Stub extends Binder implements com.valralio.ipc.iap.ResultIap {
        public Stub() {
            // Registers this object under the interface name so that asInterface in the same
            // process returns it directly.
            this.attachInterface(this, "com.valralio.ipc.iap.ResultIap");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static com.valralio.ipc.iap.ResultIap asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.valralio.ipc.iap.ResultIap");

            // A match means caller and receiver share a process, so calls skip parceling.
            if ((null != iin) && (iin instanceof com.valralio.ipc.iap.ResultIap)) {
                return ((com.valralio.ipc.iap.ResultIap) iin);
            }
            return new ResultIapProxy(obj);
        }

        private static class ResultIapProxy implements ResultIap {
            private IBinder remote;
            /**
             * Shared by all proxies of this interface in the process.
             */
            public static ResultIap defaultImpl;

            ResultIapProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResponse(String responseJson) throws RemoteException {
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("com.valralio.ipc.iap.ResultIap");

                    __data.writeString(responseJson);
                    // One-way, so there is no reply parcel and no waiting. If transact reports
                    // false, the default implementation gets the call, or the call is dropped when
                    // none is set.
                    boolean _status = remote.transact(TRANSACTION_onResponse, __data, null, FLAG_ONEWAY);

                    if (!_status) {
                        if (null != Stub.getDefaultImpl()) {
                            Stub.getDefaultImpl().onResponse(responseJson);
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
            public void onError(String rid, int errorCode, String errorMsg) throws RemoteException {
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("com.valralio.ipc.iap.ResultIap");

                    // The order rid, errorCode, errorMsg must match the reads in onTransact.
                    __data.writeString(rid);
                    __data.writeInt(errorCode);
                    __data.writeString(errorMsg);
                    boolean _status = remote.transact(TRANSACTION_onError, __data, null, FLAG_ONEWAY);

                    if (!_status) {
                        if (null != Stub.getDefaultImpl()) {
                            Stub.getDefaultImpl().onError(rid, errorCode, errorMsg);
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

        /**
         * FIRST_CALL_TRANSACTION is 1, so onResponse uses code 2 and onError uses code 1. Proxy
         * and onTransact agree because both refer to these constants.
         */
        static final int TRANSACTION_onResponse   = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onError      = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public static boolean setDefaultImpl(com.valralio.ipc.iap.ResultIap impl) {
            // Only the first non-null implementation is stored; later calls return false.
            if (ResultIapProxy.defaultImpl == null && impl != null) {
                ResultIapProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.valralio.ipc.iap.ResultIap getDefaultImpl() {
            return ResultIapProxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.valralio.ipc.iap.ResultIap");
                    return true;
                }

                case TRANSACTION_onResponse: {
                    data.enforceInterface("com.valralio.ipc.iap.ResultIap");

                    String _arg0 = data.readString();
                    this.onResponse(_arg0);

                    return true;
                }

                // Reads the three values in the order the proxy wrote them.
                case TRANSACTION_onError: {
                    data.enforceInterface("com.valralio.ipc.iap.ResultIap");

                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.onError(_arg0, _arg1, _arg2);

                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * No-op implementation whose asBinder returns null, usable as the setDefaultImpl fallback.
     */
    class Default implements com.valralio.ipc.iap.ResultIap {
        @Override
        public void onResponse(String responseJson) throws RemoteException {
        }

        @Override
        public void onError(String rid, int errorCode, String errorMsg) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
