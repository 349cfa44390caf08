/*
 * Shows a dialog while the platform SpeechRecognizer listens once in free-form mode, then hands
 * the top text to a listener. The constructor itself shows the dialog and starts listening, so
 * setOnRecognitionCompleteListener must be called right after it. Results come back later through
 * the RecognitionListener callbacks. Every ending path (the cancel button, cancelling the dialog,
 * a result or an error) goes through stopRecordToText.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;

/**
 * 语音转文字: 用平台的 SpeechRecognizer 识别一次, 把文字交给监听者
 */
public class RecordToTextDialog implements RecognitionListener {
    private Context mContext;
    private SpeechRecognizer mRecognizer;
    private AlertDialog mDialog;
    private OnRecognitionCompleteListener mListener;

    public interface OnRecognitionCompleteListener {
        void onRecognitionComplete(String result);
    }

    public RecordToTextDialog(Context context) {
        mContext = context;
        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.recognition)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopRecordToText();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) { // back key or a touch outside
                        stopRecordToText();
                    }
                })
                .show();
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mRecognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mRecognizer.startListening(intent);
    }

    public void setOnRecognitionCompleteListener(OnRecognitionCompleteListener listener) {
        mListener = listener;
    }

    public void stopRecordToText() {
        mRecognizer.cancel();
        // After destroy the recognizer cannot be used again, so each instance handles one
        // recognition.
        mRecognizer.destroy();
        mDialog.dismiss();
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The recognizer and dialog are released before the listener runs. Only the first
        // candidate, which the platform ranks highest, is passed on, and a missing or empty list
        // passes nothing.
        stopRecordToText();
        if (texts != null && !texts.isEmpty() && mListener != null) {
            mListener.onRecognitionComplete(texts.get(0));
        }
    }

    @Override
    public void onError(int error) {
        stopRecordToText();
        Toast.makeText(mContext, R.string.error_recognized, Toast.LENGTH_SHORT).show();
    }

    /**
     * The remaining callbacks are required by RecognitionListener and left empty.
     */
    public void onReadyForSpeech(Bundle params) {
    }

    public void onBeginningOfSpeech() {
    }

    public void onRmsChanged(float rmsdB) {
    }

    public void onBufferReceived(byte[] buffer) {
    }

    public void onEndOfSpeech() {
    }

    public void onPartialResults(Bundle partialResults) {
    }

    public void onEvent(int eventType, Bundle params) {
    }
}
