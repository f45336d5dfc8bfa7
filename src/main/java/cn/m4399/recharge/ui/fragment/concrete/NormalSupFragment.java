package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * For wy and youbi fragment, and others.
 */
public class NormalSupFragment extends TypeFragment {

    protected final static String TAG = "NormalSupFragment";

    protected EditText moneyEditText;
    protected String[] mRmdTab;
    protected GridView mGridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(RLayout("m4399_rec_page_sup_normal"),
                container, false);
        initPage();
        return mRootView;
    }

    protected void initPage() {
        super.initPage();

        moneyEditText = (EditText) findViewById("input_sum");
        if (moneyEditText != null)
            moneyEditText.addTextChangedListener(mTextWatcher);

        createRmdTable();
    }

    private void createRmdTable() {
        // The recommended amounts are read again on every initPage, so the grid follows the
        // current pay type.
        mRmdTab = mPayType.payField.sdkHandMoney.split(",");

        if (mGridView != null)
            mGridView.removeAllViewsInLayout();
        mGridView = ((GridView) findViewById("rmd_gridview"));
        mGridView.setAdapter(new RmdAmountGridviewAdapter());
    }

    private class RmdAmountGridviewAdapter extends BaseAdapter {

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

            // setRmdState strips the same yuan string to match a typed amount.
            button.setText(mRmdTab[position] + RStringStr("m4399_rec_unit_yuan"));
            // Make the low money items disable on order which was supplied
            setRmdEnabled(button, !shouldDisable(mRmdTab[position]));

            // Only an exact string match is highlighted; "10" and "10.0" do not match.
            button.setSelected(mOrder.getMoney().equals(mRmdTab[position]));

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clicked) {
                    // Clears every visible button first, so only the clicked one stays selected.
                    for (int i = parent.getChildCount(); i > 0; i--) {
                        Button previous = (Button) parent.getChildAt(i - 1)
                                .findViewById(RId("rmd_item"));
                        if (null != previous) {
                            previous.setSelected(false);
                        }
                    }
                    button.setSelected(true);
                    onMoneyButtonClicked(position);
                }

            });
            return view;
        }

        /**
         * When the order is supplied, these sums whose value lower the order's
         * money cannot be chosen.
         */
        private boolean shouldDisable(String itemJe) {
            int itemJeInt = StringUtils.str2Int(itemJe, -1);
            int je = mOrder.getIntMoney();
            boolean lowThanJe = itemJeInt < je;
            return !StringUtils.isEmpty(mOrder.getSubject()) && lowThanJe;
        }
    }

    /**
     * Selects the grid button whose label, without the unit, equals the typed amount and deselects
     * the rest.
     */
    private void setRmdState(String money) {
        String unit = RStringStr("m4399_rec_unit_yuan");
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            View v = mGridView.getChildAt(i);
            Button button = (Button) v.findViewById(RId("rmd_item"));
            if (null != button) {
                String sumText = button.getText().toString().replace(unit, "");
                if (money.equals(sumText)) {
                    button.setSelected(true);
                } else {
                    if (button.isSelected()) {
                        button.setSelected(false);
                    }
                }
            }
        }
    }

    // For sup yb and some sup wy, they need supply a order.
    public void onMoneyButtonClicked(int index) {
        // Must clear the EdiText's text when order changed.
        // Otherwise, the EditText's text changed event would be worked!
        moneyEditText.removeTextChangedListener(mTextWatcher);
        // The watcher is removed first, so clearing the text does not fire afterTextChanged and
        // reset the order to its default.
        moneyEditText.setText("");
        moneyEditText.clearFocus();
        moneyEditText.addTextChangedListener(mTextWatcher);
        onOrderChanged(mRmdTab[index]);
    }

    // Listens the changing of EdiText.
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String money = moneyEditText.getText().toString();
            // An empty field returns the order to the money of the shared PayOrder.
            if (money.equals("")) {
                // Let the order back to default
                onOrderChanged(PayOrder.getOrder().getMoney());
            } else {
                // Keep the highlighted recommended item in line with the input
                if (mGridView != null) {
                    setRmdState(money);
                }
                // Immediately check the inputted money
                if (!mPayImpl.checkInputSum(money)) {
                    // A rejected input has the character just before the cursor removed, or the
                    // first one when the cursor is at the start. This edit fires afterTextChanged
                    // again, which checks the shorter text.
                    int selectionEnd = Math.max(moneyEditText.getSelectionStart(), 1);
                    s.delete(selectionEnd - 1, selectionEnd);
                } else {
                    onOrderChanged(money);
                }
            }
        }
    };
}
