/*
 * Sends a ResultIap callback binder to the other side, whose implementation receives it as a
 * callable ResultIap. saveCallback on SavingCallbackRequestBinderProxy is a blocking transaction.
 * It waits while the receiver's Stub.onTransact turns the binder back into a ResultIap and passes
 * it to the subclass's saveCallback. The reply carries only an exception header, which the proxy
 * checks before returning.
 */
package com.valralio.ipc.iap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SavingCallbackRequestBinder extends IInterface {

    void saveCallback(ResultIap resultListener) throws RemoteException;

    public static abstract class Stub extends Binder implements com.valralio.ipc.iap.SavingCallbackRequestBinder {
        private static class SavingCallbackRequestBinderProxy implements com.valralio.ipc.iap.SavingCallbackRequestBinder {
            private IBinder remote;

            SavingCallbackRequestBinderProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }
            /**
             * Process-wide fallback shared by every proxy, written only by Stub.setDefaultImpl.
             */
            public static com.valralio.ipc.iap.SavingCallbackRequestBinder defaultImpl;

            @Override
            public void saveCallback(ResultIap resultListener) throws RemoteException {
                Parcel __data = Parcel.obtain();
                Parcel __reply = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("com.valralio.ipc.iap.SavingCallbackRequestBinder");
                    // Writes the listener's binder, or null for a null listener; onTransact reads
                    // it back with readStrongBinder.
                    __data.writeStrongInterface(resultListener);
                    // Flag 0 makes the caller wait until the receiver has run saveCallback and
                    // written the reply.
                    boolean _status = remote.transact(Stub.TRANSACTION_saveCallback, __data, __reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().saveCallback(resultListener);
                        return;
                    }
                    // Rethrows any exception the receiver recorded; a normal return means the call
                    // completed on the other side.
                    __reply.readException();

                } finally {
                    __reply.recycle();
                    __data.recycle();
                }
            }


        }

        private static final String DESCRIPTOR = "com.valralio.ipc.iap.SavingCallbackRequestBinder";
        static final int TRANSACTION_saveCallback = (Binder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface in the same process return this object
            // itself.
            this.attachInterface(this, DESCRIPTOR);

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static com.valralio.ipc.iap.SavingCallbackRequestBinder asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local match skips the proxy and its parceling.
            if (iin != null && iin instanceof com.valralio.ipc.iap.SavingCallbackRequestBinder) {
                return (com.valralio.ipc.iap.SavingCallbackRequestBinder) iin;
            }
            return new SavingCallbackRequestBinderProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel _data, Parcel _reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    _reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_saveCallback: {
                    _data.enforceInterface(DESCRIPTOR);
                    // A null binder, sent for a null listener, gives a null ResultIap here.
                    ResultIap _arg0 = com.valralio.ipc.iap.ResultIap.Stub.asInterface(_data.readStrongBinder());
                    this.saveCallback(_arg0);
                    // Written only after saveCallback returns normally; this header is what the
                    // proxy's readException checks.
                    _reply.writeNoException();
                    return true;
                }

            }
            return super.onTransact(code, _data, _reply, flags);
        }
        public static boolean setDefaultImpl(SavingCallbackRequestBinder impl) {
            // Only the first non-null implementation is stored; later calls return false.
            if ((SavingCallbackRequestBinder.Stub.SavingCallbackRequestBinderProxy.defaultImpl == null) && (impl != null)) {
                SavingCallbackRequestBinder.Stub.SavingCallbackRequestBinderProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static SavingCallbackRequestBinder getDefaultImpl() {
            return SavingCallbackRequestBinder.Stub.SavingCallbackRequestBinderProxy.defaultImpl;
        }
    }

    /**
     * No-op implementation with a null binder, usable as the setDefaultImpl fallback.
     */
    class Default implements com.valralio.ipc.iap.SavingCallbackRequestBinder {
        @Override
        public void saveCallback(ResultIap resultListener) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
