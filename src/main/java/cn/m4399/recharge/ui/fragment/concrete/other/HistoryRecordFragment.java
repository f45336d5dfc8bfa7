/*
 * Builds a page listing the orders the order database reports as abnormal, or an empty-state text
 * when there are none. The order array loaded by initConfig is shared by the adapter,
 * registerCallback and the refresh callbacks. Tapping the refresh trigger passes this fragment to
 * updateAllOrder as its listener. Its start callback shows a progress dialog, and its finish
 * callback re-queries the orders, rebuilds the list, re-enables the trigger only if records remain
 * and toasts the outcome.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.control.inquiry.InqDispatcher;
import cn.m4399.recharge.model.order.InnerOrder;
import cn.m4399.recharge.model.order.PayState;
import cn.m4399.recharge.provider.db.OnDBTransactionListenr;
import cn.m4399.recharge.provider.db.OrderDBTransactor;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.ui.widget.RefreshOrderArea;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Lists orders returned by queryAbnormalOrder and lets the user refresh them all at once; a
 * refresh empties the auto-refresh queue, which is refilled when the view is destroyed.
 */
public class HistoryRecordFragment extends BaseFragment implements
		OnDBTransactionListenr {

	private static final String TAG = "HistoryRecordFragment";

	/**
	 * Read by the adapter on every call; null or zero length means there is nothing to show.
	 */
	private InnerOrder[] mHistoryOrders;
	private OrderDBTransactor mOrderDbTransactor;

	private ListView mListView;

	/**
	 * Created lazily when a refresh starts, then dismissed and set to null when it ends, so each
	 * refresh gets a fresh dialog.
	 */
	private ProgressDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = inflater.inflate(RLayout("m4399_rec_page_history_record"),
				container, false);
		initPage();
		return mRootView;
	}

	@Override
	protected void registerCallback() {
		super.registerCallback();

		// Each lookup is null-checked, so a layout without that view simply leaves it unwired.
		LinearLayout backArea = (LinearLayout) findViewById("ll_record_back");
		if (backArea != null) {
			backArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}

		RefreshOrderArea refreshTrigger = (RefreshOrderArea) findViewById("ll_refresh_order");
		if (refreshTrigger != null) {
			// Depends on mHistoryOrders being loaded already; if it is not, hasRecord is false and
			// the trigger is disabled with no listener.
			if (hasRecord()) {
				refreshTrigger.setRefreshable(true);
				refreshTrigger.setEnabled(true);
				refreshTrigger.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Prevent to refresh orders in repeated queue.
						clearAutoRefreshQueue();

						// Disabling the trigger blocks a second refresh while one runs; it is
						// enabled again when the refresh finishes with records left.
						v.setEnabled(false);
						// Passing this fragment routes the transaction callbacks below to this
						// page.
						mOrderDbTransactor.updateAllOrder(HistoryRecordFragment.this);
					}
				});
			} else {
				refreshTrigger.setEnabled(false);
			}
		}
	}

	// Remove all the orders in quene.
	public void clearAutoRefreshQueue() {
		// The dispatcher is static, so this empties the queue for every user of InqDispatcher, not
		// just this page.
		InqDispatcher.clearInqOrder();
	}

	// Fill up the auto refresh queue.
	private void refillAutoRefreshQueue() {
		// Every order still in PROCESSING goes back into the queue, one addInqOrder per order; an
		// empty result adds nothing.
		InnerOrder[] orders = OrderDBTransactor.getInstance().queryOrderBy(
				PayState.PROCESSING);
		for (int i = 0; i < orders.length; i++) {
			InqDispatcher.addInqOrder(orders[i]);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		refillAutoRefreshQueue();
	}

	@Override
	protected void initConfig() {
		mOrderDbTransactor = OrderDBTransactor.getInstance();
		mHistoryOrders = mOrderDbTransactor.queryAbnormalOrder();
	}

	@Override
	protected void initPage() {
		setRecordArea();
	}

	private void setRecordArea() {
		if (hasRecord()) {
			if (mListView != null) {
				// Removes the old rows before a new adapter is set, since this runs again after
				// each refresh.
				mListView.removeAllViewsInLayout();
			}
			mListView = (ListView) findViewById("lv_order_list");
			// A new adapter is set each time rather than notifying the old one, so the list reads
			// the current array.
			mListView.setAdapter(new OrderAdapter());
		} else {
			((TextView) findViewById("tv_no_record")).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById("ll_record_container"))
					.setVisibility(View.GONE);
		}
	}

	private boolean hasRecord() {
		return mHistoryOrders != null && mHistoryOrders.length > 0;
	}

	@Override
	public void onTrnasactionStart() {
		if (mDialog == null) {
			mDialog = new ProgressDialog(getActivity(),
					FtnnRes.RStringStr("m4399_rec_on_refreshing_order"));
		}
		mDialog.show();
	}

	@Override
	public void onTrnasaction(InnerOrder order) {
		FtnnLog.v(TAG, "onTrnasaction");
	}

	@Override
	public void onTrnasactionFinished(int num) {
		FtnnLog.v(TAG, "onTrnasactionFinished");
		/** Update the records area */
		mHistoryOrders = mOrderDbTransactor.queryAbnormalOrder();
		// Rebuilds from the re-queried array, then enables the trigger (disabled at click) only if
		// records remain.
		setRecordArea();
		findViewById("ll_refresh_order").setEnabled(hasRecord());
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		String showNotification;
		// With num 0 the fixed text is shown; otherwise num fills the format string, e.g. 3 for
		// three orders reported.
		if (num == 0)
			showNotification = FtnnRes.RStringStr("m4399_rec_no_need_refresh");
		else
			showNotification = String.format(
					FtnnRes.RStringStr("m4399_rec_on_refresh_finished"), num);
		Toast.makeText(getActivity(), showNotification, Toast.LENGTH_LONG)
				.show();
	}

	private class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Safe from null here because the adapter is only attached when hasRecord is true.
			return mHistoryOrders.length;
		}

		@Override
		public Object getItem(int pos) {
			return mHistoryOrders[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A new row is built on every call and convertView is ignored.
			return new OrderRecordRow(getActivity(),
					mHistoryOrders[pos]);
		}

	}
}
