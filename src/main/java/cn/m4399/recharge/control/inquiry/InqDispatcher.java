/*
 * Polls a pay server for orders still in progress and reports finished ones back to the game. Two
 * static deques are shared by every instance: an inquiry queue drained by InquiryWorker every six
 * seconds and a notification queue drained by NotifyWorker every two seconds. An order moves from
 * inquiry to notification once the server reports success, and can move back if the game does not
 * deliver goods. Listener callbacks and status-bar notices run through the supplied Handler, while
 * server acknowledgements run on a two-thread pool. The constructor seeds the inquiry queue from
 * the database; start must then be called to launch the workers.
 */
package cn.m4399.recharge.control.inquiry;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.order.InnerOrder;
import cn.m4399.recharge.model.order.PayState;
import cn.m4399.recharge.provider.db.OrderDBTransactor;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

/**
 * 实现订单状态上报侦听机制
 */
public class InqDispatcher {
    private static final String TAG = "InqDispatcher";

    /**
     * Static, so orders added through the static methods reach whichever instance's workers are
     * running; both deques are created without a capacity bound.
     */
    private static final LinkedBlockingDeque<InnerOrder> mInqQueue = new LinkedBlockingDeque<InnerOrder>();
    private static final LinkedBlockingDeque<InnerOrder> mNtfQueue = new LinkedBlockingDeque<InnerOrder>();

    // inquiry callback listener
    private final OnInquiryFinishedListener mListener;

    private InquiryWorker mInquiryWorker;

    /**
     * Two-thread pool that runs the server acknowledgement for each notified order, away from the
     * handler and worker threads.
     */
    private final ExecutorService mExecutor;

    private Context mContext;

    private final HttpStack mNetwork;

    /**
     * Wraps the constructor's Handler so every Runnable given to it runs on that handler's thread,
     * which is where the listener is called.
     */
    private final Executor mPoster;

