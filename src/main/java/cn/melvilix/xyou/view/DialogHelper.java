/*
 * Wraps one untitled Dialog over the view_dialog layout and shows or hides its parts by a numeric
 * type. The constructor inflates the layout and keeps each part, then setup picks the type and
 * sends the three buttons and cancellation to one DialogListener before show. The setters fill
 * texts, colours, backgrounds and the picture on those same views.
 */
package cn.melvilix.xyou.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melvilix.xyou.R;

/**
 * The app's dialog. Types: 0 content only, 1 title and two buttons, 2 title and one button, 4 two
 * buttons, 5 one button, 6 download progress with an animated picture.
 */
public class DialogHelper {

    private final Dialog dialog;
    private final View root;
    private final TextView title;
    private final TextView content;
    private final TextView progress;
    private final ImageView pic;
    private final Button oneButton;
    private final Button leftButton;
    private final Button rightButton;

    public DialogHelper(Context context) {
        dialog = new Dialog(context);
        // Drops the window's own title bar, so the layout's dialog_title view is the only title.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        root = View.inflate(context, R.layout.view_dialog, null);
        dialog.setContentView(root);
        title = root.findViewById(R.id.dialog_title);
        content = root.findViewById(R.id.dialog_content);
        progress = root.findViewById(R.id.dialog_progress);
        pic = root.findViewById(R.id.dialog_pic);
        oneButton = root.findViewById(R.id.dialog_btn);
        leftButton = root.findViewById(R.id.dialog_btn_left);
        rightButton = root.findViewById(R.id.dialog_btn_right);
    }

    public void setup(int type, final DialogListener listener) {
        // Each flag lists the types that show that part: type 1 gives a title and the two-button
        // row, type 5 just the single button, and type 0 matches none of them and leaves only the
        // content.
        boolean hasTitle = type == 1 || type == 2 || type == 6;
        boolean oneBtn = type == 2 || type == 5;
        boolean twoBtns = type == 1 || type == 4;
        title.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        // Type 6 swaps the content text for the picture and the progress text, and shows no
        // button.
        pic.setVisibility(type == 6 ? View.VISIBLE : View.GONE);
        progress.setVisibility(type == 6 ? View.VISIBLE : View.GONE);
        content.setVisibility(type == 6 ? View.GONE : View.VISIBLE);
        oneButton.setVisibility(oneBtn ? View.VISIBLE : View.GONE);
        // The left and right buttons are shown or hidden together through their shared container,
        // not one by one.
        root.findViewById(R.id.dialog_two_btns).setVisibility(twoBtns ? View.VISIBLE : View.GONE);
        // One listener object is attached to all three buttons; calling setup again replaces it on
        // each.
        DialogClickListener clickListener = new DialogClickListener(listener);
        oneButton.setOnClickListener(clickListener);
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        // Back, and a touch outside when setCanceledOnTouchOutside allows it, cancel the dialog;
        // both arrive as onBackPressed, and setCancelable(false) stops both.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onBackPressed();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Makes dismiss harmless on a dialog never shown or already gone, so it can be called more
        // than once.
        if (dialog.isShowing()) dialog.dismiss();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitleRes(int resId) {
        title.setText(resId);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void setContentRes(int resId) {
        content.setText(resId);
    }

    /** 0 keeps the layout's gravity. */
    public void setContentGravity(int gravity) {
        if (gravity != 0) content.setGravity(gravity);
    }

    /** Shows the download progress, a percent with one decimal. */
    public void setProgress(String percent) {
        // The caller formats the number; "37.5" is shown as "37.5%".
        progress.setText(percent + "%");
    }

    public void setPic(int resId) {
        pic.setImageResource(resId);
    }

    public void startPicAnimation() {
        // Only an animation-list drawable can play, so this must follow setPic with such a
        // resource; any other drawable is left still.
        Drawable drawable = pic.getDrawable();
        if (drawable instanceof AnimationDrawable) ((AnimationDrawable) drawable).start();
    }

    public void setOneButtonText(String text) {
        oneButton.setText(text);
    }

    public void setOneButtonTextRes(int resId) {
        oneButton.setText(resId);
    }

    public void setOneButtonTextColor(int color) {
        oneButton.setTextColor(color);
    }

    public void setOneButtonBackground(int resId) {
        oneButton.setBackgroundResource(resId);
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setLeftButtonTextColor(int color) {
        leftButton.setTextColor(color);
    }

    public void setLeftButtonBackground(int resId) {
        leftButton.setBackgroundResource(resId);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setRightButtonTextColor(int color) {
        rightButton.setTextColor(color);
    }

    public void setRightButtonBackground(int resId) {
        rightButton.setBackgroundResource(resId);
    }
}
