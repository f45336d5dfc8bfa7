/*
 * Serves as the base of the SDK's payment pages, tying each page to its host activity and
 * resolving every resource by name. The lifecycle sets the order: onAttach swaps the no-op
 * navigation callback for the host activity, onCreate runs the subclass's initConfig,
 * onActivityCreated wires the cancel and hotline views through registerCallback, and onResume
 * sizes the root view for the configured orientation. Subclasses must assign mRootView before
 * onActivityCreated, since every name-based view lookup goes through it. Tapping the hotline opens
 * a confirm dialog that places the call, and the cancel area finishes the activity.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.subject.SubjectAssembler;
import cn.m4399.recharge.model.PayIdentity;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.ui.widget.FtnnDialDialog;
import cn.m4399.recharge.ui.widget.FtnnInstructDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 整个SDK页面的基类Fragment
 */
public abstract class BaseFragment extends Fragment {

    protected static final String TAG = "BaseFragment";

    /**
     * Order this page works on; the subclasses fill it in initConfig.
     */
    protected PayOrder mOrder;

    protected PayIdentity mPayIdentity;

    /**
     * Placeholder that ignores every navigation call and reports fragment id 0, so calls made
     * before onAttach replaces it with the host activity do nothing instead of failing.
     */
    protected PayFragmentCallback mFragmentCallback = new PayFragmentCallback() {

        @Override
        public void pushResFragment(BaseFragment resultFrag, int fragId) {
        }

        @Override
        public void gotoPayFragment(int fragId) {
        }

        @Override
        public void gotoCfmFragment(BaseFragment newFrag, int fragId) {
        }

        @Override
        public void gotoNextFragment(BaseFragment newFrag, int fragId,
                int mode) {
        }

        @Override
        public void backToMainFragment() {
        }

        @Override
        public void setFragId(int id) {
        }

        @Override
        public int getFragId() {
            return 0;
        }
    };

    /**
     * Builds the goods subject text from the order money; set in initConfig.
     */
    protected SubjectAssembler.SubjectStrategy mSubjectStrategy;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
            int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after onAttach in the fragment lifecycle, so initConfig can already read the
        // fragment id from the host callback.
        initConfig();
    }

    protected abstract void initConfig();

    protected abstract void initPage();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement PayFragmentCallback; otherwise attaching fails with
            // a ClassCastException that names the activity.
            mFragmentCallback = (PayFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PayFragmentCallback");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Views are wired only once the view hierarchy exists; mRootView must be set by then or
        // findViewById throws.
        registerCallback();
    }

    /**
     * Root of the inflated page, assigned by subclasses and read by every name-based view lookup.
     */
    protected View mRootView;

    @Override
    public void onResume() {
        super.onResume();

        // Applied again on each resume so the page keeps its orientation-dependent size.
        resetPageSize();
    }

    protected void resetPageSize() {

        if (mRootView != null) {
            ViewGroup.LayoutParams lp = mRootView.getLayoutParams();

            if (lp != null) {
                // 更改窗口大小
                int pageWidth = PayContext.getAppContext().getResources()
                        .getDimensionPixelSize(R("m4399_rec_page_width", "dimen"));
                int pageHeight = PayContext.getAppContext().getResources()
                        .getDimensionPixelSize(R("m4399_rec_page_height", "dimen"));

                // The two dimens are sorted by size so the orientation alone decides which side is
                // long: with 600 and 400 pixels, portrait gives 400 wide by 600 high and any other
                // orientation 600 by 400.
                int longer = (pageWidth >= pageHeight ? pageWidth : pageHeight);
                int shorter = (pageWidth <= pageHeight ? pageWidth : pageHeight);

                int orientiation = RechargeSettings.getSettings().getOrientation();

                if (orientiation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        || orientiation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    lp.width = shorter;
                    lp.height = longer;
                } else {
                    lp.width = longer;
                    lp.height = shorter;
                }

                // Setting the params again makes the view lay out with the new size.
                mRootView.setLayoutParams(lp);
            }
        }
    }

    protected void registerCallback() {
        // 取消按钮
        LinearLayout cancelArea = (LinearLayout) findViewById("sdk_cancel");

        if (cancelArea != null) {
            cancelArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onCancelButtonClicked();
                }
            });
        }

        // 客服电话
        TextView telText = (TextView) findViewById("sdk_telephone");

        if (telText != null) {
            telText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TextView textview = (TextView) view;
                    String telNum = textview.getText().toString();

                    // The number dialled is whatever text the view shows at the time of the tap.
                    onTelNumTextClicked(telNum);
                }
            });
        }

    }

    public final int getPayId() {
        // Asks the host activity for the current fragment id; before attach the placeholder
        // returns 0.
        return mFragmentCallback.getFragId();
    }

    protected void onTelNumTextClicked(final String telNum) {

        // Asks for confirmation first: cancel only dismisses the dialog, confirm places the call
        // and then dismisses.
        final FtnnDialDialog askDialog = new FtnnDialDialog(getActivity());
        askDialog.setTelNum(telNum);
        askDialog.setNegativeBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                askDialog.dismiss();
            }
        });
        askDialog.setPositiveBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                callPhone(telNum);
                askDialog.dismiss();
            }
        });

        askDialog.show();
    }

    private void callPhone(String tel) {
        Uri uri = Uri.parse("tel:" + tel);
        // ACTION_CALL dials straight away instead of opening the dialler, which on Android needs
        // the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        intent.setData(uri);
        startActivity(intent);
    }

    protected void onInstructionTextClicked(String title, String message) {

        FtnnInstructDialog insDialog = new FtnnInstructDialog(getActivity());
        insDialog.setTitle(title);
        message = StringUtils.pucToSBC(message);
        insDialog.setMessage(message);
        insDialog.show();
    }

    public void onCancelButtonClicked() {

        // Cancelling leaves the whole payment activity, not just this page.
        getActivity().finish();
    }

    /**
     * Resolves a resource id from its name and type through FtnnRes; the helpers below fix the
     * type for the common cases.
     */
    public static int R(String name, String type) {
        return FtnnRes.R(name, type);
    }

    public static int RString(String name) {
        return R(name, "string");
    }

    public static String RStringStr(String name) {
        return FtnnRes.RStringStr(name);
    }

    public static int RLayout(String name) {
        return R(name, "layout");
    }

    public static int RDrawable(String name) {
        return R(name, "drawable");
    }

    public static int RId(String name) {
        return R(name, "id");
    }

    public static int RColor(String name) {
        return R(name, "color");
    }

    public static int RStyle(String name) {
        return R(name, "style");
    }

    protected View findViewById(String name) {
        // Returns what mRootView gives for the id, so a name absent from the current layout yields
        // null, which the callers here check.
        return mRootView.findViewById(RId(name));
    }

    /**
     * Navigation contract the host activity implements; pages use it to switch pages and to share
     * the current fragment id.
     */
    public interface PayFragmentCallback {
        int getFragId();

        void setFragId(int fragId);

        void gotoPayFragment(int fragId);

        void backToMainFragment();

        void gotoCfmFragment(BaseFragment newFrag, int fragId);

        /**
         * 跳转到下个页面
         *
         * @param newFrag 下个fragment
         * @param fragId  充值方式
         */
        void gotoNextFragment(BaseFragment newFrag, int fragId,
                              int mode);

        void pushResFragment(BaseFragment resultFrag, int fragId);
    }

    protected String getCodeMsg(int retCode) {

        return PayResult.getCodeMsgs(getActivity(), retCode);
    }

}
