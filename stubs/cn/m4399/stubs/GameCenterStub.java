// Stands in for the game center app (package com.m4399.gamecenter): its UDID service, bound with
// action com.m4399.gamecenter.aidl.channel.service. It answers getGameBoxUdId by calling back
// onGetUdId on every registered callback with a udid it makes.
package cn.m4399.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameCenterStub extends ITaskBinder.Stub {
    private final List<ISdkTaskCallback> mCallbacks = new CopyOnWriteArrayList<ISdkTaskCallback>();
    private String mPrefix = "";
    private volatile String mLastUdid;
    private long mDelay;

    /**
     * The udids made from now on start with this prefix (e.g. "1000", which the SDK ignores).
     */
    public void setUdidPrefix(String prefix) {
        mPrefix = prefix;
    }

    /** The answers from now on come this many ms later, by the main looper's clock (0: at once). */
    public void setDelay(long ms) {
        mDelay = ms;
    }

    /** The udid handed out last, null before any. */
    public String lastUdid() {
        return mLastUdid;
    }

    @Override
    public void registerCallback(ISdkTaskCallback callback) throws RemoteException {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public void unregisterCallback(ISdkTaskCallback callback) throws RemoteException {
        mCallbacks.remove(callback);
    }

    /** Answers after the delay (callbacks may unregister themselves while being called). */
    @Override
    public void getGameBoxUdId() throws RemoteException {
        String hex = UUID.randomUUID().toString().replace("-", "");
        String udid = mPrefix + hex.substring(0, Math.max(0, 32 - mPrefix.length()));
        if (mDelay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> answer(udid), mDelay);
        } else {
            answer(udid);
        }
    }

    private void answer(String udid) {
        mLastUdid = udid;
        for (ISdkTaskCallback callback : mCallbacks) {
            try {
                callback.onGetUdId(udid);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
