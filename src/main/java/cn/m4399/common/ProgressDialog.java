package cn.m4399.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning wheel with a message, for work the user waits on. It can be hidden and shown again.
 */
public class ProgressDialog extends Dialog {
    private static final int PADDING_DP = 16;

    public ProgressDialog(Context context, String msg) {
        super(context);
        // Must come before setContentView below, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close it. Cancelability is left unchanged, so the back key still
        // does.
        setCanceledOnTouchOutside(false);

        // Converts dp to pixels, truncated: 16 dp at density 1.5 gives 24 px, and at density 2.0
        // gives 32 px.
        int padding = (int) (PADDING_DP * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        content.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView message = new TextView(context);
        message.setText(msg);
        // Left padding only, to space the message away from the wheel.
        message.setPadding(padding, 0, 0, 0);
        content.addView(message, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(content);
    }

    public static ProgressDialog show(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context, msg);
        dialog.show();
        return dialog;
    }
}
