package cn.m4399.example;

import android.content.Intent;

import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.provider.PayTypeVector;
import cn.m4399.stubs.StubRule;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Runs ExampleGameActivity against the stand-ins and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Rule
    public StubRule stubs = new StubRule();

    @Test
    public void run() throws Exception {
        // setup() runs onCreate, which calls init. The SDK config arrives later, so the run waits
        // for the listener before reading anything.
        final ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        StubRule.waitFor(() -> game.sdkConfig != null);

        // RechargeSettings are read only after init has finished, since the name, currency and
        // rate come from the loaded config.
        RechargeSettings settings = RechargeSettings.getSettings();
        System.out.println("udid:      " + SDKEnvironment.getInstance().getDeviceInfo().getUdid());
        System.out.println("game name: " + settings.getGameName());
        System.out.println("currency:  " + settings.getGameCurrency().getName()
                + ", " + settings.getGameCurrency().getRate() + " per yuan");
        StringBuilder types = new StringBuilder();
        JSONObject payConfig = game.sdkConfig.getJSONObject("pay_config");
        // The keys of pay_config are pay type ids. Ids that PayTypeVector does not know return
        // null and are skipped.
        for (Iterator<String> ids = payConfig.keys(); ids.hasNext();) {
            PayType type = PayTypeVector.getPayType(ids.next());
            if (type != null) {
                types.append(' ').append(type.tId).append('=').append(type.payField.shortName);
            }
        }
        System.out.println("pay types:" + types);

        game.payButton.performClick();
        // The recharge page is started through the application, so it is looked up there. If the
        // click started nothing, assertNotNull fails the run.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        System.out.println("recharge:  opens " + next.getComponent().getClassName()
                + ", tab " + next.getIntExtra("dId", -1));
    }
}
