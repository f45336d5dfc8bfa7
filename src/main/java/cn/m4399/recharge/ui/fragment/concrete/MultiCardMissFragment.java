/*
 * Shows a grid of recommended sums, parsed from the pay type's comma-separated sdkHandMoney, and
 * keeps the order's money on the selected cell. onCreate installs a sum policy that accepts a pay
 * type when inRange holds for the reference sum. initConfig fills mRmdTab; initPage then builds
 * the grid and moves the order onto the entry that findMatchestSum picks. The adapter remembers
 * the highlighted position, so each click moves the selection and pushes the new sum through
 * onOrderChanged.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.callbacks.MultiCardSumPolicy;
import cn.m4399.recharge.ui.fragment.abs.MultiCardFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class MultiCardMissFragment extends MultiCardFragment {
    protected final static String TAG = "MultiCardMissFragment";
    private String[] mRmdTab;
    private GridView mRmdGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The policy is assigned before super.onCreate, so it is already set while the base
        // class's onCreate runs.
        super.mSumPolicy = new MultiCardSumPolicy() {
            
            @Override
            public boolean matchable(PayType payType, String referJe) {
                return payType.inRange(referJe);
            }
        };
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This overwrites the root set by the base call, and initPage runs only after it, so
        // initPage works on this layout.
        mRootView = inflater.inflate(RLayout("m4399_rec_page_sup_multi_card"),
                container, false);
        initPage();
        
        return mRootView;
    }

    protected void initConfig() {
        super.initConfig();
        // For example "10,30,50" gives three cells; the adapter count, the labels and both sum
        // lookups all read this array.
        mRmdTab = mPayType.payField.sdkHandMoney.split(",");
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
        // The result is used directly as an index, so it must fall within mRmdTab; the order then
        // takes that entry's value.
        int index = StringUtils.findMatchestSum(mOrder.getMoney(), mRmdTab);
        onOrderChanged(mRmdTab[index]);
    }

    // Show some recommended amount for user selection.
    private void createRmdTab() {
        // Clears cells left from an earlier grid before a new adapter replaces it.
        if (mRmdGridView != null)
            mRmdGridView.removeAllViewsInLayout();
        mRmdGridView = ((GridView) findViewById("rmd_gridview"));

        mRmdGridView.setAdapter(new RmdGridviewAdapter());
    }
    
    private class RmdGridviewAdapter extends BaseAdapter {
        /**
         * Fixed once when the adapter is built, with the same lookup as resetSumInidicator; after
         * that, clicks update it.
         */
        private int highlight = StringUtils.findMatchestSum(mOrder.getMoney(),
                mRmdTab);

        public RmdGridviewAdapter() {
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
                    // Clicking the highlighted cell does nothing; otherwise the old visible cell
                    // is cleared before the new one is selected and the order changes.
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
            // A sum that isn't a number becomes -1. With order money 30 and a subject set, "10"
            // and any -1 entry are disabled, while "50" stays enabled.
            int itemJeInt = StringUtils.str2Int(itemJe, -1);
            int je = mOrder.getIntMoney();
            boolean lowThanJe = itemJeInt < je;
            return !StringUtils.isEmpty(mOrder.getSubject()) && lowThanJe;
        }
    }
}
