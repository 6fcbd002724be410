/*
 * Builds a full-screen loading overlay and adds it to the activity's content the first time show()
 * runs, then reuses it. show() makes the progress bar visible at zero width and blocks touches.
 * setProgress() widens the bar as a percentage of AppConfig.maxWidth. hide() lifts the touch block
 * and hides the bar.
 */
package cn.melvilix.xyou.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.melvilix.xyou.R;
import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.config.AppConfig;

public class LoadingView {
    private BaseActivity activity;
    /**
     * Guards createView so the overlay is inflated and added to the activity only once.
     */
    private boolean inflated;
    private boolean hidden;
    private ImageView progressImage;
    private RelativeLayout firstInterruptView;
    private RelativeLayout secondInterruptView;
    private RelativeLayout thirdInterruptView;
    /**
     * Shared by all three touch listeners: 0 lets touches through every layer, and 1, 2 or 3 makes
     * only that layer consume them.
     */
    private int interruptState;

    public LoadingView(BaseActivity activity) {
        this.activity = activity;
    }

    private void createView() {
        View loadingView = LayoutInflater.from(activity).inflate(R.layout.view_zk_loading, null);
        progressImage = loadingView.findViewById(R.id.imgProgress);
        firstInterruptView = loadingView.findViewById(R.id.firstInterrupt);
        secondInterruptView = loadingView.findViewById(R.id.secondInterrupt);
        thirdInterruptView = loadingView.findViewById(R.id.thirdInterrupt);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(loadingView, layoutParams);
        inflated = true;

        // 根据当前拦截状态决定是否消费触摸事件
        firstInterruptView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event so views beneath the overlay never receive it.
                return interruptState == 1;
            }
        });

        secondInterruptView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return interruptState == 2;
            }
        });

        thirdInterruptView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return interruptState == 3;
            }
        });
    }

    public void show() {
        if (!inflated)
            createView();
        progressImage.setVisibility(View.VISIBLE);
        // The first layer takes every touch until hide().
        interruptState = 1;
        setProgress(0);
    }

    public void setProgress(int progress) {
        ViewGroup.LayoutParams layoutParams = progressImage.getLayoutParams();
        // Must run after show() has created the views. For example, progress 50 with a maxWidth of
        // 720 gives 50 * 720 / 100 = 360 pixels.
        layoutParams.width = (int) (progress * AppConfig.maxWidth * 1.0 / 100d);
        progressImage.setLayoutParams(layoutParams);
    }

    public void hide() {
        interruptState = 0;
        // The null check lets hide() run before any show() without touching views that were never
        // created.
        if (progressImage != null) {
            hidden = true;
            progressImage.clearAnimation();
            progressImage.setVisibility(View.INVISIBLE);
        }
    }
}
