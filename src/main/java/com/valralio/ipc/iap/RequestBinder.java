/*
 * Defines the request channel a client uses to reach a service over Binder: fetching an id,
 * starting a handshake, obtaining an Intent and sending a command. Results come back through
 * ResultHandShake or ResultIap callback binders passed as arguments. Stub.asInterface gives a
 * client a RequestBinderProxy that writes arguments into a parcel in a fixed order, and the
 * server's Stub.onTransact reads them back in that same order before calling its own
 * implementation. getUniqueId and makeIntent wait for a reply parcel, while requestHandShake and
 * requestCommand are one-way and report only through their listeners.
 */
package com.valralio.ipc.iap;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.valralio.ipc.common.ApiConfigData;
import com.valralio.ipc.common.ResultHandShake;

public interface RequestBinder extends IInterface {

    String getUniqueId(String clientPackageName) throws RemoteException;

    void requestHandShake(String clientPackageName, ResultHandShake resultListener, String clientPublicKey, ApiConfigData apiConfigData) throws RemoteException;

    Intent makeIntent(String command, ResultIap resultListener, String extraData) throws RemoteException;

    void requestCommand(String command, ResultIap resultListener, String productId, String extraData) throws RemoteException;


    public static abstract class Stub extends Binder implements com.valralio.ipc.iap.RequestBinder {
        private static class RequestBinderProxy implements com.valralio.ipc.iap.RequestBinder {
            private IBinder remote;
            /**
             * One fallback shared by every proxy in the process, set at most once through
             * Stub.setDefaultImpl.
             */
            public static com.valralio.ipc.iap.RequestBinder defaultImpl;
            RequestBinderProxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getUniqueId(String clientPackageName) throws RemoteException {
                // Two pooled parcels are used, one for the arguments and one for the server's
                // reply; both are recycled in finally.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("com.valralio.ipc.iap.RequestBinder");
                    _data.writeString(clientPackageName);
                    // Flag 0 makes this a blocking call that waits for the server to fill the
                    // reply.
                    boolean _status = remote.transact(Stub.TRANSACTION_getUniqueId, _data, _reply, 0);
                    // If transact reports false and a default exists, the default's answer is
                    // returned instead of reading the reply.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUniqueId(clientPackageName);
                    }
                    // Rethrows an exception the server recorded in the reply. Otherwise it
                    // consumes the header written by writeNoException so that the following string
                    // can be read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void requestHandShake(String clientPackageName, ResultHandShake resultListener, String clientPublicKey, ApiConfigData apiConfigData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.valralio.ipc.iap.RequestBinder");
                    _data.writeString(clientPackageName);
                    // Sends the callback's binder so the server can call back into this process. A
                    // null listener is sent as a null binder and arrives as null on the server.
                    _data.writeStrongBinder(resultListener != null ? resultListener.asBinder() : null);
                    _data.writeString(clientPublicKey);
                    // A marker int tells the reader whether an ApiConfigData follows: 1 followed
                    // by its two strings, or 0 alone. For example, a null config writes only 0,
                    // and onTransact sets the argument to null without touching CREATOR.
                    if (apiConfigData != null) {
                        _data.writeInt(1);
                        apiConfigData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way, so the call returns once the parcel is sent and any result arrives
                    // only through resultListener.
                    boolean _status = remote.transact(Stub.TRANSACTION_requestHandShake, _data, null, FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().requestHandShake(clientPackageName, resultListener, clientPublicKey, apiConfigData);
                        return;

                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public Intent makeIntent(String command, ResultIap resultListener, String extraData) throws android.os.RemoteException {
                Parcel __data = Parcel.obtain();
                Parcel __reply = Parcel.obtain();
                Intent _result;
                try {
                    __data.writeInterfaceToken("com.valralio.ipc.iap.RequestBinder");
                    __data.writeString(command);
                    __data.writeStrongBinder(resultListener != null ? resultListener.asBinder() : null);
                    __data.writeString(extraData);
                    boolean _status = remote.transact(Stub.TRANSACTION_makeIntent, __data, __reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().makeIntent(command, resultListener, extraData);
                    }
                    __reply.readException();
                    // The reply holds 1 followed by an Intent, or 0 when the server returned null,
                    // matching what onTransact writes.
                    if ((0 != __reply.readInt())) {
                        _result = Intent.CREATOR.createFromParcel(__reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    __reply.recycle();
                    __data.recycle();
                }
                return _result;
            }

            @Override
            public void requestCommand(String command, ResultIap resultListener, String productId, String extraData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.valralio.ipc.iap.RequestBinder");
                    _data.writeString(command);
                    // writeStrongInterface writes the listener's binder, or null. The server reads
                    // it back with readStrongBinder.
                    _data.writeStrongInterface(resultListener);
                    _data.writeString(productId);
                    _data.writeString(extraData);
                    boolean _status = remote.transact(Stub.TRANSACTION_requestCommand, _data, null, FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().requestCommand(command, resultListener, productId, extraData);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.valralio.ipc.iap.RequestBinder";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static com.valralio.ipc.iap.RequestBinder asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Returns the local object itself when the binder belongs to this process, so calls
            // skip parceling; otherwise the binder is wrapped in a proxy.
            if (((iin != null) && (iin instanceof com.valralio.ipc.iap.RequestBinder))) {
                return ((com.valralio.ipc.iap.RequestBinder) iin);
            }
            return new RequestBinderProxy(obj);
        }

        /**
         * Codes 1 to 4 tie each proxy method to its case in onTransact, so both sides must use the
         * same numbers.
         */
        static final int TRANSACTION_requestHandShake = 1;
        static final int TRANSACTION_getUniqueId = 2;
        static final int TRANSACTION_makeIntent = 3;
        static final int TRANSACTION_requestCommand = 4;


        @Override
        public boolean onTransact(int code, Parcel data, Parcel _reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    _reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_requestHandShake:
                    // Rejects a parcel whose interface token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Turns the received binder back into a callable ResultHandShake: a proxy when
                    // it comes from another process, or null if none was sent.
                    ResultHandShake _arg1 = com.valralio.ipc.common.ResultHandShake.Stub.asInterface(data.readStrongBinder());
                    String _arg2 = data.readString();
                    ApiConfigData _arg3;
                    if (0 != data.readInt()) {
                        _arg3 = ApiConfigData.CREATOR.createFromParcel(data);
                    } else {
                        _arg3 = null;
                    }
                    this.requestHandShake(_arg0, _arg1, _arg2, _arg3);
                    return true;
                case TRANSACTION_getUniqueId:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_2 = data.readString();
                    String _result = this.getUniqueId(_arg0_2);
                    // Must be written before the result so that the proxy's readException finds
                    // the header it expects.
                    _reply.writeNoException();
                    _reply.writeString(_result);
                    return true;

                case TRANSACTION_makeIntent:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_3 = data.readString();
                    ResultIap _arg1_2 = com.valralio.ipc.iap.ResultIap.Stub.asInterface(data.readStrongBinder());
                    String _arg2_2 = data.readString();
                    Intent _result_2 = this.makeIntent(_arg0_3, _arg1_2, _arg2_2);
                    _reply.writeNoException();
                    if ((_result_2 != null)) {
                        _reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Intent as a return value.
                        _result_2.writeToParcel(_reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        _reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_requestCommand:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_4 = data.readString();
                    ResultIap _arg1_3 = com.valralio.ipc.iap.ResultIap.Stub.asInterface(data.readStrongBinder());
                    String _arg2_3 = data.readString();
                    String _arg3_2 = data.readString();
                    // No reply is written for this one-way call; the implementation answers
                    // through the listener.
                    this.requestCommand(_arg0_4, _arg1_3, _arg2_3, _arg3_2);
                    return true;
            }
            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, _reply, flags);
        }

        public static boolean setDefaultImpl(RequestBinder impl) {
            // Keeps only the first non-null implementation; later calls return false and change
            // nothing.
            if ((RequestBinderProxy.defaultImpl == null) && (impl != null)) {
                RequestBinderProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static RequestBinder getDefaultImpl() {
            return RequestBinderProxy.defaultImpl;
        }
    }

    /**
     * No-op implementation: queries return null and one-way requests do nothing, so it suits a
     * setDefaultImpl fallback.
     */
    class Default implements com.valralio.ipc.iap.RequestBinder {
        @Override
        public String getUniqueId(String clientPackageName) throws RemoteException {
            return null;
        }

        @Override
        public void requestHandShake(String clientPackageName, ResultHandShake resultListener, String clientPublicKey, ApiConfigData apiConfigData) throws RemoteException {
        }

        @Override
        public Intent makeIntent(String command, ResultIap resultListener, String extraData) throws RemoteException {
            return null;
        }

        @Override
        public void requestCommand(String command, ResultIap resultListener, String productId, String extraData) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
