/*
 * Stores one payment record as plain strings plus a PayState and a count of status inquiries, and
 * decides when the next inquiry may run and when inquiries stop. A record is built in one of three
 * ways: from a live order, with the current time as ptime; from stored values, with an explicit
 * ptime; or as a copy with a new state. toArray emits the fields in the same order the ptime
 * constructor takes them, so a stored row can rebuild the object. The count is not in that array
 * and starts at zero under every constructor.
 */
package cn.m4399.recharge.model.order;

import cn.m4399.recharge.RechargeOrder;

public final class InnerOrder {

    private final static int MAX_INQURIRY_TIMES = 100;
    private final static int INC_BASE = 5;

    private String uid;
    private String uname;
    private String gname;
    private String gunion;
    private String server;
    private String ctype;
    private String mark;
    private String money;
    private String subject;
    private String ptime;
    private String porder;
    private PayState state;
    private int count;

    public InnerOrder() {
    }

    public InnerOrder(String uid, String uname, String gname, String gunion,
                      String server, String ctype, String mark, String money,
                      String subject, String porder, int state) {
        this.uid = uid;
        this.uname = uname;
        this.gname = gname;
        this.gunion = gunion;
        this.server = server;
        this.ctype = ctype;
        this.mark = mark;
        this.money = money;
        this.subject = subject;
        // Creation time as epoch milliseconds in text; the ptime constructor overwrites it after
        // delegating here.
        this.ptime = "" + System.currentTimeMillis();
        this.porder = porder;
        // stateId must be 1, 2 or 3; any other id stores null here, and success and updatable
        // dereference state.
        this.state = PayState.newState(state);
    }

    public InnerOrder(String uid, String uname, String gname, String gunion,
                      String server, String ctype, String mark, String money,
                      String subject, String ptime, String porder, int state) {
        this(uid, uname, gname, gunion, server, ctype, mark, money, subject,
                porder, state);
        this.ptime = ptime;
    }

    public InnerOrder(InnerOrder orig, int state) {
        uid = orig.getUid();
        uname = orig.getUname();
        gname = orig.getGname();
        gunion = orig.getGunion();
        server = orig.getServer();
        ctype = orig.getCtype();
        mark = orig.getMark();
        money = orig.getMoney();
        subject = orig.getSubject();
        ptime = orig.getPtime();
        porder = orig.getPorder();
        this.state = PayState.newState(state);
    }

    public RechargeOrder toRechargeOrder() {
        return new RechargeOrder(ctype, porder, money, subject);
    }

    public boolean success() {
        return state.getId() == PayState.SUCCESS.getId();
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getGname() {
        return gname;
    }

    public String getGunion() {
        return gunion;
    }

    public String getServer() {
        return server;
    }

    public String getCtype() {
        return ctype;
    }

    public String getMark() {
        return mark;
    }

    public String getMoney() {
        return money;
    }

    public String getSubject() {
        return subject;
    }

    public String getPtime() {
        return ptime;
    }

    public String getPorder() {
        return porder;
    }

    public PayState getState() {
        return state;
    }

    public boolean updatable() {
        return state.getId() == PayState.SUCCESS.getId();
    }

    public void setState(PayState state) {
        this.state = state;
    }

    public void setState(int stateId) {
        state = PayState.newState(stateId);
    }

    public int getCount() {
        return count;
    }

    public void autoIncrease() {
        count++;
    }

    public void setCount(int counet) {
        this.count = counet;
    }

    /**
     * True from the 101st inquiry on, since the test is strictly greater than 100.
     */
    public boolean toLimit() {
        return count > MAX_INQURIRY_TIMES;
    }

    /**
     * Throttles inquiries by count: below 5 every count passes, and from 5 to 9 only the even
     * counts 6 and 8 pass. From 10 on, a count passes when it is divisible by count / 5; for
     * example, 17 gives cycle 3 and 17 % 3 = 2, so it is refused, while 18 passes.
     */
    public boolean consumable() {
        boolean canConsume = true;
        int cycle = count / INC_BASE;
        if (0 == cycle) {
            canConsume = true;
        } else if (1 == cycle) {
            if (0 == count % (cycle + 1)) {
                canConsume = true;
            } else {
                canConsume = false;
            }

        } else {
            if (0 == count % cycle) {
                canConsume = true;
            } else {
                canConsume = false;
            }
        }
        return canConsume;
    }

    /**
     * @return An object array of a order info.
     */
    public Object[] toArray() {
        // The twelfth element is the state id rather than the PayState, matching the int parameter
        // of the constructors.
        return new Object[] { uid, uname, gname, gunion, server, ctype, mark,
                money, subject, ptime, porder, state.getId() };
    }

    @Override
    public String toString() {
        return "HistoryOrder [uid=" + uid + ", uname=" + uname + ", gname="
                + gname + ", gunion=" + gunion + ", server=" + server
                + ", ctype=" + ctype + ", mark=" + mark + ", money=" + money
                + ", subject=" + subject + ", ptime=" + ptime + ", porder="
                + porder + ", state=" + state + "]";
    }

}
