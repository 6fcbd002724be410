/*
 * Routes clicks from the dialog's button views to a DialogListener. It picks the callback by the
 * clicked view's id, so one instance can serve both the one-button and the two-button layouts.
 */
package cn.melvilix.xyou.view;

import android.view.View;
import android.widget.AdapterView;

import cn.melvilix.xyou.R;

/**
 * 对话框的单击事件包装类
 */
class DialogClickListener implements View.OnClickListener, AdapterView.OnItemClickListener {
    private DialogListener callback;

    public DialogClickListener(DialogListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Views with any other id fall to the default branch and trigger no callback.
        switch (view.getId()) {

            //一个按钮模式下的确定单击事件
            case R.id.dialog_btn:
                callback.onOneButtonClick();
                break;

            //二个按钮模式下的取消单击事件
            case R.id.dialog_btn_left:
                callback.onLeftButtonClick();
                break;

            //二个按钮模式下的确定单击事件
            case R.id.dialog_btn_right:
                callback.onRightButtonClick();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
