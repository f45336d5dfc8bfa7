package cn.m4399.recharge.thirdparty.imageloader.core.listener;

/**
 * The SDK's name for Universal Image Loader's empty loading listener.
 */
public class SimpleImageLoadingListener extends
        com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

    public SimpleImageLoadingListener() {
        // Every callback does nothing. Override only the ones that are needed.
        super();
    }
}
