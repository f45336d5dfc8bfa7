/*
 * Gives each single pay type's page its shared behaviour: initConfig loads the type, its payment
 * implementation, the subject builder and the role identity, and initPage fills the title, amount,
 * subject, unit, role, hotline and instruction link. initConfig must run before initPage, since
 * every setter reads the type or order it loads. The pay button hands a copy of the shared order,
 * carrying the built subject, to the payment implementation, whose result pages are pushed through
 * the host callback. The implementation is disposed when the fragment is destroyed.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.abs.PayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.control.strategy.identity.UserIndicator;
import cn.m4399.recharge.control.strategy.subject.SubjectAssembler;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.callbacks.FragmentSwitcher;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 各种页面继承的基类
 */
public abstract class TypeFragment extends BaseFragment {

    protected static final String TAG = "TypeFragment";

    /**
     * Pay type id of this page; initConfig takes it from the host's current fragment id.
     */
    protected int mId;
    protected String mUnit;

    protected PayType mPayType;
    protected PayImpl mPayImpl;

    /**
     * Subject text built by setSubject and written into the order when paying.
     */
    protected String mSubject;

    @Override
    protected void registerCallback() {

        super.registerCallback();

        // 返回
        LinearLayout otherTypeArea = (LinearLayout) findViewById("other_type");

        if (otherTypeArea != null) {
            otherTypeArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Choosing another type is plain back navigation to the previous page.
                    getActivity().onBackPressed();
                }

            });
        }

        // 点击“下一步”
        Button payButton = (Button) findViewById("goto_pay");

        if (payButton != null) {
            payButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Disabled before handling so a repeated tap cannot start a second payment.
                    view.setEnabled(false);
                    onPayButtonClicked();
                }

            });
        }

        // 充值卡使用说明
        TextView insText = (TextView) findViewById("sdk_instruction");

        if (insText != null) {
            insText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Read at click time so it reflects the pay type loaded by the latest
                    // initConfig.
                    String message = mPayType.payField.intro;
                    onInstructionTextClicked(mPayType.payField.insTitle, message);
                }
            });
        }
    }

    protected void setUserIndicator() {
        // 角色id
        TextView userIdText = (TextView) findViewById("role_info");

        if (userIdText != null) {
            // The role line is hidden entirely when there is no identity to show.
            if (mPayIdentity.hasIdentity()) {
                userIdText.setVisibility(View.VISIBLE);
                userIdText.setText(mPayIdentity.assemble());
            } else {
                userIdText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initConfig() {
        // A clone, so amount and subject changes on this page leave the shared order untouched.
        mOrder = PayOrder.getOrder().clone();
        mId = getPayId();
        mPayType = PayTypeVector.getPayType(mId);
        mPayImpl = PayImplFactory.createPayImpl(getActivity(), mId);
        // Dereferences mPayType, so PayTypeVector must know mId or configuration fails.
        mUnit = mPayType.payField.unit;

        // 购买商品
        mSubjectStrategy = SubjectAssembler.newStrategy();
        // 角色id
        mPayIdentity = UserIndicator.newIndicator();
    }

    @Override
    protected void initPage() {

        setTitle();
        setSumInidicator();
        setSubject();

        setUnit();
        setUserIndicator();
        setTelNumText();
        setInsText();
    }

    protected void setTitle() {
        // 充值方式名称
        TextView titleText = (TextView) findViewById("sdk_title");

        if (titleText != null) {
            titleText.setText(mPayType.payField.title);
        }
    }

    // 显示面值
    protected void setSumInidicator() {

        TextView sumText = (TextView) mRootView.findViewById(RId("sum"));

        if (sumText != null) {
            sumText.setText(mOrder.getMoney());
        }
    }

    protected void setSubject() {
        // Built from the current money; onOrderChanged calls this again so the subject follows
        // amount changes.
        mSubject = mSubjectStrategy.assembleSubject(mOrder.getMoney());

        String subjectFmt = String.format(RStringStr("m4399_rec_good_subject"), mSubject);
        TextView subjectText = (TextView) mRootView.findViewById(RId("subject"));

        if (subjectText != null) {
            subjectText.setText(subjectFmt);
        }
    }

    protected void setUnit() {
        // 单位
        mUnit = mPayType.payField.unit;
        TextView unitText = (TextView) findViewById("unit");

        if (unitText != null) {
            unitText.setText(mUnit);
        }
    }

    public void setTelNumText() {
        // 客服电话
        TextView telNumText = (TextView) findViewById("sdk_telephone");

        if (telNumText != null && mPayType != null) {
            telNumText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // The text comes from a string resource, not from the pay type; the type only has to
            // be present.
            telNumText.setText(RStringStr("m4399_rec_hotline_4399"));
        }

    }

    protected void setInsText() {
        // 充值卡使用说明
        TextView linkedText = (TextView) findViewById("sdk_instruction");

        if (linkedText != null) {
            linkedText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            String link = mPayType.payField.insLink;

            // With an empty link the layout's own text stays.
            if (!StringUtils.isEmpty(link)) {
                linkedText.setText(link);
            }
        }
    }

    protected void onOrderChanged(String money) {
        // Changes only the cloned order, then refreshes amount and subject so the subject sent
        // when paying matches the new money.
        mOrder.setMoney(money);
        setSumInidicator();
        setSubject();
    }

    public void onPayButtonClicked() {

        onPayButtonClicked(mOrder);
    }

    protected void onPayButtonClicked(PayOrder order) {

        order.setSubject(mSubject);

        // Without a payment implementation the tap has no further effect.
        if (mPayImpl != null) {
            // Both result paths push the result page through the host, passing on the id they
            // receive.
            mPayImpl.transactor(order, new FragmentSwitcher() {

                @Override
                public void switchFragment(BaseFragment resultFrag, int fragId) {
                    mFragmentCallback.pushResFragment(resultFrag, fragId);
                }

                @Override
                public void addResultFragment(PayResultFragment resultFrag, int fragId) {
                    mFragmentCallback.pushResFragment(resultFrag, fragId);
                }
            });
        }
    }

    /**
     * Deselects the rmd_item button of the grid cell at position. A grid's children start at its
     * first visible position, and a cell that is off screen has no button to deselect.
     */
    protected static void deselectVisibleCell(ViewGroup grid, int position) {
        // Maps the adapter position to a child index: with first visible position 4, position 6 is
        // child 2; the grid passed in must be a GridView.
        View cell = grid.getChildAt(position - ((GridView) grid).getFirstVisiblePosition());
        Button button = null == cell ? null : (Button) cell.findViewById(RId("rmd_item"));
        if (null != button) {
            button.setSelected(false);
        }
    }

    /**
     * Enables an amount button in the item layout's dark text, or disables it in grey. A recycled
     * cell gets both set again.
     */
    protected void setRmdEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setTextColor(enabled ? getResources().getColor(RColor("m4399_rec_text_dark"))
                : 0xffaaaaaa);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放支付方式占用的资源（如 iab 服务绑定）
        if (mPayImpl != null) {
            mPayImpl.dispose();
        }
    }
}
