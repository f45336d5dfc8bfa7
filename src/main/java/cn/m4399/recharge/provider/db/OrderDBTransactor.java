package cn.m4399.recharge.provider.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.inquiry.InqDispatcher;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.order.InnerOrder;
import cn.m4399.recharge.model.order.PayState;
import cn.m4399.recharge.provider.PayContext;
import cn.m4399.recharge.provider.PayUrls;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 本地订单数据库。state 列保存 PayState 的 id：3 待查询，1 成功（已通知），2 失败（已淘汰）。
 */
public class OrderDBTransactor extends SQLiteOpenHelper {
    private static final String TAG = "OrderDBTransactor";

    private static final String DB_NAME = "m4399_rec_orders.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "porders";
    private static final String COLUMNS = "uid, uname, gname, gunion, server, ctype, mark, money, "
            + "subject, ptime, porder, state";

    private static OrderDBTransactor sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OrderDBTransactor(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that two threads cannot create two helpers. PayContext.load must have run
     * first to supply the application context.
     */
    public static synchronized OrderDBTransactor getInstance() {
        if (sInstance == null) {
            sInstance = new OrderDBTransactor(PayContext.getAppContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // porder is UNIQUE, which is what lets the INSERT OR REPLACE in insert overwrite an order
        // that is stored again.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid TEXT, uname TEXT, gname TEXT, gunion TEXT, server TEXT, ctype TEXT, "
                + "mark TEXT, money TEXT, subject TEXT, ptime TEXT, porder TEXT UNIQUE, "
                + "state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored order, including those still waiting for a result.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Records a placed order; an order with the same porder is replaced.
     */
    public synchronized void insert(InnerOrder order) {
        // The twelve placeholders are bound from order.toArray() in COLUMNS order, so both must
        // list the same columns in the same order. REPLACE deletes the old row and inserts a new
        // one, so the order gets a new _id.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + TABLE + " (" + COLUMNS
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", order.toArray());
    }

    public synchronized void deleteOrder(String porder) {
        getWritableDatabase().delete(TABLE, "porder = ?", new String[] { porder });
    }

    /**
     * Only state changes. An unknown porder updates no row.
     */
    public synchronized void updateOrder(String porder, int state) {
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET state = ? WHERE porder = ?",
                new Object[] { state, porder });
    }

    /**
     * @return the orders in the given state, never null
     */
    public synchronized InnerOrder[] queryOrderBy(PayState state) {
        // Results come oldest first, by insertion _id.
        ArrayList<InnerOrder> orders = query("SELECT " + COLUMNS + " FROM " + TABLE
                + " WHERE state = ? ORDER BY _id", String.valueOf(state.getId()));
        return orders.toArray(new InnerOrder[orders.size()]);
    }

    /**
     * Orders still waiting for their result that were placed within the order lifetime
     * (RechargeSettings.getPorderLifeTime(), in days), newest first.
     *
     * @return the orders, or null when there are none
     */
    public synchronized InnerOrder[] queryAbnormalOrder() {
        // For example, a lifetime of 7 days gives since = now - 604800000 ms.
        long since = System.currentTimeMillis()
                - RechargeSettings.getSettings().getPorderLifeTime() * 24 * 3600 * 1000L;
        // ptime is TEXT, so the cast makes the comparison numeric. Compared as text, "999" would
        // sort above "1000".
        ArrayList<InnerOrder> orders = query("SELECT " + COLUMNS + " FROM " + TABLE
                + " WHERE state = ? AND CAST(ptime AS INTEGER) >= ? ORDER BY _id DESC",
                String.valueOf(PayState.PROCESSING.getId()), String.valueOf(since));
        // This returns null rather than an empty array, unlike queryOrderBy. updateAllOrder checks
        // for that null.
        return orders.isEmpty() ? null : orders.toArray(new InnerOrder[orders.size()]);
    }

    /**
     * Asks the server about every abnormal order on a worker thread. An order found paid is
     * stored as successful and handed to the notification queue, so the game still delivers
     * it. The listener is called on the main thread.
     */
    public void updateAllOrder(final OnDBTransactionListenr listener) {
        // This is posted before the thread starts, and the main thread handles posts in order, so
        // start always arrives before any onTrnasaction or the finished call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTrnasactionStart();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                int changed = 0;
                // The database query and network requests run on this worker thread. Only the
                // listener calls go to the main thread.
                InnerOrder[] orders = queryAbnormalOrder();
                if (orders != null) {
                    // One HttpStack is reused for every inquiry in this run.
                    HttpStack network = HttpStack.newHttpStack();
                    for (InnerOrder o : orders) {
                        // Orders not confirmed as paid, including those whose request fails, stay
                        // PROCESSING. They are asked about again on the next update while they are
                        // within the lifetime.
                        if (inquiry(network, o)) {
                            final InnerOrder paid = new InnerOrder(o, PayState.SUCCESS.getId());
                            // The order is stored as SUCCESS before it is queued, so a later
                            // update no longer selects it, even while its notification is pending.
                            updateOrder(paid.getPorder(), PayState.SUCCESS.getId());
                            InqDispatcher.addNtfOrder(paid);
                            changed++;
                            // Each change is reported on the main thread in the order queried,
                            // newest first.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTrnasaction(paid);
                                }
                            });
                        }
                    }
                }

                // Finished is posted even when nothing changed, with num 0.
                final int num = changed;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTrnasactionFinished(num);
                    }
                });
            }
        }).start();
    }

    /*
     * Same request and answer as the inquiry of InqDispatcher: the third part of the decoded
     * sign is "1" when the order is paid.
     */
    private boolean inquiry(HttpStack network, InnerOrder o) {
        // Console and online games are asked at different inquiry URLs.
        String url = RechargeSettings.getSettings().isConsoleGame() ? PayUrls.ConsoleInquriyUrl
                : PayUrls.OnlineInquriyUrl;
        // The sign is built from the porder, a "|" separator and the uid.
        String sign = SignUtils.nativeEncode(new String[] { o.getPorder(), "|", o.getUid() });
        JSONObject result = network.performRequest(url + "&sign=" + StringUtils.URLEncode(sign));
        FtnnLog.v(TAG, "inquiry: {" + o.getPorder() + ", " + result + "}");

        if (result != null && "success".equals(result.optString("stat"))
                && !result.isNull("sign")) {
            String plainStr = SignUtils.nativeDecode(result.optString("sign"));
            // A null decode counts as unpaid.
            if (plainStr != null) {
                // split takes a regular expression, so the pipe must be escaped. For example,
                // "x|y|1" gives three parts with "1" last, which means paid; any other part count
                // or third value means unpaid.
                String[] responses = plainStr.split("\\|");
                return 3 == responses.length && "1".equals(responses[2]);
            }
        }
        return false;
    }

    private ArrayList<InnerOrder> query(String sql, String... args) {
        ArrayList<InnerOrder> orders = new ArrayList<InnerOrder>();
        // The cursor is closed in finally, so an exception while reading does not leave it open.
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // Indexes follow COLUMNS: 0 is uid, through 10 porder and 11 state.
                orders.add(new InnerOrder(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8), c.getString(9), c.getString(10),
                        c.getInt(11)));
            }
        } finally {
            c.close();
        }
        return orders;
    }
}
