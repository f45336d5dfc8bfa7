// Stands in for the payment helper app (package cn.m4399.securepayment, service
// cn.m4399.iab.IabService): says which pay channels it supports and answers a purchase request
// through the registered callback. A purchase is answered as not paid unless a test said the user
// pays (setPaid) or cancels (setUserCancels); answers are signed like SdkSecurity checks them.
package cn.m4399.stubs;

import android.os.Bundle;
import android.os.RemoteException;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.aidl.Im4399InAppBillingService;
import cn.m4399.iab.iabutil.IabResult;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class IabServiceStub extends Im4399InAppBillingService.Stub {
    private final StubServer mServer;
    private final List<Im4399InAppBillingCallback> mCallbacks = new CopyOnWriteArrayList<Im4399InAppBillingCallback>();
    private final Set<String> mChannels = new HashSet<String>(Arrays.asList("85"));
    private volatile boolean mPaid;
    private volatile boolean mUserCancels;

    /** @param server paid orders are marked paid there too */
    public IabServiceStub(StubServer server) {
        mServer = server;
    }

    /** The pay channels (pay type ids) it supports; WeChat ("85") by default. */
    public void setChannels(String... channels) {
        mChannels.clear();
        mChannels.addAll(Arrays.asList(channels));
    }

    /** The user pays the purchases from now on. */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    /** The user cancels the purchases from now on. */
    public void setUserCancels(boolean cancels) {
        mUserCancels = cancels;
    }

    @Override
    public int isIabSupported(String pkg, String sdkVersion, String itemType) throws RemoteException {
        return mChannels.contains(itemType) ? IabResult.ErrCode.ERR_OK : IabResult.ErrCode.ERR_UNSUPPORT;
    }

    @Override
    public void registerIabCallback(Im4399InAppBillingCallback callback) throws RemoteException {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public void unregisterIabCallback(Im4399InAppBillingCallback callback) throws RemoteException {
        mCallbacks.remove(callback);
    }

    /** Checks the request's sdk_sign, then answers at once. */
    @Override
    public void sendIabRequest(String pkg, Bundle param) throws RemoteException {
        String order = param.getString("order");
        int code;
        String message;
        if (!purchaseSign(param).equals(param.getString("sdk_sign"))) {
            code = IabResult.ErrCode.ERR_AUTH_DENIED;
            message = "订单签名错误";
        } else if (!mChannels.contains(param.getString("channel"))) {
            code = IabResult.ErrCode.ERR_UNSUPPORT;
            message = "不支持此支付方式";
        } else if (!mServer.hasOrder(order)) {
            code = IabResult.ErrCode.ERR_COMM;
            message = "订单不存在";
        } else if (mUserCancels) {
            code = IabResult.ErrCode.ERR_USER_CANCEL;
            message = "用户取消支付";
        } else if (mPaid) {
            code = IabResult.ErrCode.ERR_OK;
            message = "支付成功";
            mServer.markPaid(order);
        } else {
            code = IabResult.ErrCode.ERR_SENT_FAILED;
            message = "订单未支付";
        }

        Bundle result = new Bundle();
        result.putInt(IabResult.RESPONSE_CODE, code);
        result.putString(IabResult.RESPONSE_MESSAGE, message);
        String plain = code + "|" + message;
        if (order != null) {
            result.putString("order", order);
            plain += "|" + order;
        }
        result.putString("sign", StringUtils.strToMd5(plain));
        for (Im4399InAppBillingCallback callback : mCallbacks) {
            callback.onIabFinished(result);
        }
    }

    /** MD5 of every key but sdk_sign in name order, joined as "k=v&k=v". */
    private static String purchaseSign(Bundle param) {
        List<String> keys = new ArrayList<String>(param.keySet());
        keys.remove("sdk_sign");
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(param.get(key));
        }
        return StringUtils.strToMd5(sb.toString());
    }
}
