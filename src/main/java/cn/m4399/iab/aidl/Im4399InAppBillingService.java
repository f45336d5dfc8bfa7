/*
 * Written in the shape the aidl tool generates from Im4399InAppBillingService.aidl.
 */
package cn.m4399.iab.aidl;

/**
 * Billing service interface. For each method, Proxy writes the arguments and Stub reads them back
 * in exactly the same order.
 */
public interface Im4399InAppBillingService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements
            cn.m4399.iab.aidl.Im4399InAppBillingService {
        /**
         * Must be identical in both processes, because enforceInterface rejects a parcel carrying
         * any other token.
         */
        private static final java.lang.String DESCRIPTOR = "cn.m4399.iab.aidl.Im4399InAppBillingService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an cn.m4399.iab.aidl.Im4399InAppBillingService interface,
         * generating a proxy if needed.
         */
        public static cn.m4399.iab.aidl.Im4399InAppBillingService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the service object itself rather than a Proxy.
            if (((iin != null) && (iin instanceof cn.m4399.iab.aidl.Im4399InAppBillingService))) {
                return ((cn.m4399.iab.aidl.Im4399InAppBillingService) iin);
            }
            return new cn.m4399.iab.aidl.Im4399InAppBillingService.Stub.Proxy(obj);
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
                case TRANSACTION_isIabSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Read in the order Proxy writes them: pkg, sdkVersion, itemType. All three
                    // are strings, so swapping two reads would pass wrong values without any
                    // error.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    int _result = this.isIabSupported(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The result follows the no-exception header, which matches Proxy reading
                    // readException before readInt.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerIabCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    cn.m4399.iab.aidl.Im4399InAppBillingCallback _arg0;
                    // A null binder gives a null callback. A binder from another process is
                    // wrapped in a new Proxy.
                    _arg0 = cn.m4399.iab.aidl.Im4399InAppBillingCallback.Stub
                            .asInterface(data.readStrongBinder());
                    this.registerIabCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterIabCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    cn.m4399.iab.aidl.Im4399InAppBillingCallback _arg0;
                    // A new Proxy is built for every call, so this object is not the one given to
                    // registerIabCallback; only asBinder() links the two.
                    _arg0 = cn.m4399.iab.aidl.Im4399InAppBillingCallback.Stub
                            .asInterface(data.readStrongBinder());
                    this.unregisterIabCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendIabRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    android.os.Bundle _arg1;
                    // 0 means a null Bundle, and any other value means a Bundle follows.
                    if ((0 != data.readInt())) {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    // Nothing is written back besides the header; the result arrives later through
                    // the callback.
                    this.sendIabRequest(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements cn.m4399.iab.aidl.Im4399InAppBillingService {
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
            public int isIabSupported(java.lang.String pkg, java.lang.String sdkVersion,
                    java.lang.String itemType) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    _data.writeString(sdkVersion);
                    _data.writeString(itemType);
                    // Blocks the calling thread until the service returns.
                    mRemote.transact(Stub.TRANSACTION_isIabSupported, _data, _reply, 0);
                    // Rethrows an exception reported by the service before the int is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerIabCallback(cn.m4399.iab.aidl.Im4399InAppBillingCallback callback)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder and arrives as null on the service
                    // side.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerIabCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterIabCallback(cn.m4399.iab.aidl.Im4399InAppBillingCallback callback)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterIabCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendIabRequest(java.lang.String pkg, android.os.Bundle param)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    if ((param != null)) {
                        _data.writeInt(1);
                        param.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Blocks until the service has taken the request, not until its result
                    // arrives.
                    mRemote.transact(Stub.TRANSACTION_sendIabRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are numbered in declaration order from FIRST_CALL_TRANSACTION. Inserting a method
         * shifts every later code, so both sides must change together.
         */
        static final int TRANSACTION_isIabSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerIabCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterIabCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sendIabRequest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /** @return IabResult.IAB_OK (0) when the item type is supported for this package */
    public int isIabSupported(java.lang.String pkg, java.lang.String sdkVersion,
            java.lang.String itemType) throws android.os.RemoteException;

    public void registerIabCallback(cn.m4399.iab.aidl.Im4399InAppBillingCallback callback)
            throws android.os.RemoteException;

    public void unregisterIabCallback(cn.m4399.iab.aidl.Im4399InAppBillingCallback callback)
            throws android.os.RemoteException;

    /** The result comes back through Im4399InAppBillingCallback.onIabFinished. */
    public void sendIabRequest(java.lang.String pkg, android.os.Bundle param)
            throws android.os.RemoteException;
}
