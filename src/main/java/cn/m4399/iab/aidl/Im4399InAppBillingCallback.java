/*
 * Written in the shape the aidl tool generates from Im4399InAppBillingCallback.aidl.
 */
package cn.m4399.iab.aidl;

/**
 * Callback the billing service uses to return a request's result. The receiving side extends Stub,
 * and Proxy is what the sending side calls.
 */
public interface Im4399InAppBillingCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements
            cn.m4399.iab.aidl.Im4399InAppBillingCallback {
        /**
         * Must be identical in both processes; the token written first by Proxy is checked against
         * it by enforceInterface.
         */
        private static final java.lang.String DESCRIPTOR = "cn.m4399.iab.aidl.Im4399InAppBillingCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an cn.m4399.iab.aidl.Im4399InAppBillingCallback interface,
         * generating a proxy if needed.
         */
        public static cn.m4399.iab.aidl.Im4399InAppBillingCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is returned as is, so calls go straight to it
            // without parceling.
            if (((iin != null) && (iin instanceof cn.m4399.iab.aidl.Im4399InAppBillingCallback))) {
                return ((cn.m4399.iab.aidl.Im4399InAppBillingCallback) iin);
            }
            return new cn.m4399.iab.aidl.Im4399InAppBillingCallback.Stub.Proxy(obj);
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
                case TRANSACTION_onIabFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle _arg0;
                    // A leading int marks null (0) or a Bundle that follows. This must mirror the
                    // writes in Proxy.onIabFinished.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onIabFinished(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements cn.m4399.iab.aidl.Im4399InAppBillingCallback {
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
            public void onIabFinished(android.os.Bundle result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token has to go first, because enforceInterface reads it before any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((result != null)) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call that blocks until the receiving side
                    // replies.
                    mRemote.transact(Stub.TRANSACTION_onIabFinished, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels came from the pool, so they are returned in finally even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Proxy and Stub must agree on this code, so both sides need the same build of this
         * interface.
         */
        static final int TRANSACTION_onIabFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /** The result of a request sent with Im4399InAppBillingService.sendIabRequest. */
    public void onIabFinished(android.os.Bundle result) throws android.os.RemoteException;
}
