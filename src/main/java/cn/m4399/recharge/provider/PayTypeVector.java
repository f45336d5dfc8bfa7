package cn.m4399.recharge.provider;

import android.util.SparseArray;
import android.util.Xml;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayField;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * PayType管理集合，一方面加载本地配置文件，一方面解析网络返回值
 * </p>
 *
 */
public class PayTypeVector {
    private static final String TAG = "PayTypeVector";

    private static SparseArray<PayType> mPayTypes;

    private static final String LocalXml = "m4399_rec_paytype";
    private static final String PAYTYPE = "paytype";
    private static final String ID = "id";
    private static final String SHORTNAME = "shortname";
    private static final String UNIT = "unit";
    private static final String PAGE = "page";
    private static final String TITLE = "title";
    private static final String INS = "instructiron";
    private static final String INSLINK = "insLink";
    private static final String INSTITLE = "insTitle";
    private static final String TEL = "telephone";
    private static final String UNREGISTER_SMS_TYPE = "-1";

    public PayTypeVector() {
        mPayTypes = new SparseArray<PayType>();
    }

    public boolean loadConfig(JSONObject onlineConfig) {
        if (mPayTypes == null) {
            mPayTypes = new SparseArray<PayType>();
        }

        boolean isNetConfigLoaded = loadNetConfig(onlineConfig);
        boolean isLocalConfigLoaded = loadLocalConfig();

        return isNetConfigLoaded && isLocalConfigLoaded;
    }

    private boolean loadNetConfig(JSONObject onlineConfig) {
        boolean retVal = true;

        try {
            Iterator<?> iter = onlineConfig.keys();
            while (iter.hasNext()) {
                String tId = (String) iter.next();
                if (!onlineConfig.isNull(tId)) {
                    int dId = StringUtils.str2Int(tId, -1);

                    if (PayCONST.SMS_SET.contains(dId) && dId != SystemUtils.getSMSType(PayContext.getAppContext())) {
                        continue;
                    }
                    if (dId == 82) {
                        continue;
                    }
                    if (RechargeSettings.getSettings().isConsoleGame() && dId == 0) {
                        continue;
                    }

                    JSONObject config = onlineConfig.optJSONObject(tId);
                    PayField payField = new PayField(config);
                    PayType payType = new PayType(tId, payField);

                    mPayTypes.put(dId, payType);
                }
            }
        } catch (Exception ex) {
            FtnnLog.e(TAG, "Load recharging online sdk error: "
                    + ex.getMessage());
            retVal = false;
        }

        return retVal;
    }

    private boolean loadLocalConfig() {
        boolean retVal = false;
        InputStream is = PayContext.getAppContext().getResources().openRawResource(getXmlId());
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(is, "UTF-8");
            retVal = true;
        } catch (XmlPullParserException e) {
            retVal = false;
            FtnnLog.e(TAG, "Creat Xml pull paser error: " + e.getMessage());
        } finally {
            if (!retVal) {
                closeStream(is);
                return false;
            }
        }

        try {
            PayType payType = null;
            for (int eventCode = parser.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next()) {
                String tag = parser.getName();
                switch (eventCode) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        if (tag.equalsIgnoreCase(PAYTYPE)) {
                            String tId = parser.getAttributeValue("", ID);

                            if (UNREGISTER_SMS_TYPE.equals(tId) && PayCONST.SMS_EXTENTION != -1) {
                                payType = getPayType(PayCONST.SMS_EXTENTION);
                            } else {
                                payType = getPayType(tId);
                            }

                            if (payType == null) {
                                payType = new PayType(tId, new PayField());
                            }
                        } else if (tag.equalsIgnoreCase(SHORTNAME)) {
                            payType.payField.shortName = FtnnRes
                                    .RStringStr(parser.nextText());
                        } else if (tag.equalsIgnoreCase(UNIT)) {
                            payType.payField.unit = FtnnRes.RStringStr(parser
                                    .nextText());
                        } else if (tag.equalsIgnoreCase(PAGE)) {
                            String title = parser.getAttributeValue("", TITLE);
                            payType.payField.title = FtnnRes.RStringStr(title);
                        } else if (tag.equalsIgnoreCase(INS)) {
                            String insLink = parser
                                    .getAttributeValue("", INSLINK);
                            String insTitle = parser.getAttributeValue("",
                                    INSTITLE);
                            payType.payField.insLink = FtnnRes.RStringStr(insLink);
                            payType.payField.insTitle = FtnnRes.RStringStr(insTitle);
                        } else if (tag.equalsIgnoreCase(TEL)) {
                            payType.payField.telNum = FtnnRes
                                    .RStringStr(parser.nextText());
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        break;
                    }
                }
            }
            retVal = true;
        } catch (Exception ex) {
            retVal = false;
            FtnnLog.e(TAG, "Load recharging local config error: "
                    + ex.getMessage());
        } finally {
            closeStream(is);
        }

        return retVal;
    }

    private static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            FtnnLog.e(TAG, "Close local config error: " + e.getMessage());
        }
    }

    private int getXmlId() {
        return FtnnRes.R(LocalXml, "raw");
    }

    public static void filter(String referJe) {
        boolean supportExcess = RechargeSettings.getSettings().isSupportExcess();

        for (int i = 0; i < mPayTypes.size(); ++i) {
            PayType payType = mPayTypes.valueAt(i);
            if (payType == null) {
                continue;
            }

            boolean visiable = false;
            boolean hit = StringUtils.match(referJe,
                    payType.payField.sdkAllowMoney);

            if (hit) {
                visiable = true;
            } else if (supportExcess) {
                visiable = isWithin(referJe, payType.payField.sdkAllowMoney);
            }
            payType.setVisibility(visiable);
        }
    }

    private static boolean isWithin(String referJe, String sdkAllowMoney) {
        int referJeInt = StringUtils.str2Int(referJe, 1);
        String[] jes = sdkAllowMoney.split(",|-");
        int maxJe = 1;
        boolean isWithin = false;

        for (int j = 0; j < jes.length; ++j) {
            int je = StringUtils.str2Int(jes[j], 1);
            if (je > maxJe) {
                maxJe = je;
            }
        }

        if (referJeInt <= maxJe && referJeInt >= 1) {
            isWithin = true;
        }

        return isWithin;
    }

    protected static void showTypes() {
        for (int i = 0; i < mPayTypes.size(); ++i) {
            FtnnLog.v(TAG, mPayTypes.valueAt(i));
        }
    }

    public static PayType getPayType(int dId) {
        return mPayTypes.get(dId);
    }

    public static PayType getPayType(String tId) {
        int dId = StringUtils.str2Int(tId, -1);
        return mPayTypes.get(dId, null);
    }
}
