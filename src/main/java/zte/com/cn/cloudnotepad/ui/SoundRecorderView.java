/*
 * Drives two flows on the activity's views: a recording panel that shows elapsed time while a
 * SoundRecorder records, and an inline strip inside a note's record layout that plays a saved file
 * with a seek bar. Recording runs initSoundRecord, then initView, then startRecording, and a
 * runnable that reposts itself each second refreshes the timer until onStop or onCancel removes
 * it. Playback runs playSoundRecord, then initLayoutView, then startPlayback, and
 * updatePlayDisplay reposts itself while playing. doSoundRecorderViewClick toggles pause, and
 * stopPlay tears everything down. Both flows share mHandler, and mRecordState is static, so it is
 * shared by every instance.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.view.MyBlockEventView;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.DataFormatUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;

public class SoundRecorderView implements View.OnClickListener {

    /**
     * Static, so every instance sees the same value: 0 after a stop or cancel, STATE_IDLE during
     * setup, STATE_RECORD while recording.
     */
    private static int mRecordState = 0;// 录音服务当前的状态

    private SoundRecorder mRecorder = null;

    /**
     * A separate SoundRecorder for playback, so playing a note does not touch the recording
     * instance's file or timing.
     */
    private SoundRecorder mPlayRecorder = null;

    private LinearLayout mSoundRecorderLayout;

    private TextView mTimeTextView;

    private ImageButton mStopImageButton;

    private ImageButton mCancelImageButton;

    private String mTimerFormat;

    private MyBlockEventView mBlockEventView;

    /**
     * Values for mPlayState; 0 means nothing is playing.
     */
    private static final int STATE_PLAY = 1;

    private static final int STATE_PAUSE = 2;

    private int mPlayState = 0;

    private LinearLayout playLayout;

    private TextView currentTime;

    private TextView allTime;

    private SeekBar mPlaySeekBar;

    private ImageButton playButton;

    private ImageButton stopButton;

    private ImageView fileIcon;

    /**
     * Text before the first '|' in the media size field; shown as is and turned into a length in
     * seconds by DataFormatUtils.
     */
    private String totalTimeString;

    private Activity mActivity;

    /**
     * Used by whichever flow ran last; the teardown methods set it to null.
     */
    private Handler mHandler = null;

    private Runnable mUpdateTimeRunnable = null;

    private Runnable mUpdatePlayRunnable = null;

    public static final int STATE_IDLE = 1;

    public static final int STATE_RECORD = 2;

    public interface OnSoundRecorderListener {
        void onStop(String timeLength);

    }

    private OnSoundRecorderListener mOnSoundRecorderListener;

    public SoundRecorderView(Activity activity) {
        mActivity = activity;
    }

    /**
     * 初始化录音界面并开始录音
     * 
     * @param p_onSoundRecorderListener
     */
    public void initSoundRecord(OnSoundRecorderListener p_onSoundRecorderListener) {
        // The Handler binds to the calling thread's Looper, so this must run on the UI thread; the
        // runnable exists before the first tick posts it.
        mOnSoundRecorderListener = p_onSoundRecorderListener;
        mRecordState = STATE_IDLE;

        mHandler = new Handler();

        mUpdateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimeTextView();
            }
        };

        initView();

        // Switched to STATE_RECORD before startRecording, so the first update reads progress() and
        // starts the tick chain; if startRecording fails, the error listener runs onCancel
        // synchronously, the state drops to 0, and the update below shows 0 without reposting.
        mRecordState = STATE_RECORD;
        mRecorder.startRecording();

        updateTimeTextView();
    }

    public void initView() {

        // 隐藏 底部菜单栏
        mActivity.findViewById(R.id.note_add_tool_bar).setVisibility(View.INVISIBLE);

        // The recorder is created here, so initView must run before startRecording, and the
        // listener is attached before any error can be reported.
        mRecorder = new SoundRecorder();
        mRecorder.setOnStateChangedListener(mOnStateChangedListener);
        mTimerFormat = mActivity.getResources().getString(R.string.sound_recorder_timer);

        mSoundRecorderLayout = (LinearLayout) mActivity
                .findViewById(R.id.new_note_soundrecorder_layout);
        mSoundRecorderLayout.setVisibility(View.VISIBLE);

        mTimeTextView = (TextView) mActivity.findViewById(R.id.time_textView);
        mTimeTextView.setVisibility(View.VISIBLE);

        mTimeTextView.setText(String.format(mTimerFormat, 0, 0));

        mStopImageButton = (ImageButton) mActivity.findViewById(R.id.soundrecorder_stop);
        mStopImageButton.setOnClickListener(this);

    }

    public void setState(int p_state) {
        mRecordState = p_state;
    }

    public int getState() {
        return mRecordState;
    }

    public int getPlayState() {
        return mPlayState;
    }

    @Override
    public void onClick(View view) {
        Log.d("xiaoming", "SoundRecorderView onClick");
        // Routes the panel's buttons; other views are ignored.
        if (view == mStopImageButton) {
            onStop();
        } else if (view == mCancelImageButton) {
            onCancel();
        }
    }

    public void onStop() {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRecordState = 0;

        if (mRecorder != null) {
            // stop() finalizes the file before the panel hides; the length reported comes from the
            // timer text, which can trail the real length by up to a second.
            mRecorder.stop();

            if (mHandler != null) {
                // Removing the pending tick keeps updateTimeTextView from running after the
                // recorder has stopped.
                mHandler.removeCallbacks(mUpdateTimeRunnable);
                mHandler = null;
            }

            hideRecorderView();

            if (mTimeTextView.getText().toString().equals("00:00")) {
                // 若timelenth < 1S，则录制的为不完整音频，为解决该问题，默认为录音时长为1秒钟；
                mOnSoundRecorderListener.onStop("00:01");
            } else {
                mOnSoundRecorderListener.onStop(mTimeTextView.getText().toString());
            }
        }
    }

    /**
     * 取消录音，删除录音文件
     */
    public void onCancel() {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRecordState = 0;

        if (mRecorder != null) {
            // cancel() stops the recorder and deletes the temp file; the listener is not told
            // anything.
            mRecorder.cancel();

            if (mHandler != null) {
                mHandler.removeCallbacks(mUpdateTimeRunnable);
                mHandler = null;
            }

            hideRecorderView();
        }
    }

    /**
     * 隐藏录音视图
     */
    private void hideRecorderView() {
        if (mSoundRecorderLayout != null) {
            mSoundRecorderLayout.setVisibility(View.GONE);
        }
        // 显示 底部菜单栏
        mActivity.findViewById(R.id.note_add_tool_bar).setVisibility(View.VISIBLE);

    }

    /**
     * State changes are ignored; every error code is handled the same way, by cancelling and
     * discarding the recording and showing a toast.
     */
    private SoundRecorder.OnStateChangedListener mOnStateChangedListener = new SoundRecorder.OnStateChangedListener() {

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onError(int error) {
            Log.d("xiaoming", "onError:error=" + error);
            // 出错时取消录音，不保存
            onCancel();
            Toast.makeText(mActivity, R.string.sound_recorder_unavailable, Toast.LENGTH_SHORT)
                    .show();
        }

    };

    /**
     * 更新录音时长
     */
    private void updateTimeTextView() {
        // While recording, the live progress() is shown, otherwise the stored length; e.g. 75
        // seconds formats as minutes 1 and seconds 15.
        boolean ongoing = mRecordState == STATE_RECORD;

        long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
        String timeStr = String.format(mTimerFormat, time / 60, time % 60);
        mTimeTextView.setText(timeStr);

        // Reposts only while recording; onStop and onCancel set the state to 0 and remove the
        // callback, which ends the chain.
        if (mRecordState == STATE_RECORD) {
            if (mHandler != null) {
                mHandler.postDelayed(mUpdateTimeRunnable, 1000);
            }
        }
    }

    /**
     * 播放时，更新播放的进度值
     * 
     * @param p_mContext
     */
    private void updatePlayDisplay(Context p_mContext) {
        // Local copy that shadows the field, read from the given context.
        String mTimerFormat = p_mContext.getResources().getString(
                R.string.sound_recorder_timer);

        long time;
        boolean ongoing = mPlayState == STATE_PLAY;
        long totalTime = DataFormatUtils.getTimeLength(totalTimeString);
        if (ongoing) { // 正在播放
            time = mPlayRecorder.playProgress();
        } else { // 未在播放
            time = totalTime;
        }

        String timeStr = String.format(mTimerFormat, time / 60, time % 60);

        // End of playback: restores the play icon and size label and stops the chain; this is
        // reached on the tick after the playing branch sets mPlayState to 0.
        if (mPlayState == 0) { // 结束播放
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpdatePlayRunnable);
            }
            if (fileIcon != null) {
                fileIcon.setImageResource(R.drawable.btn_voice_play);
            }

            if (recordLayout != null) {
                recordLayout.findViewById(R.id.recorder_play_layout).setVisibility(View.GONE);
                recordLayout.findViewById(R.id.recorder_size).setVisibility(View.VISIBLE);
            }

        } else if (mPlayState == STATE_PAUSE) { // 暂停播放
            // The paused branch refreshes once and does not repost, so the tick chain ends by
            // itself until playback resumes.
            time = mPlayRecorder.playProgress();
            if (time > totalTime) {
                // 播放时间大于音频总时长，播放完成直接把播放进度显示为最大值
                time = totalTime;
            }
            timeStr = String.format(mTimerFormat, time / 60, time % 60);
            currentTime.setText(timeStr);
            allTime.setText(totalTimeString);

            // Seek bar as a percentage of total length, e.g. 30 of 120 seconds gives 25.
            mPlaySeekBar.setProgress((int) (100 * time / totalTime));

        } else if (mPlayState == STATE_PLAY) { // 正在播放
            currentTime.setText(timeStr);
            allTime.setText(totalTimeString);
            mPlaySeekBar.setProgress((int) (100 * time / totalTime));
            // On reaching the total length, the state is set to 0, and the already posted tick
            // then takes the end branch and restores the layout.
            if (time >= totalTime) {
                // 播放完成
                Log.d("xiaoming", "time >= totalTime");
                currentTime.setText(totalTimeString);
                mPlayState = 0;
            }
            // Relies on mHandler being non-null, which stopPlay breaks by removing this callback
            // before nulling it.
            mHandler.postDelayed(mUpdatePlayRunnable, 1000);
        }
    }

    /**
     * 点击播放按钮，初始化界面
     * 
     * @param p_mContext
     * @param dataInfo
     */
    private void initLayoutView(Context p_mContext, ControlsUtils.CONTROL_DATA dataInfo) {
        // Swaps the size label for the play strip; recordLayout and fileIcon must already be set
        // by playSoundRecord.
        fileIcon.setImageResource(R.drawable.btn_voice_stop);
        recordLayout.findViewById(R.id.recorder_size).setVisibility(View.GONE);
        playLayout = (LinearLayout) recordLayout.findViewById(R.id.recorder_play_layout);
        playLayout.setVisibility(View.VISIBLE);
        mPlaySeekBar = (SeekBar) playLayout.findViewById(R.id.play_seekbar);
        mPlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("xiaoming", "onStopTrackingTouch");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("xiaoming", "onStartTrackingTouch");
            }

            // Only user drags seek; the bar position is scaled to milliseconds, e.g. a 90000 ms
            // duration at 40 of 100 gives 36000.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("xiaoming", "onProgressChanged");
                if (fromUser && (seekBar != null) && (mPlayRecorder != null)
                        && (mPlaySeekBar != null)) {

                    int dest = seekBar.getProgress();
                    int mMax = mPlayRecorder.getDuration();
                    int sMax = mPlaySeekBar.getMax();
                    Log.d("xiaoming", "dest=" + dest + ",mMax=" + mMax + ",sMax=" + sMax
                            + ",mMax * dest / sMax = " + mMax * dest / sMax);
                    mPlayRecorder.seekTo(mMax * dest / sMax);
                }
            }
        });

        currentTime = (TextView) playLayout.findViewById(R.id.current_time);
        currentTime.setText("00:00");

        allTime = (TextView) playLayout.findViewById(R.id.all_time);

    }

    private LinearLayout recordLayout;

    /**
     * 播放录音，初始化录音界面
     * 
     * @param p_mContext
     * @param p_recordLayout
     * @param p_mediaInfo
     */
    public void playSoundRecord(final Context p_mContext, LinearLayout p_recordLayout,
            ControlsUtils.CONTROL_DATA p_mediaInfo) {
        // Set to STATE_PLAY before the first display update so that the tick chain starts.
        mPlayState = STATE_PLAY;
        mPlayRecorder = new SoundRecorder();
        recordLayout = p_recordLayout;
        fileIcon = (ImageView) p_recordLayout.findViewById(R.id.recorder_icon);
        initLayoutView(p_mContext, p_mediaInfo);

        totalTimeString = p_mediaInfo.size.substring(0, p_mediaInfo.size.indexOf("|"));

        // A new Handler replaces any that a recording left behind.
        mHandler = new Handler();

        mUpdatePlayRunnable = new Runnable() {
            @Override
            public void run() {
                updatePlayDisplay(p_mContext);
            }
        };

        // The file path is the resource storage path joined directly with the media content name.
        mPlayRecorder.startPlayback(FileUtils.getResourceStoragePath() + p_mediaInfo.content);

        updatePlayDisplay(p_mContext);
    }

    /**
     * 停止播放，释放播放器并恢复界面
     */
    public void stopPlay() {
        // Releases the player and stops ticks before the layout is restored, so no late tick
        // touches views that have been reset.
        if (mPlayRecorder != null) {
            mPlayRecorder.stopPlayback();
            mPlayRecorder = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdatePlayRunnable);
            mHandler = null;
        }

        if (recordLayout != null) {
            recordLayout.findViewById(R.id.recorder_play_layout).setVisibility(View.GONE);
            fileIcon.setImageResource(R.drawable.btn_voice_play);
            recordLayout.findViewById(R.id.recorder_size).setVisibility(View.VISIBLE);
            recordLayout = null;
        }

        mPlayState = 0;
    }

    /**
     * 控制播放、暂停录音
     */
    public void doSoundRecorderViewClick() {
        Log.d("xiaohong", "doSoundRecorderViewClick");
        // Toggles between playing and paused; with mPlayState 0 a click does nothing.
        if (mPlayState == STATE_PLAY) {
            fileIcon.setImageResource(R.drawable.btn_voice_play);
            mPlayRecorder.pauseReview();

            mPlayState = STATE_PAUSE;
        } else if (mPlayState == STATE_PAUSE) {
            fileIcon.setImageResource(R.drawable.btn_voice_stop);
            mPlayRecorder.resumeReview();

            mPlayState = STATE_PLAY;
            mHandler.removeCallbacks(mUpdatePlayRunnable); // one update chain at a time
            updatePlayDisplay(mActivity);
        }
    }
}
