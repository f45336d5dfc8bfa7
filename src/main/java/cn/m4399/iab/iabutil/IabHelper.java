/*
 * Binds a remote in-app billing service in another package by its explicit component name, then
 * forwards calls to it through the AIDL interface and wraps every outcome in an IabResult for the
 * caller's listener. setupIab must have reached onServiceConnected, which stores mIabService,
 * before checkIabSupported or launchPurchaseFlow are called, since both use that field directly. A
 * purchase registers a callback stub, then sends the request; the service answers through
 * onIabFinished, which checks the bundle with SdkSecurity, reports to the listener and unregisters
 * the stub. dispose unbinds and drops the connection, and setupIab calls it itself when a setup
 * already finished.
 */
package cn.m4399.iab.iabutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.aidl.Im4399InAppBillingService;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * In-app billing helper.
 * <p>
 * The class can helps developers to adopt in-app billing.
 * 
 */
public class IabHelper {

    /**
     * Class name of the remote service, joined with its package name in setupIab to form an
     * explicit component for binding.
     */
    private final String IAB_SERVICE_CLS = "cn.m4399.iab.IabService";
    private Context mContext;
    /**
     * Set true in onServiceConnected after the setup listener is told, and false on disconnect;
     * setupIab reads it to decide whether to dispose an earlier binding first.
     */
    private boolean mSetupIabDone;
    private Im4399InAppBillingService mIabService;
    /**
     * Kept as a field so onIabFinished can unregister the very instance that was registered; each
     * launchPurchaseFlow replaces it.
     */
    private Im4399InAppBillingCallback.Stub mIabCallback;
    private ServiceConnection mIabServiceConnection;

    /** @param context The context, to bind the remote iab service */
    public IabHelper(Context context) {
        mContext = context;
    }

    /**
     * Setup and connect the in-app billing service.
     * <p>
     * This method should be invoked before invoking any in-app billing api.
     * 
     * @param listener To receive the setup result.
     */
    public void setupIab(final IabListener.OnIabSetupFinishedListener listener) {
        // Disposing first unbinds the earlier connection before mIabServiceConnection is
        // overwritten by a new one, which would otherwise be lost.
        if (mSetupIabDone) {
            FtnnLog.v("IabHelper", "IAB helper is already set up. Shutdown it!");
            dispose();
        }
        mIabServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface turns the raw binder into a proxy for the AIDL interface; every
                // later call goes through this object.
                mIabService = Im4399InAppBillingService.Stub.asInterface(service);
                FtnnLog.v("IabHelper", "Im4399InAppBillingService connected...");

                if (listener != null) {
                    IabResult r = new IabResult(IabResult.IAB_OK, "Success to connect remote service");
                    listener.onIabSetupFinished(r);
                    mSetupIabDone = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With mIabService null, dispose no longer tries to unbind, and a later setupIab
                // skips dispose because mSetupIabDone is false.
                mIabService = null;
                mSetupIabDone = false;
                FtnnLog.v("IabHelper", "Im4399InAppBillingService disconnected...");
            }
        };

        // Bind the remote service by its explicit class name.
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("cn.m4399.securepayment", IAB_SERVICE_CLS);
        boolean success = false;
        // resolveService returns null when no installed package offers the service, so a missing
        // service and a failed bind are reported with different message resources.
        if (mContext.getPackageManager().resolveService(serviceIntent, 0) != null) {
            try {
                // A true return only means binding started; the success result reaches the
                // listener later, asynchronously, from onServiceConnected.
                success = mContext.bindService(serviceIntent, mIabServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } catch (SecurityException se) {
                se.printStackTrace();
                FtnnLog.e("%s", se.getMessage());
            }
            if (!success) {
                listener.onIabSetupFinished(new IabResult(IabResult.IAB_SUPPORT_ERROR,
                        getString("m4399_rec_iab_bind_service_error")));
            }
        } else {
            listener.onIabSetupFinished(new IabResult(IabResult.IAB_SUPPORT_ERROR,
                    getString("m4399_rec_iab_no_remote_service")));
        }
    }

    /** Dispose the service */
    public void dispose() {
        // Unbinding only happens while a service is connected; a connection that never connected
        // is just dropped below.
        if (mIabService != null) {
            if (mContext != null && mIabServiceConnection != null) {
                mContext.unbindService(mIabServiceConnection);
            }
            mIabService = null;
            FtnnLog.v("IabHelper", "Unbind the in-app billing service...");
        }
        // Cleared in every case so setupIab always starts from a fresh connection object.
        mIabServiceConnection = null;
    }

