/*
 * Delivers a status update, made of a package name and an int status, from a service to a listener
 * in another process. Proxy writes the two values into a Parcel under transaction code 1, and
 * Stub.onTransact reads them back in the same order before calling onCallback on the local
 * listener. asInterface decides whether a binder is local or needs a Proxy. A static fallback set
 * once through setDefaultImpl covers codes the remote does not handle, and Default ignores every
 * update.
 */
package com.bytedance.pico.screencapture;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStatusCallback extends IInterface {
    void onCallback(String packageName, int status) throws RemoteException;



    abstract class Stub extends Binder implements IStatusCallback {
        private static final String DESCRIPTOR = "com.bytedance.pico.screencapture.IStatusCallback";
        static final int TRANSACTION_onCallback = 1;

        public Stub() {
            // Registering the descriptor lets asInterface return this object itself to in-process
            // callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return (iface != null && iface instanceof IStatusCallback) ? (IStatusCallback) iface : new IStatusCallback.Stub.Proxy(obj);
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
                    // The string must be read before the int because Proxy writes packageName
                    // first.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    onCallback(_arg0, _arg1);
                    // Nothing is returned besides the no-exception marker, which Proxy's
                    // readException consumes.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }

        }

        private static class Proxy implements IStatusCallback {
            /**
             * Shared by all proxies of this interface in the process, and set only through
             * setDefaultImpl.
             */
            public static IStatusCallback sDefaultImpl;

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

            public void onCallback(String packageName, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(status);
                    // The call waits for the listener to finish, since flags 0 is not one-way. The
                    // default handles it only when transact returns false.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onCallback, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCallback(packageName, status);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

        }

        public static boolean setDefaultImpl(IStatusCallback impl) {
            // Throws on any call after a fallback is stored, so the fallback cannot be replaced or
            // cleared here.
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

        public static IStatusCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

    }

    class Default implements IStatusCallback {

        public void onCallback(String packageName, int status) throws RemoteException {
        }

        public IBinder asBinder() {
            // No binder backs this object, so code that parcels it via asBinder sends null.
            return null;
        }


    }


}
