/*
 * Defines the callback a client hands to the server so the server can report how a handshake
 * ended, together with the Binder plumbing for both ends. A caller in another process gets a
 * ResultHandShakeProxy from Stub.asInterface, which packs each callback into a parcel and sends it
 * one-way. On the receiving side, Stub.onTransact unpacks the parcel by transaction code and calls
 * the matching method of a concrete Stub subclass. When a transaction reports failure, the proxy
 * falls back to a process-wide default that is set once through setDefaultImpl.
 */
package com.valralio.ipc.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <p>
 * Binder for receiving the result of handshake request from server.
 */
public interface ResultHandShake extends IInterface {

    /**
     * <p>
     * Called when handshaking completed with server.
     *
     * @param extData server data
     */
    void onCompleted(String extData) throws RemoteException;

    /**
     * <p>
     * Called when client is not allowed to use API
     */
    void onNotAllowed() throws RemoteException;

    /**
     * <p>
     * Calls when client has not been granted the proper permission
     */
    void onNotPermissionGranted() throws RemoteException;


    public static abstract class Stub extends Binder implements com.valralio.ipc.common.ResultHandShake {
        private static class ResultHandShakeProxy implements com.valralio.ipc.common.ResultHandShake {
            private IBinder remote;
            /**
             * Shared by every proxy of this interface in the process, and written only by
             * Stub.setDefaultImpl.
             */
            public static com.valralio.ipc.common.ResultHandShake defaultImpl;

            ResultHandShakeProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCompleted(String extData) throws RemoteException {
                // The parcel comes from a pool and goes back in the finally block, even when
                // transact throws.
                Parcel __data = Parcel.obtain();
                try {
                    // The token must equal DESCRIPTOR, because onTransact calls enforceInterface
                    // on it before reading the string.
                    __data.writeInterfaceToken("com.valralio.ipc.common.ResultHandShake");
                    __data.writeString(extData);
                    // FLAG_ONEWAY makes the call return without waiting for the receiver, so no
                    // reply parcel is passed and nothing comes back. If transact reports false,
                    // the call goes to the default implementation when one is set and is otherwise
                    // dropped without error.
                    boolean _status = remote.transact(Stub.TRANSACTION_onCompleted, __data, null, FLAG_ONEWAY);
                    if (!_status) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onCompleted(extData);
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
            public void onNotAllowed() throws RemoteException {
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("com.valralio.ipc.common.ResultHandShake");
                    boolean _status = remote.transact(Stub.TRANSACTION_onNotAllowed, __data, null, FLAG_ONEWAY);
                    if (!_status) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onNotAllowed();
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
            public void onNotPermissionGranted() throws RemoteException {
                Parcel __data = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("com.valralio.ipc.common.ResultHandShake");
                    boolean _status = remote.transact(Stub.TRANSACTION_onNotPermissionGranted, __data, null, FLAG_ONEWAY);
                    if (!_status) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onNotPermissionGranted();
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

        private static final String DESCRIPTOR = "com.valralio.ipc.common.ResultHandShake";
        /**
         * The codes 1 to 3 must be the same on sender and receiver, because onTransact dispatches
         * on exactly these values.
         */
        static final int TRANSACTION_onCompleted = 1;
        static final int TRANSACTION_onNotAllowed = 2;
        static final int TRANSACTION_onNotPermissionGranted = 3;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface can return it directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static com.valralio.ipc.common.ResultHandShake asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so callers get the object
            // itself and calls run directly without parceling. Otherwise the binder is wrapped in
            // a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if ((null != iin) && (iin instanceof com.valralio.ipc.common.ResultHandShake)) {
                return ((com.valralio.ipc.common.ResultHandShake) iin);
            }
            return new ResultHandShakeProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onCompleted(_arg0);
                    return true;
                }
                case TRANSACTION_onNotAllowed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onNotAllowed();
                    return true;
                }
                case TRANSACTION_onNotPermissionGranted: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onNotPermissionGranted();
                    return true;
                }
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(com.valralio.ipc.common.ResultHandShake impl) {
            // Only the first non-null implementation is kept. Any later call, or a null argument,
            // leaves the field unchanged and returns false.
            if (ResultHandShakeProxy.defaultImpl == null && impl != null) {
                ResultHandShakeProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.valralio.ipc.common.ResultHandShake getDefaultImpl() {
            return ResultHandShakeProxy.defaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null; it can serve as the fallback passed to
     * setDefaultImpl.
     */
    class Default implements com.valralio.ipc.common.ResultHandShake {
        @Override
        public void onCompleted(String extData) throws RemoteException {
        }

        @Override
        public void onNotAllowed() throws RemoteException {
        }

        @Override
        public void onNotPermissionGranted() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
