/*
 * Detects when pen input has paused so the written stroke can be turned into a character. touch()
 * calls onStartWrite on the writer at the first event of a character; each up event schedules a
 * delayed finish message and each down event cancels it. When the delay runs out, or finishWrite()
 * is called, the writer is asked for the character bitmap. The callback passes that bitmap to the
 * canvas and posts a second message that clears the started flag. Both messages go through one
 * Handler, so the finish steps run on that Handler's thread.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import zte.com.cn.cloudnotepad.skitch.iface.IHandWrite;
import zte.com.cn.cloudnotepad.skitch.iface.IWrite;
import zte.com.cn.cloudnotepad.skitch.utils.L;

/**
 * 手写笔记侦照， 负责侦测是否手写笔停止书写<br/>
 * touch()方法用于接受触摸事件，touch(MotionEvent.ACTION_UP)代表手写笔抬起 <br/>
 * 默认情况下，如果手写笔抬起后<code>DEFAULT_DELAY_TIME</code>内未检测到touch(MotionEvent.ACTION_DOWN),
 * 则认为手写笔已经停止 <br/>
 * 如果需要手动停止手写，需要调用该类的finishWrite()或者finishGetCharacter()方法
 * 
 */
public class HandWriteMonitor {
	private static final int MESSAGE_FINISH_WRITE = 1;
	private static final int MESSAGE_FINISH_GETCHARACTER = 2;
	/**
	 * Delay in milliseconds, because it is passed to sendMessageDelayed.
	 */
	private static final long DEFAULT_DELAY_TIME = 500;

	private long mDelayTime = DEFAULT_DELAY_TIME;

	private IWrite mWriter;

	private IHandWrite mCanvas;

	/**
	 * True from the first touch until finishGetCharacter runs, so onStartWrite fires only once per
	 * character.
	 */
	private boolean mWriteStarted = false;

	/**
	 * Handed to the writer's getCharacter. A null or recycled bitmap is skipped, but the finish
	 * message is still posted, so the started flag is reset either way.
	 */
	private IWrite.IGetBitmap mBitmapGetter = new IWrite.IGetBitmap() {

		@Override
		public void onBitmapObtained(Bitmap bitmap) {
			if (null != bitmap && !bitmap.isRecycled()) {
				mCanvas.addCharacter(bitmap);
			}
			handler.sendEmptyMessage(MESSAGE_FINISH_GETCHARACTER);
		}
	};

	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so this monitor
	 * must be created on a thread that has one.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			L.d(HandWriteMonitor.this, "handler.handleMessage() called, msg=" + msg);
			switch (msg.what) {
			case MESSAGE_FINISH_WRITE:
				finishWrite();
				break;
			case MESSAGE_FINISH_GETCHARACTER:
				finishGetCharacter();
				break;
			default:
				break;
			}
		}
	};

	public HandWriteMonitor(IHandWrite canvas, IWrite writer) {
		mCanvas = canvas;
		mWriter = writer;
	}

	private void innerFinishGetCharacter() {
		mWriteStarted = false;
	}

	/**
	 * The started flag is not cleared here; it stays set until the bitmap callback's message runs
	 * finishGetCharacter.
	 */
	private void innerFinishWrite() {
		L.d(this, "innerFinishWrite called");
		mWriter.getCharacter(mBitmapGetter);
		mWriter.onFinishWrite();
		L.d(this, "innerFinishWrite out");
	}

	/**
	 * 手动完成handwrite2bitmap
	 */
	public void finishGetCharacter() {
		L.d(this, "finishGetCharacter() called");
		handler.removeMessages(MESSAGE_FINISH_GETCHARACTER);
		innerFinishGetCharacter();
		L.d(this, "finishGetCharacter() out");
	}

	/**
	 * 手动完成本次手写笔手写，不用再等delayTime
	 */
	public void finishWrite() {
		L.d(this, "finishWrite() called");
		// Drops any pending timer message, so a manual finish and an expiring delay do not both
		// call getCharacter.
		handler.removeMessages(MESSAGE_FINISH_WRITE);
		innerFinishWrite();
		L.d(this, "finishWrite() out");
	}

	public void setDelayTime(long time) {
		mDelayTime = time;
	}

	/**
	 * The bitmap callback reads mCanvas only when a bitmap arrives, so a swap also redirects any
	 * character still pending.
	 */
	public void setHandWriteCanvas(IHandWrite canvas) {
		mCanvas = canvas;
	}

	/**
	 * 作触摸操作动作
	 * 
	 * @param action
	 *            action可取值：
	 *            1.MotionEvent.ACTION_UP; 2.MotionEvent.ACTION_DOWN
	 *            3.MotionEvent.ACTION_MOVE
	 * 
	 */
	public void touch(int action) {
		L.d(this, "touch() called, mWriteStarted=" + mWriteStarted);
		if (!mWriteStarted) {
			mWriteStarted = true;
			mWriter.onStartWrite();
		}
		// Removing before sending restarts the timer: with a 500 ms delay, ups at 0 ms and at 300
		// ms finish at 800 ms.
		if (MotionEvent.ACTION_UP == action) {// 如果是ACTION_UP，则启动完成书写流程
			handler.removeMessages(MESSAGE_FINISH_WRITE);
			handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_FINISH_WRITE), mDelayTime);
		} else if (MotionEvent.ACTION_DOWN == action) {// 如果是ACTION_DOWN，停止完成书写流程
			// A down cancels the pending finish; a move leaves the timer running.
			handler.removeMessages(MESSAGE_FINISH_WRITE);
		}
		L.d(this, "touch() out");
	}

	/**
	 * 检测是否在进行手写字
	 * 
	 * @return true 手写字正在进行中 false 否
	 */
	public boolean writeStarted() {
		return mWriteStarted;
	}
}
