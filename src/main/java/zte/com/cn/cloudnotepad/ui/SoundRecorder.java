/*
 * Wraps one MediaRecorder and one MediaPlayer behind a single integer state, reporting state
 * changes and error codes to one optional listener. Recording writes to a temp file made through
 * FileUtils, and playback reads whatever path it is given. The start methods call stop() first
 * (playback only when no player exists yet), which ends any recording, ends any playback and gives
 * back audio focus, so starting one ends the other. Elapsed time comes from mSampleStart plus the
 * milliseconds accumulated in mPreviousTime. audioFocusFlag is shared by both paths so that focus
 * is requested or abandoned only when its held status changes.
 */
package zte.com.cn.cloudnotepad.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.utils.FileUtils;

/**
 * 录音管理类
 */
public class SoundRecorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String TAG = "SoundRecorder";

    /**
     * Values for mState; setState only notifies the listener when the value actually changes.
     */
    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;
    public static final int PAUSE_STATE = 3;
    public static final int PLAYING_PAUSE_STATE = 4; // 播放时暂停状态

    /**
     * Changed through setState, except that reset() and cancel() signal IDLE_STATE directly
     * without writing it here.
     */
    int mState = IDLE_STATE;

    /**
     * Codes passed to OnStateChangedListener.onError; they are separate from the state values and
     * never stored in mState.
     */
    public static final int NO_ERROR = 0;
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int IN_CALL_RECORD_ERROR = 3;
    public static final int UNSUPPORTED_FORMAT = 4;

    public interface OnStateChangedListener {
        public void onStateChanged(int state);

        public void onError(int error);
    }

    /**
     * Only one listener is kept; when it is null, state changes and errors are dropped silently.
     */
    OnStateChangedListener mOnStateChangedListener = null;

    long mSampleStart = 0; // time at which latest record or play operation
                           // started
    long mPreviousTime = 0;
    int mSampleLength = 0; // length of current sample
    /**
     * Temp file of the latest recording; cancel() deletes it, while reset() only forgets the
     * reference.
     */
    File mSampleFile = null;

    MediaRecorder mRecorder = null;
    MediaPlayer mPlayer = null;
    AudioManager audioManager;
    /**
     * True while this object holds audio focus, so repeated start and pause calls do not request
     * or abandon it twice.
     */
    boolean audioFocusFlag = false;

    private Context mContext;

    /**
     * Takes the audio service from the application singleton; mContext stays null with this
     * constructor.
     */
    public SoundRecorder() {
        audioManager = (AudioManager) NoteApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    public SoundRecorder(Context p_context) {
        mContext = p_context;
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public int state() {
        return mState;
    }

    /**
     * Whole seconds since recording started plus earlier time, e.g. mSampleStart 4500 ms ago and
     * mPreviousTime 0 give 4; only meaningful while recording, and callers use sampleLength()
     * otherwise.
     */
    public int progress() {
        return (int) ((System.currentTimeMillis() - mSampleStart + mPreviousTime) / 1000);
    }

    /**
     * Player position is in milliseconds and is truncated to seconds, e.g. 12750 gives 12; with no
     * player it gives 0.
     */
    public int playProgress() {
        if (mPlayer == null) {
            return 0;
        }
        return mPlayer.getCurrentPosition() / 1000;
    }

    public int sampleLength() {
        return mSampleLength;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    /**
     * Resets the recorder state and forgets the current sample file.
     */
    public void reset() {
        // stop() first so the recorder closes the file before the length and file are dropped; the
        // direct signal reaches the listener even when mState is already IDLE_STATE.
        stop();
        mSampleLength = 0;
        signalStateChanged(IDLE_STATE);
        mSampleFile = null;
    }

    /**
     * Like reset(), but the recorded file is also deleted from storage.
     */
    public void cancel() {
        stop();
        mSampleLength = 0;
        if (mSampleFile != null) {
            mSampleFile.delete();
            mSampleFile = null;
        }
        signalStateChanged(IDLE_STATE);
    }

    /**
     * Starts a recording.
     */
    public void startRecording() {
        // Releases any earlier recorder, player and focus before a new recorder is built.
        stop();
        boolean mIsInCall = false;

        // A call in progress is rejected before any temp file is created.
        if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
            mIsInCall = true;
        }

        if (mIsInCall) {
            setError(IN_CALL_RECORD_ERROR);
        } else {
            // Every recording targets the same temp path name built from FileUtils.
            mSampleFile = FileUtils.createFile(FileUtils.getTempStoragePath() + FileUtils.TEMP_RECORD_NAME);

            int result;

            // Focus is only requested when not already held; a refused request is logged and
            // recording still goes ahead.
            if (!audioFocusFlag) {
                result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                    Log.e(TAG, "audioManager.requestAudioFocuss   result::AUDIOFOCUS_REQUEST_GRANTED");
                    audioFocusFlag = true;
                } else {
                    Log.e(TAG, "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
                }
            }

            // MediaRecorder requires the source, then the output format, then the encoder, and the
            // output file before prepare(); changing this order throws IllegalStateException.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            // If the temp file could not be created, the fresh recorder is released and
            // SDCARD_ACCESS_ERROR is reported with the state left unchanged.
            if (mSampleFile != null && mSampleFile.exists()) {
                mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            } else {
                Log.d(TAG, "SDCARD_ACCESS_ERROR");
                mRecorder.release();
                mRecorder = null;
                setError(SDCARD_ACCESS_ERROR);
                return;
            }
            try {
                mRecorder.prepare();
            } catch (IOException exception) {
                setError(INTERNAL_ERROR);
                if (mRecorder != null) { // the error's listener may have stopped it already
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
                return;
            }
            // start() can throw at run time; the mode is checked again because a call may have
            // started since the first check.
            try {
                mRecorder.start();
            } catch (RuntimeException exception) {
                boolean isInCall = (audioManager.getMode() == AudioManager.MODE_IN_CALL);
                if (isInCall) {
                    setError(IN_CALL_RECORD_ERROR);
                } else {
                    setError(INTERNAL_ERROR);
                }
                if (mRecorder != null) {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
                return;
            }
            // Zeroing here makes progress() count from this start, and stopRecording adds to this
            // base.
            mPreviousTime = 0;
            mSampleStart = System.currentTimeMillis();
            setState(RECORDING_STATE);
        }
    }

    /**
     * Stops recording.
     */
    public void stopRecording() {
        // Returns at once when nothing is recording, so stop() can call it unconditionally.
        if (mRecorder == null) {
            return;
        }

        // Read before setState changes mState, so only a live recording adds its span.
        boolean isStatRecording = (mState == RECORDING_STATE);
        try {
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        } catch (Exception e) {
            mRecorder.release();
            mRecorder = null;
        }

        if (isStatRecording) {
            // Example: started at 10000 ms and stopped at 73500 ms with mPreviousTime 0 gives
            // 63500, so mSampleLength becomes 63.
            mPreviousTime += (System.currentTimeMillis() - mSampleStart);
        }
        mSampleLength = (int) (mPreviousTime / 1000);

        setState(IDLE_STATE);
    }

    /**
     * Start a playback.
     */
    public void startPlayback(String filePath) {
        // A non-null player means a paused playback; it resumes and filePath is ignored.
        if (mPlayer == null) // we were not in playback
        {
            // Ends any recording; stopPlayback does nothing here because mPlayer is null.
            stop();
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(filePath);
                // Listeners are set before prepare() so completion and playback errors come back
                // into this class.
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);
                mPlayer.prepare();
                mPlayer.start();
            } catch (IllegalArgumentException e) {
                setError(INTERNAL_ERROR);
                mPlayer.release();
                mPlayer = null;
                return;
            } catch (IOException e) {
                setError(SDCARD_ACCESS_ERROR);
                mPlayer.release();
                mPlayer = null;
                return;
            }
            mSampleStart = System.currentTimeMillis();
        } else {
            mPlayer.start();
        }

        // Focus is requested after playback has started; a refused request is only logged.
        if (!audioFocusFlag) {
            int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                Log.e(TAG, "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                audioFocusFlag = true;
            } else {
                Log.e(TAG, "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
            }
        }
        setState(PLAYING_STATE);
    }

    /**
     * Seeks to a specific progress.
     * 
     * @param progress
     *            progress.
     */
    public void seekTo(int progress) {
        try {
            // progress is in milliseconds; a null mPlayer raises NullPointerException, which the
            // second catch handles, hence its null check before release.
            mPlayer.seekTo(progress);
        } catch (IllegalStateException e) {
            setError(INTERNAL_ERROR);
            mPlayer.release();
            mPlayer = null;
            return;
        } catch (Exception e) {
            setError(INTERNAL_ERROR);
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = null;
            return;
        }
        // Rebases mSampleStart so that now minus mSampleStart equals the seek position, e.g.
        // seeking to 30000 puts the start 30 seconds before now.
        mSampleStart = System.currentTimeMillis() - progress;
        setState(PLAYING_STATE);
    }

    /**
     * Gives up focus and pauses but keeps mPlayer, so a later startPlayback resumes the same file.
     */
    public void pausePlayback() {
        if (mPlayer != null) {
            int result;
            if (audioFocusFlag) {
                result = audioManager.abandonAudioFocus(null);
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                    Log.e(TAG, "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                    audioFocusFlag = false;
                } else {
                    Log.e(TAG, "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
                }
            }
            mPlayer.pause();

            setState(PAUSE_STATE);
        }
    }

    /**
     * Stops playback.
     */
    public void stopPlayback() {
        // Releases the player fully; a new startPlayback must load the file again.
        if (mPlayer != null) // we were playing
        {
            int result;
            if (audioFocusFlag) {
                result = audioManager.abandonAudioFocus(null);
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                    Log.e(TAG, "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                    audioFocusFlag = false;
                } else {
                    Log.e(TAG, "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
                }
            }
            mPlayer.stop();

            mPlayer.release();

            mPlayer = null;

            setState(IDLE_STATE);
        }
    }

    /**
     * Same steps as pausePlayback, but reports PLAYING_PAUSE_STATE so listeners can tell this
     * pause apart.
     */
    public void pauseReview() {
        Log.e(TAG, "pauseReview ");
        if (mPlayer != null) {
            int result;
            if (audioFocusFlag) {
                result = audioManager.abandonAudioFocus(null);
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                    Log.e(TAG, "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                    audioFocusFlag = false;
                } else {
                    Log.e(TAG, "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
                }
            }

            mPlayer.pause();
            setState(PLAYING_PAUSE_STATE);
        }
    }

    /**
     * Does nothing without a player; it requests focus again only if it is not held.
     */
    public void resumeReview() {
        Log.e(TAG, "resumeReview ");
        if (mPlayer != null) {
            int result;

            if (!audioFocusFlag) {
                result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                    Log.e(TAG, "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                    audioFocusFlag = true;
                } else {
                    Log.e(TAG, "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
                }
            }

            mPlayer.start();
            setState(PLAYING_STATE);
        }
    }

    /**
     * Stops recording and playback.
     */
    public void stop() {
        // Both stop methods return early when their object is null; the focus release here covers
        // recording, since stopRecording does not abandon focus.
        stopRecording();
        stopPlayback();
        int result;
        if (audioFocusFlag) {
            result = audioManager.abandonAudioFocus(null);
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                Log.e(TAG, "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                audioFocusFlag = false;
            } else {
                Log.e(TAG, "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        setError(SDCARD_ACCESS_ERROR);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    /**
     * Repeated values are ignored, so the listener hears each change only once.
     */
    private void setState(int state) {
        if (state == mState) {
            return;
        }

        mState = state;
        signalStateChanged(mState);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    private void signalStateChanged(int state) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    /**
     * Reports the error without changing mState; the listener may call back into this object
     * during the call.
     */
    public void setError(int error) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }

    /**
     * 获取播放器的时长
     */
    public int getDuration() {
        // Duration in milliseconds, or 0 with no player.
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }
}
