/*
 * Non-cancelable dialog that shows each step of an upgrade driven by IabCheckController, receiving
 * its IabUpgradeListener callbacks and swapping the title, content and buttons to match. initView
 * inflates a template once and detaches its title, message and progress views so they can be moved
 * into the title and content frames. onCheckFinished shows the dialog and picks texts and the
 * positive action from the result code; onDownloadStart switches to the progress view,
 * onDownloading updates it, onDownloadFinished dismisses and asks the controller to install, and
 * onError offers close or retry.
 */
package cn.m4399.iab.iabutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;

public class IabUpgradeDialog extends AlertDialog implements IabListener.IabUpgradeListener {

    protected FrameLayout mTitleArea;
    protected FrameLayout mContentArea;
    /**
     * Parent of the template views; initView removes each child it keeps, because Android's
     * addView throws for a view that still has a parent.
     */
    protected ViewGroup mDefaultViews;
    private IabCheckController mUpgradeController;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private ViewGroup mMessageProgressView;
    private TextView mPercentTextview;
    private ProgressBar mPrgressBar;

    public IabUpgradeDialog(Context context, IabCheckController upgrade) {
        super(context, FtnnRes.RStyle("m4399WhiteDialogStyle"));

        // The back key cannot close the dialog, so it ends only through its buttons or the
        // handlers' dismiss calls.
        setCancelable(false);
        mUpgradeController = upgrade;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup dialogFrame = (ViewGroup) getLayoutInflater().inflate(
                FtnnRes.RLayout("m4399_rec_iab_upgrade_dialog_base"), null, false);
        // The width comes from a dimension resource while the height wraps content; both are
        // passed to setContentView because the frame was inflated without a parent.
        int dialgWidth = getContext().getResources().getDimensionPixelSize(
                FtnnRes.RDimen("m4399_com_base_dialog_width"));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialgWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogFrame, layoutParams);

