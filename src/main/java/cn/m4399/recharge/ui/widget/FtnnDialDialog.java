/*
 * Shows a styled dialog asking whether to phone a number. The caller builds it, then passes in the
 * number and the two button listeners through the setters. Each setter looks up its view by
 * resource name and does nothing if the layout lacks that view.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class FtnnDialDialog extends Dialog {
    public FtnnDialDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399DialogStyle"));
        setContentView(FtnnRes.RLayout("m4399_rec_dialog_ask_phone"));
    }

    /**
     * Neither button closes the dialog by itself, so the listener passed in must dismiss it if
     * needed.
     */
    public void setNegativeBtnClickListener(View.OnClickListener listener) {
        Button leftBtn = (Button) findViewById(FtnnRes.RId("not_now"));
        if (leftBtn != null) {
            leftBtn.setOnClickListener(listener);
        }
    }

    public void setPositiveBtnClickListener(View.OnClickListener listener) {
        Button rightBtn = (Button) findViewById(FtnnRes.RId("call_now"));
        if (rightBtn != null) {
            rightBtn.setOnClickListener(listener);
        }
    }

    public void setTelNum(String telNum) {
        TextView telNumText = (TextView) findViewById(FtnnRes.RId("tel_number"));
        if (telNumText != null) {
            telNumText.setText(telNum);
        }
    }

}
