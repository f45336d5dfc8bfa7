package cn.m4399.recharge.provider;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 充值模块的运行环境：应用 Context、设备信息与图片加载器。
 */
public class PayContext {

    private static PayContext sInstance;

    /**
     * These are static, so getAppContext and the static helpers see them once any instance has
     * called load.
     */
    private static Context sAppContext;
    private static DisplayImageOptions sImageOptions;

    private String mDeviceInfo;

    private PayContext() {
    }

    public static PayContext getPayContext() {
        if (sInstance == null) {
            sInstance = new PayContext();
        }
        return sInstance;
    }

    /**
     * Keeps the application context and initialises the resource lookup with it.
     */
    public void load(Context context) {
        // Only the application context is kept, so this static reference does not hold an activity
        // alive.
        sAppContext = context.getApplicationContext();
        FtnnRes.init(sAppContext);
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public void setDeviceInfo(String deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public String getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * @return 当前 SIM 卡对应的短信支付 id，-1 表示没有
     */
    public static int getSMSType() {
        // Reads sAppContext, so load must have run before this is called.
        return SystemUtils.getSMSType(sAppContext);
    }

    /**
     * The loader is configured with the application context on first use.
     */
    public static ImageLoader getImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            // The loader is initialised only once. A loader already initialised elsewhere keeps
            // its own configuration.
            loader.init(ImageLoaderConfiguration.createDefault(sAppContext));
        }
        return loader;
    }

    public static DisplayImageOptions getImageLoadOptions() {
        if (sImageOptions == null) {
            // Built once and shared by every caller, with images cached in memory.
            sImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        }
        return sImageOptions;
    }
}
