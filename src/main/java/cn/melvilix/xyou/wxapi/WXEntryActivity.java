/*
 * Receives callbacks from the WeChat SDK, forwards their outcome to ListenerManager, then closes
 * itself. initWxApi creates the API object and passes it the launching intent. onNewIntent does
 * the same for later intents, so onResp runs for each delivered response. Login responses are
 * reported with first argument 2 and carry the auth code on success. All other response types are
 * reported with first argument 4 and a null payload.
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
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onVisibilityChanged(boolean status) {

    }

    @Override
    protected void initWxApi() {
        // The final true asks the SDK to verify the calling app's signature.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // handleIntent parses the intent and calls back onReq or onResp on this activity.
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
        // Relies on initWxApi having already set api.
        api.handleIntent(intent, this);
    }

    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not acted on; the activity just closes.
        finish();
    }

    // Result codes: 0 = failed, 1 = success, 2 = cancelled
    public void onResp(BaseResp resp) {
        LogUtil.error("tag", "resp.getType==" + resp.getType());
        if(resp.getType()==ConstantsAPI.COMMAND_SENDAUTH) {
            LogUtil.error("tag", "resp==" + resp.errCode);
            // Denied and unknown codes both report 0 and cancellation reports 2. Only ERR_OK
            // carries the login code in the last argument.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ListenerManager.getInstance().notifyResult(2, 0, 0, "");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ListenerManager.getInstance().notifyResult(2, 2, 0, "");
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    // The cast holds because this branch only sees COMMAND_SENDAUTH responses.
                    String code = ((SendAuth.Resp) resp).code;
                    ListenerManager.getInstance().notifyResult(2, 1, 0, code);
                    break;
                default:
                    ListenerManager.getInstance().notifyResult(2, 0, 0, "");
                    break;
            }
        } else {
            // Same mapping as the login branch, but with first argument 4 and no payload, whatever
            // the response type.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ListenerManager.getInstance().notifyResult(4, 0, 0, null);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ListenerManager.getInstance().notifyResult(4, 2, 0, null);
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    ListenerManager.getInstance().notifyResult(4, 1, 0, null);
                    break;
                default:
                    ListenerManager.getInstance().notifyResult(4, 0, 0, null);
                    break;
            }
        }
        // Closes after every response, reported or not, so the activity does not stay open.
        finish();
    }

}
