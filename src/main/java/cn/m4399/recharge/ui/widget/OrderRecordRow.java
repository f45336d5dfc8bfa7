package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.model.order.InnerOrder;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 历史订单列表中的一行：下单时间、商品、金额与状态。
 */
public class OrderRecordRow extends LinearLayout {

    public OrderRecordRow(Context context, InnerOrder order) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Time, subject, money and state take 2/7, 3/7, 1/7 and 1/7 of the row width.
        addColumn(formatTime(order.getPtime()), 2);
        addColumn(order.getSubject(), 3);
        addColumn(order.getMoney() + FtnnRes.RStringStr("m4399_rec_unit_yuan"), 1);
        // A null state leaves the column empty.
        addColumn(order.getState() != null ? order.getState().getName() : "", 1);
    }

    private void addColumn(String text, float weight) {
        TextView column = new TextView(getContext());
        column.setText(text);
        column.setGravity(Gravity.CENTER);
        column.setSingleLine(true);
        // A width of 0 lets the weight alone decide each column's share.
        addView(column, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
    }

    // ptime holds the creation time in milliseconds, as text.
    private String formatTime(String ptime) {
        // An empty ptime is formatted as time 0. The result uses the device's default time zone.
        long millis = Long.parseLong(StringUtils.isEmpty(ptime) ? "0" : ptime);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }
}
