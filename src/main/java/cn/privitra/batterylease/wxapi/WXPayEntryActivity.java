/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the intent to the IWXAPI, which
 * calls back onResp; pay responses go out on the default EventBus, then the activity closes.
 */
package cn.privitra.batterylease.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.privitra.batterylease.app.Constants;
import cn.privitra.batterylease.util.MessageEvent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果回调：把支付结果以 MessageEvent(errCode) 发给打开的支付页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so onNewIntent relies on this field already being set.
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new callback, not the
        // launching one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * errCode 0 成功，-1 失败，-2 取消
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(new MessageEvent(resp.errCode));
        }
        // Finishes for every response type, so non-pay responses also close the screen without
        // posting.
        finish();
    }
}
