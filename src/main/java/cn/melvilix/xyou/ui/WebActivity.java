/*
 * Opens a secondary web screen that reads the jump JSON from the intent's data extra and loads its
 * address. The screen closes itself at once when that JSON is missing, malformed or has no
 * address. Back steps through the page history before closing.
 */
package cn.melvilix.xyou.ui;

import android.os.Bundle;

import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.model.tagJsJump;
import cn.melvilix.xyou.utils.GsonUtil;
import cn.melvilix.xyou.view.LoadingView;
import cn.melvilix.xyou.view.ViewWeb;

import org.json.JSONObject;

/** A further web page, opened by the page with a jump (bundle "data": the tagJsJump JSON). */
public class WebActivity extends BaseActivity {

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadingView = new LoadingView(this);
        viewWeb = new ViewWeb(this, loadingView);
        setContentView(viewWeb);
        tagJsJump jump = null;
        try {
            // A missing extra makes the JSONObject constructor throw, which leaves jump null.
            jump = GsonUtil.fromJson(new JSONObject(getIntent().getStringExtra("data")), tagJsJump.class);
        } catch (Exception ignored) {
        }
        if (jump == null || jump.data == null || jump.data.url == null) {
            finish();
            // The return keeps the page from loading after finish has been called.
            return;
        }
        loadingView.show();
        viewWeb.loadUrl(jump.data.url);
    }

    @Override
    public void onVisibilityChanged(boolean status) {
    }

    @Override
    protected void initWxApi() {
    }

    @Override
    protected void initListener() {
    }

    @Override
    public void onRequestDone() {
    }

    @Override
    public void onBackPressed() {
        closePage();
    }
}
