/*
 * Builds the main payment-choice page for a clone of the current order: amount, subject, unit,
 * user identity, and a grid of payment icons filtered by that amount. Tapping an icon opens the
 * pay page for the icon's first visible subtype not in maintenance, or shows the icon's shutdown
 * message if the icon itself is in maintenance. When the order lifetime setting is positive, a
 * popup entry is shown bottom-right on resume and dismissed on pause, destroy and view
 * destruction; tapping it pushes HistoryRecordFragment. Each view creation calls
 * PayRecord.addDisplayTimes, and the grid consults PayRecord.isFirstDiaplay to hide SMS icons.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.identity.UserIndicator;
import cn.m4399.recharge.control.strategy.subject.SubjectAssembler;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.provider.PayIcoVector;
import cn.m4399.recharge.provider.PayRecord;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.recharge.thirdparty.imageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.FtnnInstructDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class MainFragment extends BaseFragment {

	protected static final String TAG = "MainFragment";

	private PayOrder mOrder;
	/**
	 * The adapter and click listener both index this by position through valueAt, so positions
	 * follow the SparseArray's key order.
	 */
	private SparseArray<PayIco> mPayIcos;
	private SubjectAssembler.SubjectStrategy mSubjectStrategy;
	/**
	 * Gates both showing and dismissing the popup entry; set once in initConfig.
	 */
	private boolean mShowEntry;
	/**
	 * Built lazily on first show and set to null on dismiss, so the next show rebuilds it.
	 */
	private PopupWindow mRecordEntry;

	private GridView mGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = inflater.inflate(RLayout("m4399_rec_page_main"),
				container, false);
		initPage();

		/** Update payment times */
		PayRecord.addDisplayTimes();

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mShowEntry) {
			// Posting defers the popup to the root view's message queue, because showAtLocation
			// needs the anchor view attached to a window.
			mRootView.post(new Runnable() {
				@Override
				public void run() {
					showrRecordEntry();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on pause keeps the popup from outliving the visible page; repeated calls do
		// nothing once the field is null.
		dismissRecordEntry();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissRecordEntry();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dismissRecordEntry();
	}

	private void showrRecordEntry() {
		if (mRecordEntry == null) {
			Activity activity = getActivity();
			if (activity == null || activity.isFinishing()) {
				// return if the fragment is releasing.
				return;
			}
			TextView contentView = (TextView) LayoutInflater.from(getActivity())
					.inflate(RLayout("m4399_rec_popwin_record_entry"), null);
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoRecordFragment();
				}
			});
			// Not focusable, so the popup does not take focus from the page beneath.
			mRecordEntry = new PopupWindow(contentView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			mRecordEntry.setAnimationStyle(FtnnRes.RStyle("m4399HistoryRecordEntryAnim"));
		}
		// Skips showing when already visible, so repeated resumes don't show it twice.
		if (!mRecordEntry.isShowing()) {
			// The dimension is used as the y offset from the bottom edge, with x 0 from the right
			// edge.
			int offset = PayContext.getAppContext().getResources()
					.getDimensionPixelSize(
							FtnnRes.R("m4399_rec_record_entry_offset", "dimen"));
			mRecordEntry.showAtLocation(mRootView, Gravity.BOTTOM
					| Gravity.RIGHT, 0, offset);
			mRecordEntry.update();
		}
	}

	private void dismissRecordEntry() {
		if (mShowEntry && mRecordEntry != null) {
			mRecordEntry.dismiss();
			mRecordEntry = null;
		}
	}

	private void gotoRecordFragment() {
		HistoryRecordFragment recordFrag = new HistoryRecordFragment();
		// Both mode flags are ORed into one int, so the transition applies both.
		int mode = RechargeActivity.MODE_PUSH_PREVIOUS | RechargeActivity.MODE_PLAY_ANIMATION;
		mFragmentCallback.gotoNextFragment(recordFrag, 67, mode);
	}

	@Override
	protected void initConfig() {
		/**
		 * filter available pay types and pay icons by the order money
		 */
		mOrder = PayOrder.getOrder().clone();
		// The pay-type filter's return value is not kept; only the icon filter's result becomes
		// grid data.
		PayTypeVector.filter(mOrder.getMoney());
		mPayIcos = PayIcoVector.filter(mOrder.getMoney());

		mSubjectStrategy = SubjectAssembler.newStrategy();
		mPayIdentity = UserIndicator.newIndicator();

		// A lifetime of 0 or less hides the history entry entirely.
		mShowEntry = RechargeSettings.getSettings().getPorderLifeTime() > 0;
	}

	@Override
	protected void initPage() {
		createPayIcos();

		setSumInidicator();
		setSubject();
		setUnit();
		setUserIndicator();
	}

	private void setSumInidicator() {
		TextView sumText = (TextView) findViewById("sum");
		if (sumText != null) {
			sumText.setText(mOrder.getMoney());
		}
	}

	private void setSubject() {
		String subject = mSubjectStrategy.assembleSubject(mOrder.getMoney());
		String subjectFmt = String.format(RStringStr("m4399_rec_good_subject"),
				subject);
		TextView subjectText = (TextView) findViewById("subject");
		if (subjectText != null) {
			subjectText.setText(subjectFmt);
		}
	}

	private void setUnit() {
		TextView unitText = (TextView) findViewById("unit");
		if (unitText != null) {
			unitText.setText(RString("m4399_rec_unit_yuan"));
		}
	}

	private void setUserIndicator() {
		TextView userIdText = (TextView) findViewById("role_info");

		if (userIdText != null) {
			if (mPayIdentity.hasIdentity()) {
				userIdText.setVisibility(View.VISIBLE);
				userIdText.setText(mPayIdentity.assemble());
			} else {
				userIdText.setVisibility(View.GONE);
			}
		}
	}

	private void createPayIcos() {
		// Not null-checked, so the layout must contain payment_gridview.
		mGridView = (GridView) findViewById("payment_gridview");

		mGridView.setAdapter(new PaymentAdapter());
		mGridView.setOnItemClickListener(new PayItemClickedListener());
	}

	private void showMtMsg(String msg) {
		FtnnInstructDialog shutDownDialog = new FtnnInstructDialog(getActivity());
		// The maintenance title is a format string filled with the channel text.
		String mtTitle = String.format(RStringStr("m4399_rec_mt_title"),
				RStringStr("m4399_rec_mt_channel"));
		shutDownDialog.setTitle(mtTitle);
		shutDownDialog.setMessage(msg);
		shutDownDialog.show();
	}

	/**
	 * Without maintenance this returns a plain BitmapDrawable; with it, the subscript is layered
	 * on top of the icon, later layers drawing over earlier ones.
	 */
	private Drawable createComDrawable(boolean inMaintenance, Bitmap bitmap) {
		Resources res = PayContext.getAppContext().getResources();
		Drawable drawable = new BitmapDrawable(res, bitmap);
		if (inMaintenance) {
			BitmapDrawable subscriptDrawable = (BitmapDrawable) res
					.getDrawable(RDrawable("m4399_rec_mt_subscript"));
			Drawable[] drawables = { drawable, subscriptDrawable };

			drawable = new LayerDrawable(drawables);
		}
		return drawable;
	}

	private class PaymentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPayIcos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPayIcos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses valueAt by index, matching the click listener's lookup.
			final PayIco payIco = mPayIcos.valueAt(position);
			View item;
			// Reuses a recycled row when the grid offers one, inflating only when none exists.
			if (convertView == null) {
				item = LayoutInflater.from(getActivity()).inflate(
						RLayout("m4399_rec_item_payment"), null);
			} else {
				item = convertView;
			}
			/**
			 * Hide SMS payment items on the first display, keeping their
			 * positions.
			 */
			item.setVisibility(payIco.isSmsType
					&& PayRecord.isFirstDiaplay() ? View.INVISIBLE
					: View.VISIBLE);
			// Show icon
			final ImageView imageview = (ImageView) item
					.findViewById(RId("item_image"));
			// The tag records which icon this row now shows, so the load callback can detect a
			// recycled row.
			imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageview.setTag(payIco);

			PayContext.getImageLoader().loadImage(payIco.iconUrl,
					PayContext.getImageLoadOptions(),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// The image loads asynchronously; a recycled view may by then belong
							// to another position, whose item its tag holds. Only a non-null bitmap
							// replaces the icon.
							if (loadedImage != null && imageview.getTag() == payIco) {
								Drawable drawable = createComDrawable(
										payIco.inMaintenance(), loadedImage);
								imageview.setImageDrawable(drawable);
							}
						}
					});
			// Show name
			TextView text = (TextView) item.findViewById(RId("item_text"));
			text.setText(payIco.name);
			return item;
		}
	}

	private class PayItemClickedListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Same valueAt lookup as getView, so the clicked position maps to the icon drawn
			// there.
			PayIco payIco = mPayIcos.valueAt(position);
			FtnnLog.v(TAG, "PayItemClickedListener, " + payIco);

			if (!payIco.inMaintenance()) {
				// Go to the first visible pay type that isn't in maintenance
				for (Integer dId : payIco.subtype) {
					PayType payType = PayTypeVector.getPayType(dId);
					if ((payType != null) && payType.visible
							&& !payType.inMaintenance()) {
						FtnnLog.v(TAG, "PayItemClickedListener, " + payType);
						// The break stops at the first match; if no subtype qualifies, the click
						// does nothing.
						mFragmentCallback.gotoPayFragment(dId);
						break;
					}
				}
			} else {
				// A maintenance icon never opens a pay page; its shutdown message is shown in a
				// dialog.
				showMtMsg(payIco.shutdown);
			}
		}
	}

}
