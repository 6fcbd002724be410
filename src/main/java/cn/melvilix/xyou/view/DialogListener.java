package cn.melvilix.xyou.view;

/**
 * Receives a DialogHelper's events; override the ones needed. The left button is the cancel and the
 * right one the confirm button of a two-button dialog; onBackPressed comes when the dialog is
 * cancelled by back or by a touch outside.
 */
public class DialogListener {

    public void onOneButtonClick() {
    }

    public void onLeftButtonClick() {
    }

    public void onRightButtonClick() {
    }

    public void onBackPressed() {
    }
}