    public InqDispatcher(Context context,
            OnInquiryFinishedListener listener,
            Handler handler) {
        mExecutor = Executors.newFixedThreadPool(2);
        mContext = context;

        // 插入延迟上报的订单
        InnerOrder[] os = OrderDBTransactor.getInstance().queryOrderBy(
                PayState.PROCESSING);
        for (int i = 0; i < os.length; i++) {
            try {
                if (null != os[i]) {
                    // The deque has no capacity bound, so put does not wait for space here.
                    mInqQueue.put(os[i]);
                }
            } catch (InterruptedException e) {
                FtnnLog.e(TAG, "Put new InqOrder into InqQueue interrupted.");
            }
        }

        mListener = listener;

        mNetwork = HttpStack.newHttpStack();

        mPoster = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * Each call starts a fresh pair of threads, and all of them drain the same static queues.
     */
    public void start() {
        new NotifyWorker().start();
        mInquiryWorker = new InquiryWorker();
        mInquiryWorker.start();
    }

    /**
     * 增加待查订单到队列
     */
    public static boolean addInqOrder(InnerOrder order) {
        boolean ret = false;
        // Locking the deque makes the duplicate scan and the append one step for callers of this
        // method; TextUtils.equals also treats two null order ids as equal.
        synchronized (mInqQueue) {
            // An order the queue already holds is not taken twice.
            for (InnerOrder queued : mInqQueue) {
                if (TextUtils.equals(queued.getPorder(), order.getPorder())) {
                    // Example: with order id P1 already queued, adding another order whose id is
                    // P1 returns false and leaves the queue as it was.
                    return false;
                }
            }
            if (mInqQueue != null) {
                ret = mInqQueue.offerLast(order);
            }
        }
        return ret;
    }

    /**
     * 增加订单到通知队列
     */
    public static boolean addNtfOrder(InnerOrder order) {
        boolean ret = false;
        synchronized (mNtfQueue) {
            if (mNtfQueue != null) {
                ret = mNtfQueue.offerLast(order);
            }
        }
        return ret;
    }

    public static void clearInqOrder() {
        synchronized (mInqQueue) {
            if (mInqQueue != null) {
                mInqQueue.clear();
            }
        }
    }

    /**
     * Synchronized on this dispatcher, so the worker threads and pool threads sign one at a time.
     */
    private final synchronized String nativeEncode(String[] plain) {
        return SignUtils.nativeEncode(plain);
    }

    /**
     * 计时通知线程
     */
    private class NotifyWorker extends Thread implements Runnable {

        @Override
        public void run() {
            // The loop never exits; an interrupt only prints a stack trace and the next cycle
            // begins.
            while (true) {
                try {
                    // 每隔2秒触发一次
                    Thread.sleep(2 * 1000);

                    // At most one order is handled per two-second cycle, so five queued orders
                    // take about ten seconds to drain.
                    if (!mNtfQueue.isEmpty()) {
                        InnerOrder o = mNtfQueue.take();
                        notifyOrder(o);
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        /**
         * Splits one order into two independent paths, the game callback on the handler thread and
         * the server acknowledgement on the pool; neither waits for the other.
         */
        private void notifyOrder(final InnerOrder o)
                throws InterruptedException {
            // 通知客户端
            mPoster.execute(new Runnable() {

                @Override
                public void run() {
                    // The listener's return value decides whether a successful order counts as
                    // delivered.
                    boolean delievered = mListener.notifyDeliverGoods(
                            o.getState(),
                            o.toRechargeOrder());

                    // 更新本地数据库中的状态，已通知/淘汰。
                    if (o.success()) {
                        // A successful but undelivered order is sent back to the inquiry queue,
                        // and its database row is still set to 1 below.
                        if (delievered) {
                            // 已发货，通知栏提醒
                            notifyByStatusBar(o);
                        } else {
                            // Failed here, so push it to the queue for the
                            // second try to deliver goods.
                            InqDispatcher.addInqOrder(o);
                        }
                        // 1：已通知
                        OrderDBTransactor.getInstance().updateOrder(
                                o.getPorder(),
                                1);
                    } else {
                        // 2：已淘汰
                        OrderDBTransactor.getInstance().updateOrder(
                                o.getPorder(),
                                2);

                        // 再弹通知到通知栏
                        notifyByStatusBar(o);
                    }
                }
            });

            // 异步通知服务器
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    response(o);
                }
            });
        }

        /**
         * Acknowledges the order only when mark or uid is non-empty; the decoded reply is only
         * logged, so its content changes nothing here.
         */
        private void response(InnerOrder o) {
            // 如果订单中无mark、uid则不需要再进行通知
            if (!StringUtils.isEmpty(o.getMark())
                    || !StringUtils.isEmpty(o.getUid())) {
                FtnnLog.v(TAG, "######: " + o);
                String sign = nativeEncode(new String[] { o.getMark(), "|",
                        o.getUid() });

                StringBuffer buffer = new StringBuffer();
                buffer.append(
                        "https://pay.vendor.example/pay/sdk_pay_notify.php?ac=offcall")
                        .append("&mode=checkmark")
                        .append("&sign=" + StringUtils.URLEncode(sign));
                // A null result makes optString throw inside the try below, where the exception is
                // caught and logged.
                JSONObject result = mNetwork.performRequest(buffer.toString());
                FtnnLog.d(TAG, "notify: {" + buffer + ", " + result + "}");
                try {
                    String plainStr = SignUtils.nativeDecode(result
                            .optString("sign"));
                    // 通过字符串分割把查询的请求状态获取出来
                    String[] arr = plainStr.split("\\|");
                    FtnnLog.v(TAG, arr);
                } catch (Exception e) {
                    FtnnLog.v(TAG, "Decode notify response error: " + e.getMessage());
                }
            }
        }

        private void notifyByStatusBar(InnerOrder o) {
            // Skips the notice unless the context is an Activity that is not finishing;
            // InqNtfBuilder repeats the same check.
            if (mContext == null || !(mContext instanceof Activity)) {
                return;
            }

            Activity a = (Activity) mContext;

            // 如果当前游戏界面已销毁，则不再提醒
            if (a.isFinishing()) {
                return;
            }

            Notification ntf = new InqNtfBuilder()
                    .buildInqNtf(mContext, o);
            if (null != ntf) {
                NotificationManager mNtfMgr = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification's number, raised by one per build, serves as its id, so each
                // notice gets its own slot rather than replacing the last one.
                mNtfMgr.notify(ntf.number, ntf);
            }
        }
    }

    /**
     * Thread for inquiry orders.
     */
    private class InquiryWorker extends Thread implements Runnable {
        @Override
        public void run() {
            // Same endless loop as NotifyWorker but one order per six seconds; with three orders
            // queued, each is checked about every eighteen seconds.
            while (true) {
                try {
                    // 每隔6秒触发一次
                    Thread.sleep(6 * 1000);

                    if (!mInqQueue.isEmpty()) {
                        InnerOrder o = mInqQueue.take();
                        // The count is raised on every take, before deciding whether to query the
                        // server.
                        o.autoIncrease();
                        // An order that is not consumable yet goes to the back of the queue
                        // without a server call.
                        if (o.consumable()) {
                            consume(o);
                        } else {
                            // 等待下一次查询
                            InqDispatcher.addInqOrder(o);
                        }
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        /**
         * Orders at their limit are dropped: they are neither re-queued nor notified, so they
         * leave both queues.
         */
        private void consume(InnerOrder o) {
            // 如果订单查询次数已达上限就不再查询
            if (o.toLimit()) {
                FtnnLog.v(TAG,
                        "InqOrder's count is to the limit, so discard it, count: "
                                + o.getCount());
            } else {
                // 线上检查
                PayState state = inquiry(o);
                // SUCCESS and FAILED hand the order to the notification queue with its new state;
                // PROCESSING puts it back for another round. inquiry below only ever returns
                // PROCESSING or SUCCESS.
                switch (state) {
                    case SUCCESS:
                    case FAILED:
                        o.setState(state);
                        addNtfOrder(o);
                        break;
                    case PROCESSING: // 继续加入队列待查询
                        addInqOrder(o);
                        break;
                }
            }
        }

        private PayState inquiry(InnerOrder o) {
            // Starts at PROCESSING and changes only to SUCCESS, so a null reply, a stat other than
            // success, a missing sign or any other decoded content keeps the order pending.
            PayState state = PayState.PROCESSING;
            JSONObject result = inquiryOnServer(o);

            if (result != null && "success".equals(result.optString("stat"))) {
                if (!result.isNull("sign")) {
                    String plainStr = SignUtils.nativeDecode(result
                            .optString("sign"));
                    // 通过字符串分割把查询的请求状态获取出来
                    String[] responses = plainStr.split("\\|");
                    FtnnLog.v(TAG, responses);
                    // 第三项为 "1" 时表示成功
                    if (null != responses && 3 == responses.length
                            && "1".equals(responses[2])) {
                        state = PayState.SUCCESS;
                    }
                }
            }
            return state;
        }

        /**
         * Signs the order id and uid joined by a bar and sends the sign URL-encoded; unlike
         * response, no mode parameter is added.
         */
        private JSONObject inquiryOnServer(InnerOrder o) {
            // 加密
            String sign = nativeEncode(
                    new String[] { o.getPorder(), "|", o.getUid() });

            StringBuffer buffer = new StringBuffer();
            buffer.append(
                    "https://pay.vendor.example/pay/sdk_pay_notify.php?ac=offcall")
                    .append("&sign=" + StringUtils.URLEncode(sign));
            JSONObject result = mNetwork.performRequest(buffer.toString());
            FtnnLog.v(TAG, "inquiry: {" + buffer + ", " + result + "}");
            return result;
        }
    }

    /**
     * Callback invoked when an inquired order is ready to be delivered.
     */
    public interface OnInquiryFinishedListener {
        /**
         * Called to notify the game to deliver goods.
         * 
         * @param state
         *            - the pay state of the order.
         * @param order
         *            - the order info.
         * @return whether the goods were delivered.
         */
        boolean notifyDeliverGoods(PayState state, RechargeOrder order);
    }
}
