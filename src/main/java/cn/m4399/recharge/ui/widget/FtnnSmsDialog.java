/*
 * Shows a styled SMS payment hint dialog with cancel and pay buttons; the caller attaches a
 * listener to each. A setter does nothing if its button is missing from the layout.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.m4399.recharge.utils.common.FtnnRes;

public class FtnnSmsDialog extends Dialog {
    public FtnnSmsDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399DialogStyle"));
        setContentView(FtnnRes.RLayout("m4399_rec_dialog_duanxin_hint"));
    }

    public void setNegativeBtnClickListener(View.OnClickListener listener) {
        Button leftBtn = (Button) findViewById(FtnnRes.RId("sms_hint_cancel"));
        if (leftBtn != null) {
            leftBtn.setOnClickListener(listener);
        }
    }

    /**
     * Neither button dismisses the dialog by itself; the listeners passed in must do so.
     */
    public void setPositiveBtnClickListener(View.OnClickListener listener) {
        Button rightBtn = (Button) findViewById(FtnnRes.RId("sms_hint_pay"));
        if (rightBtn != null) {
            rightBtn.setOnClickListener(listener);
        }
    }

}
