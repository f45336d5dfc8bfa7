package cn.m4399.recharge.model.order.usertype;

/**
 * 订单所属的用户。网游用户有 token、用户名、uid 与服务器；单机用户只有 uid。
 */
public class User {

    private String token;
    private String uname;
    private String uid;
    private String server;

    private User(String token, String uname, String uid, String server) {
        this.token = token;
        this.uname = uname;
        this.uid = uid;
        this.server = server;
    }

    public static User newInstance(String token, String uname, String uid, String server) {
        return new User(token, uname, uid, server);
    }

    public static User newInstance(String uid) {
        // A single-player user has an empty token, name and server rather than null, so those
        // getters never return null for it.
        return new User("", "", uid, "");
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public String getUname() {
        return uname;
    }

    public String getServer() {
        return server;
    }

    @Override
    public String toString() {
        // The token is left out of the printed form.
        return "User: [" + uid + ", " + uname + ", " + server + "]";
    }
}
