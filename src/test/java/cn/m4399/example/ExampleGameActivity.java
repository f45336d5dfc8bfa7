package cn.m4399.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.RechargeOrder;

import org.json.JSONObject;

/** A game's own Activity: starts the SDK, then recharges from a button. */
public class ExampleGameActivity extends Activity {
    /** What came back, for ExampleRun to print. */
    JSONObject sdkConfig;
    /**
     * Written by the recharge listener; stays null until a recharge has finished.
     */
    String rechargeResult;
    Button payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateCenterConfig config = new OperateCenterConfig.Builder()
                .setGameKey("115")
                .setGameName("示例游戏")
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setDebugEnabled(true)
                .build();

        // The init listener fills sdkConfig later, not during this call, so readers must wait
        // until it is non-null.
        SingleOperateCenter.getInstance().init(this, config,
                new SingleOperateCenter.SingleRechargeListener() {
                    @Override
                    public void onRechargeFinished(boolean success, String message) {
                        rechargeResult = success + ": " + message;
                    }

                    @Override
                    public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                        // Give the goods of a paid order here; true tells the SDK they are given.
                        return success;
                    }
                },
                new SingleOperateCenter.OnInitFinishedListener() {
                    @Override
                    public void onInitFinished(JSONObject config) {
                        sdkConfig = config;
                    }
                });

        payButton = new Button(this);
        payButton.setText("充值 10 元");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is passed so the SDK starts its recharge page from it. ExampleRun
                // reads that started activity after clicking.
                SingleOperateCenter.getInstance().recharge(ExampleGameActivity.this, "10", "100 金币");
            }
        });
        setContentView(payButton);
    }
}
