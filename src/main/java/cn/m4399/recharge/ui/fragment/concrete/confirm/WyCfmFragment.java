/*
 * Shows the net-bank confirm page, where the user picks a bank from a grid and then pays.
 * initConfig applies the "money" argument to the order, wraps it in a NetBankOrder and parses the
 * bank list from the pay config. initPage then binds that list to a GridView through an adapter.
 * The adapter keeps the highlighted position and writes the picked bank's flag into the
 * NetBankOrder, which onPayButtonClicked passes to TypeFragment.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.model.order.NetBankOrder;
import cn.m4399.recharge.provider.PayConfig;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class WyCfmFragment extends TypeFragment {
	protected static final String TAG = "WyCfmFragment";

	/**
	 * One bank from the config: flag is what is set as the pay bank, and name is the button text.
	 */
	public final class Bank {
		public String flag;
		public String name;

		public Bank(String aFlag, String aName) {
			flag = aFlag;
			name = aName;
		}
	}

	private NetBankOrder mNetBankOrder;

	/**
	 * Null until a non-empty bank string is parsed.
	 */
	protected Bank[] mRmdBankTab;
	protected GridView mGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = inflater.inflate(
				RLayout("m4399_rec_page_confirm_wangyin"), container, false);

		initPage();

		return mRootView;
	}

	@Override
	protected void initConfig() {
		super.initConfig();

		//Get pay money from the arguments
		try {
			String money = getArguments().getString("money");
			mOrder.setMoney(money);
		} catch (Exception e) {
		}

		// Built only after the money argument is applied, so the net-bank order wraps the order
		// with that amount.
		mNetBankOrder = new NetBankOrder(mOrder);

		createPayBanks();
	}

	private void createPayBanks() {

		// Reads the "bank" string under the "710" key; any missing level leaves bankTableStr null.
		JSONObject banks = PayConfig.getPayConfig().getPayConfigContent();
		String bankTableStr = null;

		if (banks != null) {
			JSONObject wyBanks = banks
					.optJSONObject("710");

			if (wyBanks != null) {
				bankTableStr = wyBanks.optString("bank");
			}
		}

		// 银行表格式: "flag,name|flag,name|..."
		if (!StringUtils.isEmpty(bankTableStr)) {
			// For example, "a,A|b,B" gives two Bank entries; an entry without a comma is named by
			// its flag.
			String[] bankTabStr = bankTableStr.split("\\|");

			// When no config is found, mRmdBankTab stays null and the grid stays empty.
			mRmdBankTab = new Bank[bankTabStr.length];

			for (int i = 0; i < bankTabStr.length; i++) {
				String[] profile = bankTabStr[i].split(",");

				mRmdBankTab[i] = new Bank(profile[0], profile[profile.length > 1 ? 1 : 0]);
			}
		}
	}

	@Override
	protected void initPage() {
		super.initPage();

		createRmdBankTable();
		resetBackAreaText();
	}

	/**
	 * 重置回退键区文本
	 */
	private void resetBackAreaText() {
		// 标题
		TextView backAreaText = (TextView) findViewById("back_text");
		if (backAreaText != null) {
			backAreaText.setText(RStringStr("m4399_rec_previous_step"));
		}
	}

	private void createRmdBankTable() {
		if (mGridView != null) {
			// Clears views left by an earlier binding before a new adapter is set.
			mGridView.removeAllViewsInLayout();
		}
		mGridView = (GridView) findViewById("rmd_gridview");

		mGridView.setAdapter(new RmdBankGridviewAdapter());
	}

	private class RmdBankGridviewAdapter extends BaseAdapter {
		/**
		 * Starts at 0, so the first bank is selected and set as the pay bank until the user taps
		 * another.
		 */
		public int highlight;

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View view;
			if (convertView == null) {
				LayoutInflater layoutInflater = LayoutInflater
						.from(getActivity());
				// Rows are inflated without a parent; recycled views get their text, selection and
				// listener reset below.
				view = layoutInflater.inflate(
						RLayout("m4399_rec_item_rmd"), null);
			} else {
				view = convertView;
			}

			final Button button = (Button) view.findViewById(RId("rmd_item"));
			button.setText(mRmdBankTab[position].name);

			// The highlighted bank, at first the first one, is marked selected and set as the pay
			// bank, so a rebind keeps the bank picked.
			button.setSelected(position == highlight);
			if (position == highlight) { // 默认第一个银行
				mNetBankOrder.setPayBank(mRmdBankTab[position].flag);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (highlight != position) {
						// The old highlighted cell is handed to deselectVisibleCell before this
						// button is marked; tapping the already highlighted bank changes nothing.
						deselectVisibleCell(parent, highlight);
						button.setSelected(true);
						// 标记支付银行
						mNetBankOrder.setPayBank(mRmdBankTab[position].flag);
						highlight = position;
					}
				}
			});

			return view;
		}

		@Override
		public int getCount() {
			// Zero when no bank config was parsed, so the grid shows no cells and getView is never
			// asked for a row.
			return mRmdBankTab == null ? 0 : mRmdBankTab.length;
		}

		@Override
		public Object getItem(int i) {
			return mRmdBankTab[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
	}

	@Override
	public void onPayButtonClicked() {
		// Start pay with netbank
		super.onPayButtonClicked(mNetBankOrder);
	}
}
