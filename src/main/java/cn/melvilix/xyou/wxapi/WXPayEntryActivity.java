/*
 * Receives WeChat pay results and reports them to ListenerManager with first argument 3, then
 * closes. initWxApi and onNewIntent pass each incoming intent to the SDK, which then calls onReq
 * or onResp here.
 */
package cn.melvilix.xyou.wxapi;

import android.content.Intent;
import android.os.Bundle;

import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.callback.ListenerManager;
import cn.melvilix.xyou.utils.LogUtil;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onVisibilityChanged(boolean status) {

    }

    @Override
    protected void initWxApi() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onRequestDone() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Relies on initWxApi having already created api.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    // Result codes: 0 = failed, 1 = success, 2 = cancelled
    @Override
    public void onResp(BaseResp resp) {
        LogUtil.error("tag", "resp.getType==" + resp.getType());
        // Responses of any other type are only logged and send no notification.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            LogUtil.error("tag", "COMMAND_PAY_BY_WX resp==" + resp.errCode);
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_COMM:
                    ListenerManager.getInstance().notifyResult(3, 0, 0, null);
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    ListenerManager.getInstance().notifyResult(3, 1, 0, null);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ListenerManager.getInstance().notifyResult(3, 2, 0, null);
                    break;
                // Other error codes also send no notification, so a waiting listener receives no
                // result for them.
                default:
                    break;
            }
        }
        // Closes whether or not a result was reported.
        finish();
    }

}
