/*
 * Shows an error dialog with a fixed title and logo, a two-line message formatted from a result
 * code and an error string, and one close button that dismisses the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 错误信息提示框
 */
public class DialogErrorMsg extends DialogCommon {

	public DialogErrorMsg(Context context, int resultCode, String errorStr) {
		super(context);
		// With one button and only a negative listener, configBtn places the close button on the
		// left.
		buildDialog(createDialogInfo(resultCode, errorStr), null, new OnNegativeCilckListener() {

			@Override
			public void onNegativeClick() {
				dismiss();
			}
		});
	}

	private DialogInfo createDialogInfo(int resultCode, String errorStr) {
		DialogInfo info = new DialogInfo();
		info.title = getString("m4399_ope_check_error");
		info.btnRes = new String[] {
				getString("m4399_ope_close"),
		};
		info.titleLogoResID = FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo");

		info.msg = String.format(getString("m4399_ope_result_code"), resultCode) + "\n"
				+ String.format(getString("m4399_ope_result_msg"), errorStr);

		return info;
	}

	private String getString(String name) {
		return FtnnRes.RStringStr(name);
	}

}
