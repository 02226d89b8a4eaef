/*
 * Defines a Binder IPC contract of seven calls: three string getters, a cast-state getter, a stop
 * call, and a keyed int option setter and getter. It also defines the Stub and Proxy that carry
 * these calls. Servers extend Stub, whose onTransact unpacks each incoming Parcel by transaction
 * code, calls the implementation and writes the reply. Clients pass an IBinder to asInterface and
 * get either the local Stub itself or a Proxy that marshals arguments, transacts and reads the
 * reply. Both sides must agree on DESCRIPTOR, the transaction codes, and the order of fields in
 * each Parcel.
 */
package com.prilevik.picocast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This interface is used to get picocast information, include url
 */
public interface IPicoCastInterface extends IInterface {

    /**
     * get picocast web url
     */
    public String getWebURL() throws RemoteException;

    /**
     * get picocast rtmp url
     */
    public String getRtmpURL() throws RemoteException;

    /**
     * get picocast play url
     */
    public String getPlayURL() throws RemoteException;

    /**
     * stop picocast tasks
     */
    public void stopMirror() throws RemoteException;

    /**
     * get picocast cast state
     */
    public int getCastState() throws RemoteException;

    /**
     * set codec option by key
     */
    public void setCodecOption(String key, int value) throws RemoteException;

    /**
     * get codec option by key
     */
    public int getCodecOption(String key) throws RemoteException;

    /**
     * Base {@link Binder} class for {@link IPicoCastInterface} implementations.
     */
    public abstract static class Stub extends Binder implements IPicoCastInterface {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface on
         * receipt; peers built with a different string are rejected.
         */
        private static final String DESCRIPTOR = "com.prilevik.picocast.IPicoCastInterface";

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION, so the order is the wire contract;
         * setCodecOption is FIRST_CALL_TRANSACTION + 5, and renumbering makes an older peer run a
         * different method.
         */
        static final int TRANSACTION_getWebURL = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getRtmpURL = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPlayURL = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopMirror = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCastState = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setCodecOption = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getCodecOption = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an android.os.IInterface generated
         * interface, by converting it to the stub if needed.
         */
        public static IPicoCastInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the local object is returned, so calls run as plain Java calls
            // with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPicoCastInterface))) {
                return ((IPicoCastInterface) iin);
            }
            // Otherwise the binder is remote, and every call goes through the Proxy's Parcel round
            // trip.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query with no interface token to check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getWebURL: {
                    // Reads the token that writeInterfaceToken wrote and throws SecurityException
                    // if it does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getWebURL();
                    // The no-exception header must precede the result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getRtmpURL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getRtmpURL();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getPlayURL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getPlayURL();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_stopMirror: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing follows the header because stopMirror has no return value, but the
                    // caller still waits for this reply.
                    this.stopMirror();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCastState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCastState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCodecOption: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Arguments are read in the order the Proxy wrote them, the string key first
                    // and then the int value; swapping the order would misread both.
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.setCodecOption(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCodecOption: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    // Only the key arrives; the int result goes back after the exception header.
                    int _result = this.getCodecOption(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder, which handles its own system codes
            // and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side view of a remote object; every method builds a request Parcel, transacts and
         * decodes the reply.
         */
        private static class Proxy implements IPicoCastInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder it wraps, not itself, so the proxy can be passed on as
                // a binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getWebURL() throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a synchronous call: the thread blocks until the server's
                    // onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_getWebURL, _data, _reply, 0);
                    // Rethrows any exception the server wrote into the reply before the result is
                    // read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getRtmpURL() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRtmpURL, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getPlayURL() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern as getWebURL; only the transaction code differs.
                    mRemote.transact(Stub.TRANSACTION_getPlayURL, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopMirror() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Still synchronous with a reply, so a server-side exception reaches this
                    // caller through readException.
                    mRemote.transact(Stub.TRANSACTION_stopMirror, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCastState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCastState, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds an int after the exception header, matching writeInt on the
                    // Stub side.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setCodecOption(String key, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Write order must mirror the Stub's reads: the key first, then the value.
                    _data.writeString(key);
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_setCodecOption, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCodecOption(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Only the key is sent; the option's int value comes back in the reply.
                    mRemote.transact(Stub.TRANSACTION_getCodecOption, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
