package cn.m4399.iab.iabutil;

/**
 * Holder for callback interfaces only; it declares no members of its own.
 */
public abstract class IabListener {

    public interface OnIabSetupFinishedListener {
        /** Called to notify that setup is complete. */
        public void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchasedFinishedListener {
        /** Called to notify that an in-app purchase has finished. */
        public void onIabPurchaseFinished(IabResult result);
    }

    public interface OnIabUpgradeFinishedListener {
        /** Called to notify that an upgrade has finished. */
        public void onIabUpgradeFinished(IabResult result);
    }

    /**
     * Event order for an upgrade is onCheckFinished, then optionally onDownloadStart, repeated
     * onDownloading, and finally onDownloadFinished or onError.
     */
    public interface IabUpgradeListener {
        /**
         * To operation Iab qurying upgrade with current result.
         * 
         * @param result The result by comparing versions.
         */
        public void onCheckFinished(IabResult result);

        /**
         * Called before the downloading. The cancle or close events could be
         * processed in the overrided {@link #onDownloadStart()}.
         */
        public void onDownloadStart();

        /** Called when updating download percentage. */
        public void onDownloading(int downloadedLength, int totalLength);

        /** Called when download succeed. */
        public void onDownloadFinished();

        /**
         * Work with {@link #onDownloadStart()} to handle the processes.
         * 
         * @param errorDesc Cause of the error.
         */
        public void onError(String errorDesc);

    }

}
