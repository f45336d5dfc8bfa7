/*
 * Shows a modal dialog with a title, a message and a close button that dismisses it; callers set
 * the texts after construction.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class FtnnInstructDialog extends Dialog {
	
	public FtnnInstructDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		setContentView(FtnnRes.RLayout("m4399_rec_dialog_instruction"));
		setCanceledOnTouchOutside(false);
		// This must run after setContentView, because findViewById only finds views once the
		// layout is set.
		registerCallback();
	}

	private void registerCallback() {
		Button closeBtn = (Button) findViewById(FtnnRes.RId("ins_close"));
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
	
	/**
	 * This overloads Dialog.setTitle with a String parameter, so a String argument writes to the
	 * layout's title text rather than the window title.
	 */
	public void setTitle(String title) {
		TextView titleText = (TextView) findViewById(FtnnRes.RId("int_title"));
		if (titleText != null) {
			titleText.setText(title);
		}
	}
	
	public void setMessage(String message) {
		TextView msgText = (TextView) findViewById(FtnnRes.RId("instruction"));
		if (msgText != null) {
			msgText.setText(message);
		}
	}

}
