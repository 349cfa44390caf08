/*
 * Base panel for paint settings that consumes all touches on itself and hides automatically after
 * a period without touches. show fades the panel in, marks the linked view selected and starts a
 * DismissTimer. The timer's background thread sleeps until its wait has passed since the last
 * recorded touch. On completion, autoDismiss fades the panel out and clears the linked view's
 * selection. resetLastTouchTime pushes that deadline back, and the timestamp is guarded by a lock
 * shared between the UI thread and the timer thread.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.ISkitch;

/**
 *要用于配置画笔的一个面板类，
 *
 */
public class AbstractPaintTool extends LinearLayout {
    private static final String TAG = "AbstractPaintTool";
    /**
     * Null until show or startDismissTimer runs, so calling resetLastTouchTime before then throws
     * NullPointerException.
     */
    protected DismissTimer dismissTimer;
    private final Object LAST_TOUCH_TIME_LOCK = new Object();
    /**
     * 当前面板作用的画布
     */
    protected ISkitch skitchCanvas; 

    public AbstractPaintTool(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    public AbstractPaintTool(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.tab_bg);
        setGravity(Gravity.CENTER);
        // Returning true consumes every touch delivered to the panel, so this view's own
        // onTouchEvent never receives them.
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /** 
                 * 拦截触摸事件
                 */
               return true;
            }
            
        });
    }

    private View mNeedUpdateView;

    public void dismiss() {
        // Hides at once, without the fade used by autoDismiss. The timer keeps running, and its
        // later autoDismiss does nothing because the panel is no longer visible.
        if (this.getVisibility() == View.VISIBLE) {
            this.setVisibility(View.INVISIBLE);
            updateView(false);
        }
    }

    public void resetLastTouchTime() {
            this.dismissTimer.setLastTouchTime(System.currentTimeMillis());
    }

    public void setSkitchCanvas(ISkitch skitch) {
        this.skitchCanvas = skitch;
    }

    public void setNeedUpdateView(View updateView) {
        this.mNeedUpdateView = updateView;
    }
    /**
     * 显示时，改变相应界面元索的选定状态
     * @param isSelected
     */
    public void updateView(boolean isSelected) {
        if (this.mNeedUpdateView != null) {
            this.mNeedUpdateView.setSelected(isSelected);
        }
    }
    /**
     * 显示面板,并启动自动隐藏线程（DismissTimer）
     */
    public void show() {
        // Nothing happens if the panel is already visible, so the timer is not restarted here;
        // resetLastTouchTime extends it instead.
        if (this.getVisibility() != View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(0.1f, 1);
            animation.setDuration(500);
            this.startAnimation(animation);
            this.setVisibility(View.VISIBLE);
            updateView(true);
            startDismissTimer();
            
        } 
    }
    /**
     * 启动自动隐藏线程(DismissTimer)
     */
    public void startDismissTimer() {
        if (dismissTimer != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the replaced
            // timer never calls autoDismiss.
            this.dismissTimer.cancel(true);
        }
        this.dismissTimer = new DismissTimer(System.currentTimeMillis());
        // The thread pool executor lets the sleeping loop run alongside other AsyncTasks instead
        // of blocking the serial default executor.
        this.dismissTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

    }
    /**
     * 隐藏面板
     */
    public void autoDismiss() {
        if (this.getVisibility() == View.VISIBLE) {
        	
            AlphaAnimation animation = new AlphaAnimation(1f, 0.1f);
            animation.setDuration(500);
            this.setAnimation(animation);
            this.setVisibility(View.INVISIBLE);
            updateView(false);
            
        }
    }
    /**
     * 自动隐藏面板
     *
     */
    
    public class DismissTimer extends AsyncTask<Void,Void,Void> {
        
        private static final long dismissTime = 3000L;
        /**
         * Zero means the 3000 ms default is used. A non-zero value given through setDismissTime
         * overrides it on the next loop check.
         */
        private long mDismissTimeBySet = 0L;
        private Long lastTouchTime;

        public DismissTimer(Long startTime) {
            this.lastTouchTime = startTime;
        }
        public void setDismissTime(Long timeMillis) {
            this.mDismissTimeBySet = timeMillis;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Each pass measures the time since the last touch. For example, with a touch at 1000
            // ms, a check at 2500 ms and the 3000 ms default, the thread sleeps 1500 ms and then
            // checks again, so a touch recorded in the meantime extends the wait. An interrupt,
            // such as from cancel(true), just triggers another check.
            while(true) {
            	Long waitTime = 0L;
                long exceedTime = System.currentTimeMillis() - this.getLastTouchTime(); 
                
                if (this.mDismissTimeBySet != 0) {
                	waitTime = this.mDismissTimeBySet;
                } else {
                	waitTime = dismissTime;
                }
                
                if (exceedTime < waitTime) {
                    try {
                        Thread.sleep(waitTime - exceedTime);
                    } catch (InterruptedException e) {
                        // 被中断后重新检查剩余时间
                    }
                } else {
                    break;
                }
            }
            return null;
        }
        /**
         * 得到最后触摸时间
         * @return
         */
        public Long getLastTouchTime() {
            synchronized(AbstractPaintTool.this.LAST_TOUCH_TIME_LOCK) {
                return this.lastTouchTime;
            }
        }
        /**
         * 设置最后触摸时间
         */
        public void setLastTouchTime(Long lastTouchTime) {
           synchronized(AbstractPaintTool.this.LAST_TOUCH_TIME_LOCK) {
               this.lastTouchTime = lastTouchTime;
           }
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread once the loop ends, so the panel's visibility
            // and animation change there.
            AbstractPaintTool.this.autoDismiss();
        }
    }



}
