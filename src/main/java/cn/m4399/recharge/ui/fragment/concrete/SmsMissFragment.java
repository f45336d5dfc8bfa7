/*
 * Shows a grid of recommended SMS sums, parsed from the pay type's comma-separated sdkHandMoney,
 * keeps the order's money on the selected cell, and routes the pay button. createRmdTab fills
 * mRmdTab and must run before resetSumInidicator, which reads it to move the order onto the entry
 * that findMatchestSum picks. Ids 80, 79 and PayCONST.SMS_EXTENTION go through
 * SmsRegulator.redirectToCfmFrag; other ids use the base payment.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.control.paytransactor.SmsRegulator;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class SmsMissFragment extends TypeFragment {
    protected final static String TAG = "SmsMissFragment";

    private SmsRegulator mTransationRegulator;
    protected String[] mRmdTab;
    protected GridView mGridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base call's root is overwritten here, so initPage looks its views up in this page's
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(RLayout("m4399_rec_page_sup_sms_miss"),
                container, false);
        initPage();
        // Created once the page is built; resetPayButtonText then works on the freshly inflated
        // root.
        mTransationRegulator = new SmsRegulator();
        mTransationRegulator.resetPayButtonText(mRootView);
        return mRootView;
    }

    @Override
    protected void initPage() {
        super.initPage();

        createRmdTab();
        // Init the indicator for current sum
        resetSumInidicator();
    }

    // Show current sum
    private void resetSumInidicator() {
        int index = StringUtils.findMatchestSum(mOrder.getMoney(), mRmdTab);
        // Moves the order onto a tab entry, so a money value not in the list is replaced by the
        // entry findMatchestSum selects; that index must lie within mRmdTab.
        onOrderChanged(mRmdTab[index]);
    }

    // Show some recommended amount for user selection.
    private void createRmdTab() {
        // Refilled each time initPage runs; for "5,10,20" the grid gets three cells.
        mRmdTab = mPayType.payField.sdkHandMoney.split(",");

        if (mGridView != null)
            mGridView.removeAllViewsInLayout();
        mGridView = ((GridView) findViewById("rmd_gridview"));

        mGridView.setAdapter(new RmdAmountGridviewAdapter());
    }

    @Override
    public void onPayButtonClicked() {

        // If current type is ensurable, to confirm whether to pay or not
        // firstly,
        // otherwise, send request!
        if (mId == 80 || mId == 79
                || mId == PayCONST.SMS_EXTENTION) {
            mTransationRegulator.redirectToCfmFrag(mId, mOrder.getMoney(), mFragmentCallback);
        } else {
            super.onPayButtonClicked();
        }
    }

    private class RmdAmountGridviewAdapter extends BaseAdapter {
        /**
         * Computed with the same lookup as resetSumInidicator when the adapter is created; after
         * that it tracks the last clicked position, which getView also reads when it re-binds
         * recycled cells.
         */
        private int highlight = StringUtils.findMatchestSum(
                mOrder.getMoney(), mRmdTab);

        public RmdAmountGridviewAdapter() {
        }

        @Override
        public int getCount() {
            return mRmdTab.length;
        }

        @Override
        public Object getItem(int position) {
            return mRmdTab[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            View view = convertView;
            if (null == view) {
                view = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_rmd"), null);
            }
            final Button button = (Button) view.findViewById(RId("rmd_item"));

            setRmdEnabled(button, !shouldDisable(mRmdTab[position]));

            button.setText(mRmdTab[position] + mUnit);

            button.setSelected(position == highlight);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clicked) {
                    // Re-clicking the highlighted cell is ignored, so onOrderChanged fires only on
                    // a real change.
                    if (highlight != position) {
                        deselectVisibleCell(parent, highlight);
                        button.setSelected(true);
                        onOrderChanged(mRmdTab[position]);
                        highlight = position;
                    }
                }
            });
            return view;
        }

        /**
         * When the order is supplied, these sums whose value lower the order's
         * money cannot be chosen.
         */
        private boolean shouldDisable(String itemJe) {
            // Non-numeric entries become -1, which is below any non-negative order money, so they
            // are disabled whenever the order has a subject.
            int itemJeInt = StringUtils.str2Int(itemJe, -1);
            int je = mOrder.getIntMoney();
            boolean lowThanJe = itemJeInt < je;
            return !StringUtils.isEmpty(mOrder.getSubject()) && lowThanJe;
        }
    }
}
