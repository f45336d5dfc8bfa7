/*
 * Shows the card types that can pay the current order amount as a grid and lets the user switch
 * between them on one page. The type id is chosen before the base setup runs: deduceId reuses the
 * last recorded card type when it still fits the amount, else takes the first matching type in the
 * card array. Each card tap stores the new id with the host and re-runs initConfig and initPage,
 * which rebuilds the grid; the pay button then moves to the card confirm page with the order
 * money. mSumPolicy decides which types match and must be set before onCreate.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.control.strategy.identity.UserIndicator;
import cn.m4399.recharge.control.strategy.subject.SubjectAssembler;
import cn.m4399.recharge.model.PayCard;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.callbacks.MultiCardSumPolicy;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayRecord;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.ui.fragment.concrete.confirm.MultiCardCfmFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.ArrayList;

/**
 * 点卡基类
 */
public class MultiCardFragment extends TypeFragment {

    /**
     * Decides whether a pay type can pay a given amount; read by deduceId, findInArray and
     * initCardList.
     */
    protected MultiCardSumPolicy mSumPolicy;

    protected GridView mCardGridView;

    protected ArrayList<PayCard> mCardTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The id must be known before super.onCreate, because that call runs initConfig, which
        // looks up the pay type by mId.
        mId = deduceId();

        super.onCreate(savedInstanceState);

        // Built after super.onCreate because it reads the order cloned in initConfig.
        mCardTab = initCardList(mOrder.getMoney());
    }

    @Override
    protected void initConfig() {

        // Same setup as TypeFragment.initConfig except that mId is kept rather than read from the
        // host, so the deduced or tapped card id stays in force.
        mOrder = PayOrder.getOrder().clone();
        mPayType = PayTypeVector.getPayType(mId);
        mPayImpl = PayImplFactory.createPayImpl(getActivity(), mId);
        mUnit = mPayType.payField.unit;

        // 购买商品
        mSubjectStrategy = SubjectAssembler.newStrategy();
        // 角色id
        mPayIdentity = UserIndicator.newIndicator();
    }

    @Override
    protected void initPage() {
        super.initPage();

        // Rebuilt here so that a card tap, which re-runs initPage, refreshes the grid with the new
        // highlight.
        createCardTab();
        resetPayButtonText();
    }

    private void resetPayButtonText() {

        // 按钮文字
        Button payButton = (Button) findViewById("goto_pay");

        if (payButton != null) {
            payButton.setText(FtnnRes.RString("m4399_rec_next_step"));
        }
    }

    /**
     * 找适合的ID
     */
    protected int deduceId() {
        // 检测是不是第一次充值
        boolean isFirstTime = (PayRecord.getPayTimes() == 0);

        String je = PayOrder.getOrder().getMoney();
        int id;

        // A recorded pay type is reused only when payments were recorded, it is one of the card
        // types, it is still known and it matches the amount; otherwise the card array is
        // searched.
        if (!isFirstTime) {
            id = PayRecord.getPayType();
            if (PayCONST.MCARD_SET.contains(id)) {
                PayType pt = PayTypeVector.getPayType(id);

                if (pt != null && mSumPolicy.matchable(pt, je)) {
                    return id;
                }
            }
        }

        return findInArray();
    }

    private int findInArray() {
        String je = PayOrder.getOrder().getMoney();
        // Falls back to 68 when no card type in MCARD_ARRAY matches the amount.
        int targId = 68;

        // Array order sets priority: the first known type that matches the amount wins.
        for (int i = 0; i < PayCONST.MCARD_ARRAY.length; i++) {
            int id = PayCONST.MCARD_ARRAY[i];
            PayType pt = PayTypeVector.getPayType(id);

            if (pt != null && mSumPolicy.matchable(pt, je)) {
                targId = id;
                break;
            }
        }

        return targId;
    }

    protected ArrayList<PayCard> initCardList(String orderSum) {

        ArrayList<PayCard> cardList = new ArrayList<PayCard>();

        int index = 0;

        for (int i = 0; i < PayCONST.MCARD_ARRAY.length; i++) {

            int id = PayCONST.MCARD_ARRAY[i];

            // 检测点卡是否可用
            PayType pt = PayTypeVector.getPayType(id);

            if (pt != null && mSumPolicy.matchable(pt, orderSum)) {
                // index always equals the list size here, so each card is appended and the list
                // keeps MCARD_ARRAY order, skipping types that are unknown or do not fit the
                // amount.
                cardList.add(index, new PayCard(id, pt.payField.shortName));
                index++;
            }
        }

        return cardList;
    }

    private void createCardTab() {

        if (mCardGridView != null) {
            mCardGridView.removeAllViewsInLayout();
        }

        mCardGridView = (GridView) findViewById("card_type_gridview");

        CardGridviewAdapter adapter = new CardGridviewAdapter();

        mCardGridView.setAdapter(adapter);
    }

    private void onCardItemClicked(int position) {

        // 更新mId
        mId = mCardTab.get(position).dId;
        // The host learns the new id first so getPayId agrees with mId; configuration and page are
        // then rebuilt for the new type.
        mFragmentCallback.setFragId(mId);
        initConfig();
        initPage();
    }

    @Override
    public void onPayButtonClicked() {

        redirectToCfmFrag();
    }

    private void redirectToCfmFrag() {
        Bundle bundle = new Bundle();
        // Only the money travels in the arguments; the type id goes to the host through
        // gotoCfmFragment.
        bundle.putString("money", mOrder.getMoney());

        BaseFragment newFrag = new MultiCardCfmFragment();
        newFrag.setArguments(bundle);
        mFragmentCallback.gotoCfmFragment(newFrag, mId);
    }

    private class CardGridviewAdapter extends BaseAdapter {

        /**
         * Position of the selected card; stays 0 when mId is not in the list, so the first card
         * shows as selected.
         */
        private int highlight = 0;

        public CardGridviewAdapter() {

            // 查找要高亮的点卡
            for (int i = 0; i < mCardTab.size(); i++) {
                PayCard pc = mCardTab.get(i);

                if (pc.dId == mId) {
                    highlight = i;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return mCardTab.size();
        }

        @Override
        public Object getItem(int position) {
            return mCardTab.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {

            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_card"), null);
            }

            final Button button = (Button) convertView
                    .findViewById(RId("rmd_item"));

            // 取得实例
            PayCard card = mCardTab.get(position);

            // 填写卡类型
            // The first cell has its own background; a recycled view gets its position's again.
            button.setBackgroundResource(RDrawable(position == 0 ? "m4399_rec_card_first_btn_bg"
                    : "m4399_rec_rmd_btn_bg"));

            button.setText(card.shortName);

            // 设为选中
            button.setSelected(position == highlight);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the selected card does nothing; otherwise the old cell, if visible,
                    // is deselected before the page is rebuilt for the new card.
                    if (highlight != position) {
                        deselectVisibleCell(parent, highlight);

                        button.setSelected(true);
                        onCardItemClicked(position);
                        highlight = position;
                    }
                }
            });

            return convertView;
        }
    }
}
