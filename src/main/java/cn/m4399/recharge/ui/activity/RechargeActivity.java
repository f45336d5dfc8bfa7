/*
 * Hosts the payment screens as fragments in one container and tracks the id of the one showing in
 * mId, while mIdStack keeps the ids of earlier screens in step with the support back stack.
 * Navigation goes through gotoNewFragment, whose mode bit flags decide whether to clear the back
 * stack, push the current id and play an open transition. On finish, the user may first be offered
 * an SMS payment in a dialog before cancellation is reported to the pay-finished listener. Result
 * screens pushed after state is saved are queued and shown again in onResumeFragments.
 */
package cn.m4399.recharge.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayResultFrag;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.provider.PayRecord;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.MainFragment;
import cn.m4399.recharge.ui.fragment.factory.PayFragCreator;
import cn.m4399.recharge.ui.widget.FtnnSmsDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Stack;

public class RechargeActivity extends FragmentActivity implements BaseFragment.PayFragmentCallback {

    /**
     * Mode values are single bits meant to be ORed together; for example 2 | 4 = 6 pushes the
     * current screen and animates but does not clear the stack.
     */
    public static final int MODE_CLEAR_STACK = 1;
    public static final int MODE_PUSH_PREVIOUS = 2;
    public static final int MODE_PLAY_ANIMATION = 4;