        // Runs after setContentView because the dialog's findViewById calls inside it search the
        // content just set.
        initView();
    }

    private void initView() {
        mDefaultViews = (LinearLayout) getLayoutInflater().inflate(
                FtnnRes.RLayout("m4399_rec_iab_upgrade_dialog_content"), null, false);

        // The two frames are found in the dialog frame; the other views are looked up inside the
        // template mDefaultViews.
        mTitleArea = (FrameLayout) findViewById(RId("fl_title_erea"));
        mContentArea = (FrameLayout) findViewById(RId("fl_main_content"));

        mTitleTextView = (TextView) mDefaultViews.findViewById(RId("tv_check_result_title"));
        if (mTitleTextView != null) {
            // Detaching lets setTitle add this view to mTitleArea without a parent conflict.
            mDefaultViews.removeView(mTitleTextView);
        }

        mMessageTextView = (TextView) mDefaultViews.findViewById(RId("tv_check_result_message"));
        if (mMessageTextView != null) {
            mDefaultViews.removeView(mMessageTextView);
        }

        // The upgrade progress bar.
        mMessageProgressView = (ViewGroup) mDefaultViews.findViewById(RId("ll_upgrade_indicator"));
        if (mMessageProgressView != null) {
            mPercentTextview = (TextView) mMessageProgressView.findViewById(RId("tv_upgrade_percentage"));
            // Placeholder text until the first onDownloading call replaces it.
            mPercentTextview.setText("%0");

            mPrgressBar = (ProgressBar) mMessageProgressView.findViewById(RId("pgb_upgrade_percentage"));
            // The whole progress container is detached with its children, so setMessage(View) can
            // place it in the content area.
            mDefaultViews.removeView(mMessageProgressView);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ImageView separator = (ImageView) findViewById(RId("iv_separator"));

        // Nothing happens before onCreate has run initView, because mTitleArea and mTitleTextView
        // are still null then.
        if (mTitleTextView != null && mTitleArea != null) {
            if (title != null) {
                mTitleTextView.setText(title);
                mTitleArea.setVisibility(View.VISIBLE);
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                // Clearing first also detaches mTitleTextView if it is already there, so re-adding
                // it does not throw.
                mTitleArea.removeAllViews();
                mTitleArea.addView(mTitleTextView);
            } else {
                mTitleArea.setVisibility(View.GONE);
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        if (mMessageTextView != null && mContentArea != null) {
            if (message != null) {
                mMessageTextView.setText(message);
                // Clearing first removes the progress view or an earlier message, and keeps
                // re-adding mMessageTextView from throwing.
                mContentArea.removeAllViews();
                mContentArea.addView(mMessageTextView);
            } else {
                // A null message clears the content area; it stays visible for setMessage(View).
                mContentArea.removeAllViews();
            }
        }
    }

    /**
     * Private overload that puts any view, such as the progress container, into the content area.
     */
    private void setMessage(View view) {
        if (mContentArea != null) {
            mContentArea.removeAllViews();
            mContentArea.addView(view);
        }
    }

    @Override
    public void setButton(final int whichButton, CharSequence text,
            final OnClickListener listener) {

        // Only the negative and positive buttons exist in the layout; any other constant, such as
        // BUTTON_NEUTRAL, throws.
        if (whichButton != BUTTON_NEGATIVE && whichButton != BUTTON_POSITIVE) {
            throw new IllegalArgumentException("The buttong with no " + whichButton + " is not support.");
        }

        LinearLayout btns = (LinearLayout) findViewById(RId("ll_btns_container"));
        Button negativeBtn = (Button) findViewById(RId("btn_negative"));
        Button positiveBtn = (Button) findViewById(RId("btn_positive"));
        Button btn = null;

        if (whichButton == BUTTON_NEGATIVE) {
            btn = negativeBtn;
        } else if (whichButton == BUTTON_POSITIVE) {
            btn = positiveBtn;
        }

        if (btns != null && btn != null) {
            // Null or empty text hides the button and ignores the listener; onDownloadStart relies
            // on this to hide the positive button.
            final boolean enable = !TextUtils.isEmpty(text);
            if (enable) {
                btns.setVisibility(View.VISIBLE);
                btn.setText(text);
                btn.setVisibility(View.VISIBLE);
                // Adapts the DialogInterface listener to a view click, passing this dialog and the
                // button constant it was set for.
                View.OnClickListener btnListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onClick(IabUpgradeDialog.this, whichButton);
                    }
                };
                btn.setOnClickListener(btnListener);
            } else {
                btn.setVisibility(View.GONE);
            }
        }

        // When both buttons end up hidden, the container is hidden too so no empty button row
        // remains.
        if (negativeBtn != null && negativeBtn.getVisibility() != View.VISIBLE
                && positiveBtn != null && positiveBtn.getVisibility() != View.VISIBLE
                && btns != null) {
            btns.setVisibility(View.GONE);
        }

    }

    /**
     * Installing dismisses the dialog, while mUpgradeApkHandler leaves it open so onDownloadStart
     * can switch it to the progress view.
     */
    OnClickListener mInstallApkHandler = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mUpgradeController.installLocalIabApk();
            dialog.dismiss();
        }
    };

    OnClickListener mUpgradeApkHandler = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mUpgradeController.downloadIabApk();
        }
    };

    @Override
    public void onCheckFinished(IabResult result) {
        // show comes first so onCreate runs and the views exist; otherwise the setters below would
        // find null fields and do nothing.
        show();

        String title = null, message = null, postiveLabel = null;
        OnClickListener handler = null;

        // Code 7 offers the local install handler, code 9 the download handler with upgrade texts,
        // and code 8 install texts with the download handler; any other code is logged and leaves
        // title, message and positive label null.
        switch (result.getCode()) {
            case IabResult.IAB_TO_INSTALL_LOCAL_APK:
                title = "m4399_rec_iab_install_title";
                message = "m4399_rec_iab_apk_not_installed";
                postiveLabel = "m4399_rec_iab_intall_now";
                handler = mInstallApkHandler;
                break;
            case IabResult.IAB_TO_UPGRADE_ONLINE_APK:
                title = "m4399_rec_iab_upgrade_title";
                message = "m4399_rec_iab_apk_version_outdate";
                postiveLabel = "m4399_rec_iab_upgrade_now";
                handler = mUpgradeApkHandler;
                break;
            case IabResult.IAB_TO_INSTALL_ONLINE_APK:
                title = "m4399_rec_iab_install_title";
                message = "m4399_rec_iab_apk_not_installed";
                postiveLabel = "m4399_rec_iab_intall_now";
                handler = mUpgradeApkHandler;
                break;
            default:
                FtnnLog.e("", "Unknown circunstance: " + result.getCode());
                break;
        }

        // The title and message names are resource names resolved through FtnnRes before display.
        setTitle(getString(title));
        setMessage(getString(message));
        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_cancel_upgrade"), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        setButton(BUTTON_POSITIVE, getString(postiveLabel), handler);
    }

    @Override
    public void onDownloadStart() {
        // A null title hides the title area and its separator while the progress is shown.
        setTitle(null);
        setMessage(mMessageProgressView);
        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_cancel_upgrade"), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeController.cancel();
                dialog.dismiss();
            }
        });
        // Null text hides the positive button during download, so its empty listener is never
        // reached.
        setButton(BUTTON_POSITIVE, null, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    public void onDownloading(int downloadedLength, int totalLength) {
        // Long math multiplies before dividing, e.g. 512 of 2048 gives 25; a totalLength of 0 or
        // less gives 0.
        int percentage = totalLength <= 0 ? 0 : (int) (downloadedLength * 100L / totalLength);
        FtnnLog.v("", percentage);

        // A downloaded length beyond the total, e.g. 3000 of 2048 giving 146, is shown as 100.
        if (percentage > 100) {
            percentage = 100;
        }

        setPercentageText(percentage);
        setPercentagePrgress(percentage);
    }

    @Override
    public void onDownloadFinished() {
        // The dialog closes before the controller starts installing the downloaded file.
        dismiss();

        mUpgradeController.installLocalIabApk();
    }

    @Override
    public void onError(String errorDesc) {
        setTitle(getString("m4399_rec_iab_error_title"));
        // The error text replaces the content; a null description just empties the content area.
        setMessage(errorDesc);
        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_close_dialog"), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Retry does not dismiss, so the dialog stays open for the controller's next callbacks.
        setButton(BUTTON_POSITIVE, getString("m4399_rec_iab_retry_download"),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpgradeController.retry();
                    }
                });
    }

    private void setPercentageText(int percentage) {
        if (mPercentTextview != null) {
            // The string resource is used as a format pattern with the integer percentage as its
            // argument; Locale.CHINA fixes the number formatting whatever the device locale.
            String percentageString = String.format(Locale.CHINA, getString("m4399_rec_iab_download_percentage"), percentage);
            mPercentTextview.setText(percentageString);
        }
    }

    private void setPercentagePrgress(int percentage) {
        if (mPrgressBar != null) {
            mPrgressBar.setProgress(percentage);
        }
    }

    /**
     * Unlike IabHelper.getString, this passes any name, even null, straight to FtnnRes.
     */
    private String getString(String name) {
        return FtnnRes.RStringStr(name);
    }

    private int RId(String name) {
        return FtnnRes.RId(name);
    }
}
