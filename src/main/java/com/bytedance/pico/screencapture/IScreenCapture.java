/*
 * Defines a four-call remote service. checkStatus asks for an int status for a package name,
 * register/unregisterStatusCallback add or remove an IStatusCallback listener, and sendCommand
 * sends a Bundle command with an IActionCallback for the reply. Proxy turns each call into a
 * Parcel sent under a numbered transaction code, and Stub.onTransact reads the same fields in the
 * same order and dispatches to the implementation, so both sides must change together. Callbacks
 * cross as binders and are rebuilt with the callback types' asInterface on the receiving side. A
 * shared static fallback is tried when the remote does not handle a code, and Default is a no-op
 * implementation.
 */
package com.bytedance.pico.screencapture;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScreenCapture extends IInterface {
    int checkStatus(String packageName) throws RemoteException;

    void registerStatusCallback(IStatusCallback callback) throws RemoteException;

    void unregisterStatusCallback(IStatusCallback callback) throws RemoteException;

    void sendCommand(Bundle cmd, IActionCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IScreenCapture {
        private static final String DESCRIPTOR = "com.bytedance.pico.screencapture.IScreenCapture";
        /**
         * These four codes are the wire contract between Proxy and onTransact; renumbering one
         * side alone sends calls to the wrong method.
         */
        static final int TRANSACTION_checkStatus = 1;
        static final int TRANSACTION_registerStatusCallback = 2;
        static final int TRANSACTION_unregisterStatusCallback = 3;
        static final int TRANSACTION_sendCommand = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IScreenCapture interface, generating a proxy if needed.
         */
        public static IScreenCapture asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return (iface != null && iface instanceof IScreenCapture) ? (IScreenCapture) iface : new IScreenCapture.Stub.Proxy(obj);
            }

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token, then reads arguments in exactly the order
         * Proxy wrote them, and writes writeNoException before any result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query from the binder framework with this interface's name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checkStatus:
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int _result = checkStatus(packageName);
                    reply.writeNoException();
                    // The int status follows the no-exception marker, and Proxy reads them in that
                    // order.
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_registerStatusCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the caller yields a null callback here, and an in-process
                    // binder yields the caller's own object rather than a proxy.
                    IStatusCallback registeredCallback = IStatusCallback.Stub.asInterface(data.readStrongBinder());
                    registerStatusCallback(registeredCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterStatusCallback:
                    data.enforceInterface(DESCRIPTOR);
                    IStatusCallback unregisteredCallback = IStatusCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterStatusCallback(unregisteredCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendCommand:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle cmd;
                    // A leading 0 means the caller sent no command, so the implementation may
                    // receive null; any other value means a Bundle follows.
                    if (0 != data.readInt()) {
                        cmd = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        cmd = null;
                    }

                    // The callback binder comes after the optional Bundle, matching the write
                    // order in Proxy's sendCommand.
                    IActionCallback actionCallback = IActionCallback.Stub.asInterface(data.readStrongBinder());
                    sendCommand(cmd, actionCallback);
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the framework's own codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }

        }

        private static class Proxy implements IScreenCapture {
            /**
             * Static, so one fallback serves every Proxy of this interface in the process.
             */
            public static IScreenCapture sDefaultImpl;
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

            public int checkStatus(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();


                int _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    // Example: if the remote returns false for this code and a default is set, the
                    // default's checkStatus result is returned directly and the reply parcel is
                    // never read.
                    if (!this.mRemote.transact(Stub.TRANSACTION_checkStatus, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().checkStatus(packageName);
                        return _result;
                    }

                    reply.readException();
                    // readException rethrows an exception the remote reported; the status is read
                    // only when there is none.
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();

                }

                // The parcels are already recycled here; _result was copied out before the finally
                // block ran.
                return _result;
            }

            public void registerStatusCallback(IStatusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is sent as a null binder, which Stub turns back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!this.mRemote.transact(Stub.TRANSACTION_registerStatusCallback, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerStatusCallback(callback);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();

                }

            }

            public void unregisterStatusCallback(IStatusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!this.mRemote.transact(Stub.TRANSACTION_unregisterStatusCallback, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unregisterStatusCallback(callback);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();

                }

            }

            public void sendCommand(Bundle cmd, IActionCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Example: a null cmd writes only 0, so the Stub skips Bundle creation and
                    // passes null; a non-null cmd writes 1 and then its contents.
                    if (cmd != null) {
                        data.writeInt(1);
                        cmd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!this.mRemote.transact(Stub.TRANSACTION_sendCommand, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendCommand(cmd, callback);
                        return;
                    }

                    // The call blocks until the remote's sendCommand returns. Any answer sent
                    // through callback is a separate call on IActionCallback.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();

                }

            }
        }

        /**
         * Only the first non-null impl sticks; a later call throws whether or not its argument is
         * null.
         */
        public static boolean setDefaultImpl(IScreenCapture impl) {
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

        public static IScreenCapture getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    class Default implements IScreenCapture {

        public Default() {
        }

        public int checkStatus(String packageName) throws RemoteException {
            // Returns 0 for every package regardless of input.
            return 0;
        }

        public void registerStatusCallback(IStatusCallback callback) throws RemoteException {
        }


        public void unregisterStatusCallback(IStatusCallback callback) throws RemoteException {
        }


        public void sendCommand(Bundle cmd, IActionCallback callback) throws RemoteException {
        }


        public IBinder asBinder() {
            return null;
        }


    }


}
