/*
 * Enumerates three payment states with ids 1 to 3 and a display name loaded from string resources,
 * and maps a stored id back to its constant.
 */
package cn.m4399.recharge.model.order;

import cn.m4399.recharge.utils.common.FtnnRes;

public enum PayState {

    SUCCESS(1), FAILED(2), PROCESSING(3);

    private int id;
    private String name;

    private PayState(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Each name is looked up once, when the enum class initialises, and toString returns it.
     */
    private PayState(int stateId) {
        id = stateId;
        switch (stateId) {
            case 1:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_success");
                break;
            case 2:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_failed");
                break;
            case 3:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_processing");
                break;
            default:
                break;
        }
    }

    /**
     * Maps 1, 2 and 3 to SUCCESS, FAILED and PROCESSING; any other id returns null, which callers
     * must handle.
     */
    public static PayState newState(int stateId) {
        PayState state;

        switch (stateId) {
            case 1:
                state = SUCCESS;
                break;
            case 2:
                state = FAILED;
                break;
            case 3:
                state = PROCESSING;
                break;
            default:
                state = null;
                break;
        }

        return state;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean success() {
        return id == SUCCESS.getId();
    }

    @Override
    public String toString() {
        return name;
    }

}
