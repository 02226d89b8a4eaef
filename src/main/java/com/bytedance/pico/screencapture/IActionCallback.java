/*
 * Carries a result callback across a Binder boundary. A caller passes an int code and gets back a
 * Bundle filled in by the callee, so the Bundle travels only from callee to caller. Stub is the
 * receiving side: it unpacks transactions and calls onCallback, while Proxy packs the same call
 * into a Parcel for a remote object. asInterface chooses between a local object and a Proxy. A
 * process-wide fallback set through setDefaultImpl is used when the remote does not handle the
 * transaction, and Default does nothing.
 */
package com.bytedance.pico.screencapture;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IActionCallback extends IInterface {
    void onCallback(int code, Bundle message) throws RemoteException;


    abstract class Stub extends Binder implements IActionCallback {
        private static final String DESCRIPTOR = "com.bytedance.pico.screencapture.IActionCallback";
        /**
         * Must equal the code Proxy sends; 1 is the first user transaction code.
         */
        static final int TRANSACTION_onCallback = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object when caller and callee share a process.
            attachInterface(this, DESCRIPTOR);
        }


        public static IActionCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                // A local match is returned directly, so in-process calls skip parceling; anything
                // else is wrapped in a Proxy. A null binder gives null.
                return (iface != null && iface instanceof IActionCallback) ? (IActionCallback) iface : new IActionCallback.Stub.Proxy(obj);
            }

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCallback:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The message is not read from data. The callee fills a fresh Bundle, which is
                    // then written back after the flag 1 so Proxy knows a value follows.
                    Bundle _arg1 = new Bundle();
                    onCallback(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IActionCallback {
            public static IActionCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onCallback(int code, Bundle message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(code);
                    // Flags 0 makes this a blocking two-way call. The fallback runs only when
                    // transact returns false and a default is set.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onCallback, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCallback(code, message);
                        return;
                    }

                    reply.readException();
                    // The caller's message must be non-null, because when the flag is non-zero its
                    // contents are replaced by the Bundle the callee filled.
                    if (0 != reply.readInt()) {
                        message.readFromParcel(reply);
                    }

                } finally {
                    // Both parcels go back to the pool on every exit, including the early fallback
                    // return.
                    reply.recycle();
                    data.recycle();

                }

            }


        }

        public static boolean setDefaultImpl(IActionCallback impl) {
            // Any second call throws, even one passing null. A null impl on the first call just
            // returns false and leaves no fallback.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }

        }


        public static IActionCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }


    }

    class Default implements IActionCallback {

        public Default() {
        }

        @Override
        public void onCallback(int code, Bundle message) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // No binder backs this no-op object, so code that parcels it via asBinder sends null.
            return null;
        }

    }


}