    protected static final String TAG = "RechargeActivity";
    /**
     * Set from onSaveInstanceState until the next onResumeFragments; while it is true,
     * pushResFragment queues result screens instead of committing them.
     */
    private boolean mOnSaveInstanceState;
    private final int FRAMELAYOUT_ID = FtnnRes.RId("frag_content");
    private int mId;
    /**
     * Ids of the screens below the current one, in the same order as the support back stack
     * entries, so each back press can restore mId.
     */
    private Stack<Integer> mIdStack;
    private Stack<PayResultFrag> mResultFragStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(RechargeSettings.getSettings().getOrientation());
        // Asks the window to report touches that land outside it, which matters when the activity
        // is shown as a floating window.
        getWindow().setFlags(
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // Both stacks must exist before setFirstFragment runs, because navigation pushes into
        // mIdStack.
        mIdStack = new Stack<Integer>();
        mResultFragStack = new Stack<PayResultFrag>();
        setContentView(FtnnRes.RLayout("m4399_rec_page_pay_activity"));

        // 67 is the id of the main fragment
        setFirstFragment(getIntent().getIntExtra("dId", 67));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the decor view's hit rectangle is consumed and dropped, so tapping
        // beside the window does nothing.
        Rect dialogRect = new Rect();
        getWindow().getDecorView().getHitRect(dialogRect);
        if (!dialogRect.contains((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Only down events that no child view consumed get here, so tapping blank space hides the
        // soft keyboard.
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(evt);
    }

    private void setFirstFragment(int fId) {
        // The main screen is always the base, and any other requested id is pushed on top of it so
        // Back returns to main.
        gotoMainFragment();
        if (fId != 67) {
            gotoNewFragment(fId, MODE_PUSH_PREVIOUS | MODE_PLAY_ANIMATION);
        }
    }

    @Override
    public void onBackPressed() {
        // super pops the fragment back stack first, and popping the id here keeps mId naming the
        // screen now shown. An empty stack means nothing was pushed.
        super.onBackPressed();
        if (!mIdStack.isEmpty()) {
            mId = mIdStack.pop();
        }
    }

    @Override
    public void finish() {
        boolean isFirsDiaplay = PayRecord.isFirstDiaplay();
        // The SMS offer appears only on a first display, when the current screen is not an SMS
        // one, and when payment has not finished. A usable SMS type and fragment must also exist.
        if (isFirsDiaplay && !PayCONST.SMS_SET.contains(mId) && mId != PayCONST.SMS_EXTENTION
                && !PayRecord.isPayFinished()) {
            final int type = PayContext.getSMSType();
            if (type != -1) {
                final TypeFragment frag = PayFragCreator.create(type, this);
                if (frag != null) {
                    final FtnnSmsDialog smsDialog = new FtnnSmsDialog(this);
                    smsDialog.setNegativeBtnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            smsDialog.dismiss();
                            onPayCancelled();
                            // Calls the superclass finish directly, so this override's SMS check
                            // is skipped and the dialog does not reappear.
                            RechargeActivity.super.finish();
                        }
                    });
                    smsDialog.setPositiveBtnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            gotoSmsFragment(frag, type);
                            smsDialog.dismiss();
                        }
                    });
                    smsDialog.show();
                    PayRecord.addDisplayTimes();
                    // Returning keeps the activity open while the dialog is up; cancellation is
                    // reported only from the negative button.
                    return;
                }
            }
        }
        onPayCancelled();
        super.finish();
    }

    private void onPayCancelled() {
        // Does nothing once payment finished. Otherwise it reports code 6001 with its message as a
        // failed payment and a failed delivery for the current order.
        boolean payFinished = PayRecord.isPayFinished();
        if (payFinished) {
            return;
        }
        int code = 6001;
        String msg = PayResult.getCodeMsgs(RechargeActivity.this, code);
        RechargeCenter.getPayFinishedListener().onPayFinished(false, code, msg,
                PayOrder.getOrder().toRechargeOrder());
        RechargeCenter.getPayFinishedListener().notifyDeliverGoods(false,
                PayOrder.getOrder().toRechargeOrder());
    }

    private void gotoSmsFragment(final TypeFragment frag, int type) {
        // Off the main screen, the back stack is cleared and main is shown again, so the SMS
        // screen sits directly above main.
        if (mId != 67) {
            popAllFragments();
            gotoMainFragment();
        }
        gotoNewFragment(frag, type, MODE_PUSH_PREVIOUS | MODE_PLAY_ANIMATION);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mOnSaveInstanceState = false;
        if (!mResultFragStack.isEmpty()) {
            PayResultFrag frag = mResultFragStack.pop();
            if (frag != null) {
                pushResFragment(frag.getFragment(), frag.getId());
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mOnSaveInstanceState = true;
    }

    private void gotoMainFragment() {
        // No back stack entry is added and mIdStack is left alone. Callers clear the stack first
        // when an existing one must not remain beneath main.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment newFrag = new MainFragment();
        ft.replace(FRAMELAYOUT_ID, newFrag);
        ft.commit();
        mId = 67;
    }

    private void gotoNewFragment(final int id, int mode) {
        Log.v("RechargeActivity gotoNewFragment()", "gotoNewFragment id :  " + id + "  mode :  "
                + mode);
        final Fragment newFrag = PayFragCreator.create(id, RechargeActivity.this);
        gotoNewFragment(newFrag, id, mode);
    }

    private void gotoNewFragment(Fragment newFrag, final int id, int mode) {
        // A null fragment or a finishing activity makes this a no-op, leaving mId unchanged.
        if (newFrag != null && !RechargeActivity.this.isFinishing()) {
            if (toClearStack(mode)) {
                popAllFragments();
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (toPlayAnim(mode)) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            ft.replace(FRAMELAYOUT_ID, newFrag);
            if (toPushStack(mode)) {
                // The outgoing id (mId before the update below) is recorded, so popping this entry
                // restores the screen that was replaced. mId is set to the new id only after the
                // commit.
                ft.addToBackStack(String.valueOf(mId));
                mIdStack.add(mId);
            }
            ft.commitAllowingStateLoss();
            mId = id;
        }
    }

    private void popAllFragments() {
        FragmentManager manager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count stays fixed during the loop and one pop is
        // queued for each entry.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
        // The ids of the popped entries go with them.
        mIdStack.clear();
    }

    private boolean toClearStack(int mode) {
        // Example: mode 6 gives 6 & 1 = 0, so the stack is not cleared.
        return (mode & MODE_CLEAR_STACK) == MODE_CLEAR_STACK;
    }

    private boolean toPushStack(int mode) {
        return (mode & MODE_PUSH_PREVIOUS) == MODE_PUSH_PREVIOUS;
    }

    private boolean toPlayAnim(int mode) {
        return (mode & MODE_PLAY_ANIMATION) == MODE_PLAY_ANIMATION;
    }

    @Override
    public final int getFragId() {
        return mId;
    }

    @Override
    public void setFragId(int id) {
        mId = id;
    }

    @Override
    public void backToMainFragment() {
        popAllFragments();
        gotoMainFragment();
    }

    @Override
    public void gotoPayFragment(int id) {
        // Asking for the screen already shown is ignored, which avoids a duplicate back stack
        // entry.
        if (id != mId) {
            gotoNewFragment(id, MODE_PUSH_PREVIOUS | MODE_PLAY_ANIMATION);
        }
    }

    @Override
    public void gotoCfmFragment(final BaseFragment newFrag, int id) {
        gotoNewFragment(newFrag, id, MODE_PUSH_PREVIOUS | MODE_PLAY_ANIMATION);
    }

    @Override
    public void pushResFragment(BaseFragment resFrag, int id) {
        FtnnLog.v(TAG, "pushResFragment: " + mOnSaveInstanceState);
        // MODE_CLEAR_STACK alone clears the back stack without pushing or animating, so the result
        // screen replaces all earlier screens. If state was saved or the commit throws, the screen
        // is queued, and onResumeFragments replays one queued screen per resume.
        if (!mOnSaveInstanceState) {
            try {
                gotoNewFragment(resFrag, id, RechargeActivity.MODE_CLEAR_STACK);
            } catch (Exception e) {
                mResultFragStack.add(new PayResultFrag(resFrag, id));
            }
        } else {
            mResultFragStack.add(new PayResultFrag(resFrag, id));
        }
    }

    @Override
    public void gotoNextFragment(BaseFragment newFrag, int fragId, int mode) {
        gotoNewFragment(newFrag, fragId, mode);
    }

}
