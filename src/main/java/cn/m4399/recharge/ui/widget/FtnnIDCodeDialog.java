/*
 * Shows a modal dialog used to collect a verification code: a code image, a text field and a
 * message line. The caller sets the image, wires the OK and refresh buttons, and reads or clears
 * the typed text. The cancel button just dismisses the dialog.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class FtnnIDCodeDialog extends Dialog {
	private EditText idEditText;

	public FtnnIDCodeDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		setContentView(FtnnRes.RLayout("m4399_rec_dialog_id_verifiy"));
		// Outside touches do not close the dialog; it closes through the cancel button or the back
		// key.
		setCanceledOnTouchOutside(false);
		setOnCancelButtonClickedListender();
		// The field is looked up once, after the content view is set. getIdCode and clearIdCode
		// use it without a null check, so the layout must contain it.
		idEditText = (EditText) findViewById(FtnnRes.RId("id_edittext"));
	}

	public void setOnOkButtonClickedListener(View.OnClickListener listener) {
		Button posBtn = (Button) findViewById(FtnnRes.RId("id_ok"));
		if (posBtn != null) {
			posBtn.setOnClickListener(listener);
		}
	}

	private void setOnCancelButtonClickedListender() {
		Button cancelBtn = (Button) findViewById(FtnnRes.RId("id_cancel"));
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	public void registerCallback(View.OnClickListener listener) {
		Button refreshBtn = (Button) findViewById(FtnnRes.RId("id_refresh"));
		if (refreshBtn != null) {
			refreshBtn.setOnClickListener(listener);
		}
	}

	public void setIdBitmap(Bitmap bitmap) {
		ImageView idImage = (ImageView) findViewById(FtnnRes.RId("id_code"));
		// A null bitmap leaves any image shown before in place.
		if (bitmap != null && idImage != null) {
			idImage.setImageBitmap(bitmap);
		}
	}

	public String getIdCode() {
		return idEditText.getText().toString();
	}

	public void clearIdCode() {
		idEditText.setText("");
	}

	/**
	 * flag goes straight to setVisibility, so callers pass View.VISIBLE, View.INVISIBLE or
	 * View.GONE.
	 */
	public void showIdMessage(int flag) {
		TextView idTextView = (TextView) findViewById(FtnnRes.RId("id_message"));
		if (idTextView != null) {
			idTextView.setVisibility(flag);
		}
	}
}