    /**
     * Check iab support status.
     * 
     * @param itemType The item type to check.
     * @return Succeed or failed.
     */
    public IabResult checkIabSupported(String itemType) {
        IabResult result = null;
        try {
            // Sends this app's package name, the SDK version resource and the item type; any
            // non-zero response becomes IAB_SUPPORT_ERROR, and the raw code is only logged.
            int response = mIabService.isIabSupported(getPackageName(),
                    getString("m4399_rec_sdk_version"), itemType);
            if (response != IabResult.IAB_OK) {
                FtnnLog.v("IabHelper", "In-app billing is not supported " + itemType + ": " + response);
                result = new IabResult(IabResult.IAB_SUPPORT_ERROR,
                        getString("m4399_rec_iab_support_error"));
            } else {
                result = new IabResult(IabResult.IAB_OK, "In-app billing support " + itemType);
            }
        } catch (RemoteException e) {
            FtnnLog.v("IabHelper", "Set up remote service error: " + e.getMessage());
            // An IPC failure is reported as IAB_CHECK_ERROR rather than thrown, so callers always
            // get a non-null result.
            result = new IabResult(IabResult.IAB_CHECK_ERROR,
                    getString("m4399_rec_iab_remote_ipc_error"));
        }

        return result;
    }

    /**
     * Launch the in-app order flow.
     * 
     * @param activity The activity which launch the purchase interface.
     * @param param The purchased info.
     * @param listener The callback to handle the purchase result.
     */
    public void launchPurchaseFlow(Activity activity, Bundle param,
            final IabListener.OnIabPurchasedFinishedListener listener) {
        FtnnLog.v("IabHelper", "Launch in-app billing flow.");

        // To listen the result of purchasing.
        mIabCallback = new Im4399InAppBillingCallback.Stub() {

            @Override
            public void onIabFinished(Bundle result) throws RemoteException {
                FtnnLog.v("IabHelper", "Received purchasing result: " + result.toString());
                // Only a bundle that passes validateResult has its own code and message used; any
                // other bundle yields the fixed IAB_VALIDATE_ERROR result.
                boolean isLegal = SdkSecurity.validateResult(result);

                IabResult r = null;
                if (isLegal) {
                    // Bundle.getInt returns 0 for a missing key, so a validated bundle without a
                    // response code reads as IAB_OK.
                    r = new IabResult(result.getInt(IabResult.RESPONSE_CODE),
                            result.getString(IabResult.RESPONSE_MESSAGE));
                } else {
                    r = new IabResult(IabResult.IAB_VALIDATE_ERROR,
                            getString("m4399_rec_iab_validate_error"));
                }
                // Handle the purchasing result.
                listener.onIabPurchaseFinished(r);

                // Unregistering after reporting means each callback stub delivers a single result.
                if (mIabService != null) {
                    mIabService.unregisterIabCallback(mIabCallback);
                }
            }

        };

        // Register listener to listen the result.
        try {
            // Registering before sendIabRequest means the stub is in place before the service can
            // answer.
            mIabService.registerIabCallback(mIabCallback);
        } catch (RemoteException e) {
            IabResult result = new IabResult(IabResult.IAB_CALLBACK_ERROR,
                    getString("m4399_rec_iab_validate_error"));
            listener.onIabPurchaseFinished(result);
        }

        // Launch in-app billing now.
        try {
            FtnnLog.v("IabHelper", "The order parameters: " + param);
            // The request only starts the flow; the purchase outcome comes later through
            // mIabCallback.onIabFinished.
            mIabService.sendIabRequest(getPackageName(), param);
        } catch (RemoteException e) {
            IabResult result = new IabResult(IabResult.IAB_PURCHASE_ERROR,
                    getString("m4399_rec_iab_remote_ipc_error"));
            listener.onIabPurchaseFinished(result);
        }
    }

    private String getPackageName() {
        return mContext.getPackageName();
    }

    private String getString(String name) {
        // A null or empty name returns null without a resource lookup.
        return TextUtils.isEmpty(name) ? null : FtnnRes.RStringStr(name);
    }
}
