package cn.m4399.recharge.provider;

import android.util.SparseArray;

import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * 主页面的支付图标集合。图标信息写在每种支付方式的配置里（"ico_name"、"ico_url"、
 * "ico_shutdown"），同名的支付方式归入同一个图标，图标按名称首次出现的顺序排列。
 * </p>
 * The pay config is also read key by key as pay types by PayTypeVector, so the icons live
 * inside the pay type objects rather than under a key of their own.
 */
public class PayIcoVector {
    private static final String TAG = "PayIcoVector";

    private static final String ICO_NAME = "ico_name";
    private static final String ICO_URL = "ico_url";
    private static final String ICO_SHUTDOWN = "ico_shutdown";

    /**
     * This list is static. Each successful stuff replaces it, and the constructor resets it to an
     * empty list.
     */
    private static List<PayIco> mPayIcos;

    public PayIcoVector() {
        mPayIcos = new ArrayList<PayIco>();
    }

    /**
     * @return true when at least one icon was read
     */
    public boolean stuff(JSONObject sdkConfig) {
        // Icons are collected in a local list and published only after the whole config has been
        // read, so an exception leaves the previous icons untouched.
        List<PayIco> icos = new ArrayList<PayIco>();
        try {
            Iterator<?> iter = sdkConfig.keys();
            while (iter.hasNext()) {
                String tId = (String) iter.next();
                JSONObject config = sdkConfig.optJSONObject(tId);
                // Keys that are not numbers become -1 and are skipped, along with entries that
                // have no icon name.
                int dId = StringUtils.str2Int(tId, -1);
                if (config == null || dId == -1 || StringUtils.isEmpty(config.optString(ICO_NAME))) {
                    continue;
                }

                String name = config.optString(ICO_NAME);
                PayIco ico = null;
                // For example, ids 79 and 80 with the same ico_name share one icon whose subtype
                // holds both ids.
                for (PayIco i : icos) {
                    if (name.equals(i.name)) {
                        ico = i;
                        break;
                    }
                }
                if (ico == null) {
                    ico = new PayIco(name, config.optString(ICO_URL),
                            config.optString(ICO_SHUTDOWN));
                    icos.add(ico);
                }
                ico.subtype.add(dId);
                // SMS_EXTENTION is read here, so it must be set before stuff runs for its pay type
                // to mark the icon as SMS.
                if (PayCONST.SMS_SET.contains(dId) || dId == PayCONST.SMS_EXTENTION) {
                    ico.isSmsType = true;
                }
            }
        } catch (Exception ex) {
            FtnnLog.e(TAG, "Load pay icons error: " + ex.getMessage());
            return false;
        }

        mPayIcos = icos;
        return !icos.isEmpty();
    }

    /**
     * Filters pay types by the order money, then keeps the icons having at least one visible pay
     * type, keyed by their position.
     */
    public static SparseArray<PayIco> filter(String money) {
        // This must run first, because it sets each pay type's visible flag for this amount.
        PayTypeVector.filter(money);

        SparseArray<PayIco> icos = new SparseArray<PayIco>();
        for (PayIco ico : mPayIcos) {
            for (Integer dId : ico.subtype) {
                PayType payType = PayTypeVector.getPayType(dId);
                // One visible pay type is enough to keep the icon. Ids that have no pay type are
                // ignored.
                if (payType != null && payType.visible) {
                    // Keys run 0, 1, 2… in icon order, so the array can be read like a list.
                    icos.put(icos.size(), ico);
                    break;
                }
            }
        }
        return icos;
    }
}
