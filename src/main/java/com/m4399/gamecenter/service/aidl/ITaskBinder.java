/*
 * Written in the shape the aidl tool generates from ITaskBinder.aidl.
 */
package com.m4399.gamecenter.service.aidl;

/**
 * Binder interface of the service: callback registration and the udid request.
 */
public interface ITaskBinder extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements
            com.m4399.gamecenter.service.aidl.ITaskBinder {
        /**
         * This must match the service side exactly, or enforceInterface rejects every call.
         */
        private static final java.lang.String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ITaskBinder";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.m4399.gamecenter.service.aidl.ITaskBinder interface,
         * generating a proxy if needed.
         */
        public static com.m4399.gamecenter.service.aidl.ITaskBinder asInterface(
                android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local binder is in the same process, so calls are direct.
            if (((iin != null) && (iin instanceof com.m4399.gamecenter.service.aidl.ITaskBinder))) {
                return ((com.m4399.gamecenter.service.aidl.ITaskBinder) iin);
            }
            // A remote binder is wrapped in a proxy that parcels each call.
            return new com.m4399.gamecenter.service.aidl.ITaskBinder.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.m4399.gamecenter.service.aidl.ISdkTaskCallback _arg0;
                    // A null binder gives a null callback; a binder from another process gives a
                    // new proxy.
                    _arg0 = com.m4399.gamecenter.service.aidl.ISdkTaskCallback.Stub
                            .asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.m4399.gamecenter.service.aidl.ISdkTaskCallback _arg0;
                    _arg0 = com.m4399.gamecenter.service.aidl.ISdkTaskCallback.Stub
                            .asInterface(data.readStrongBinder());
                    // asInterface builds a new proxy on each call, so an implementation must match
                    // callbacks by asBinder(), not by the proxy object.
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGameBoxUdId: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to the reply; the udid arrives separately through the
                    // callback.
                    this.getGameBoxUdId();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.m4399.gamecenter.service.aidl.ITaskBinder {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(com.m4399.gamecenter.service.aidl.ISdkTaskCallback callback)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // Flags 0: this blocks until the service's registerCallback returns.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(com.m4399.gamecenter.service.aidl.ISdkTaskCallback callback)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // The service sees only the binder, so pass the same callback object that was
                    // registered.
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /** The udid comes back through ISdkTaskCallback.onGetUdId. */
            @Override
            public void getGameBoxUdId() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This returns once the request has been handled; the udid itself arrives
                    // separately through onGetUdId.
                    mRemote.transact(Stub.TRANSACTION_getGameBoxUdId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The codes are fixed by position, so reordering the methods on one side only breaks every
         * call.
         */
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getGameBoxUdId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    public void registerCallback(com.m4399.gamecenter.service.aidl.ISdkTaskCallback callback)
            throws android.os.RemoteException;

    public void unregisterCallback(com.m4399.gamecenter.service.aidl.ISdkTaskCallback callback)
            throws android.os.RemoteException;

    /** Asks for the udid; the answer comes through the registered callback. */
    public void getGameBoxUdId() throws android.os.RemoteException;
}
