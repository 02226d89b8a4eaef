/*
 * Defines a Binder interface with a single call, startMetricsSettings(boolean). Stub is the
 * service-side base class: onTransact checks the descriptor, decodes the flag and calls the
 * implementation. Proxy is the client side, writing the same descriptor and flag into a Parcel and
 * waiting for the reply. asInterface returns the local object when caller and service share a
 * process, and wraps the binder in a Proxy otherwise. A default implementation can be registered
 * once and is used when a transaction is not handled.
 */
package com.cyvarel.developerhubservice;

public interface IHubMetrics extends android.os.IInterface {
    /**
     * Sent as an int, 1 or 0, using flag 0, so the proxy call blocks until the reply arrives.
     */
    void startMetricsSettings(boolean show) throws android.os.RemoteException;

    /**
     * Default implementation for IHubMetrics.
     */
    class Default implements IHubMetrics {
        @Override
        public void startMetricsSettings(boolean show) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            // Not backed by a Binder, so there is no binder to return.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements IHubMetrics {
        /**
         * The proxy writes this token and the stub enforces it, so a call made for a different
         * interface is rejected.
         */
        private static final String DESCRIPTOR = "com.cyvarel.developerhubservice.IHubMetrics";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.cyvarel.developerhubservice.IHubMetrics interface,
         * generating a proxy if needed.
         */
        public static IHubMetrics asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Within the same process, the object is returned directly and no Parcel marshalling
            // occurs.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHubMetrics))) {
                return ((IHubMetrics) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Proxy and stub must use the same code; as the only method, this one sits at offset 0.
         */
        static final int TRANSACTION_startMetricsSettings = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case TRANSACTION_startMetricsSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Any nonzero int decodes as true, which matches the 1 or 0 the proxy writes.
                    _arg0 = (0 != data.readInt());
                    this.startMetricsSettings(_arg0);
                    // Writes the no-exception marker that the proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IHubMetrics {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startMetricsSettings(boolean show) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((show) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startMetricsSettings, _data, _reply, 0);
                    // When transact returns false and a default implementation is set, the call is
                    // routed there and the reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startMetricsSettings(show);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static IHubMetrics sDefaultImpl;
        }

        /**
         * May succeed only once. A second call after a successful one throws, and a null impl
         * returns false and leaves nothing set.
         */
        public static boolean setDefaultImpl(IHubMetrics impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IHubMetrics getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
