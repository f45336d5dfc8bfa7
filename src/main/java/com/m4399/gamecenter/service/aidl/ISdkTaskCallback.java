/*
 * Written in the shape the aidl tool generates from ISdkTaskCallback.aidl.
 */
package com.m4399.gamecenter.service.aidl;

/**
 * Binder interface through which the service hands the udid back to this side.
 */
public interface ISdkTaskCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements
            com.m4399.gamecenter.service.aidl.ISdkTaskCallback {
        /**
         * This must equal the descriptor on the other side, or enforceInterface rejects every
         * call.
         */
        private static final java.lang.String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ISdkTaskCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.m4399.gamecenter.service.aidl.ISdkTaskCallback
         * interface, generating a proxy if needed.
         */
        public static com.m4399.gamecenter.service.aidl.ISdkTaskCallback asInterface(
                android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the stub itself is returned, and calls are direct without
            // parceling.
            if (((iin != null) && (iin instanceof com.m4399.gamecenter.service.aidl.ISdkTaskCallback))) {
                return ((com.m4399.gamecenter.service.aidl.ISdkTaskCallback) iin);
            }
            // From another process, calls go through the proxy as Binder transactions.
            return new com.m4399.gamecenter.service.aidl.ISdkTaskCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            switch (code) {
                // This answers the framework's query for the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onGetUdId: {
                    // A parcel written for another interface is rejected with SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onGetUdId(_arg0);
                    // This is written so the caller's readException finds no error.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.m4399.gamecenter.service.aidl.ISdkTaskCallback {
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
            public void onGetUdId(java.lang.String udid) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udid);
                    // Flags 0 make the call synchronous: it blocks until the other side has run
                    // onGetUdId.
                    mRemote.transact(Stub.TRANSACTION_onGetUdId, _data, _reply, 0);
                    // An exception that the other side wrote into the reply is rethrown here.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The codes follow method order and must line up on both sides.
         */
        static final int TRANSACTION_onGetUdId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onGetUdId(java.lang.String udid) throws android.os.RemoteException;
}
