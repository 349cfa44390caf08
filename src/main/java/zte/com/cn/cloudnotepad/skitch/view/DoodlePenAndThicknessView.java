/*
 * Builds a doodle toolbar panel with three pen-type buttons and a thickness picker, and passes
 * each choice on to skitchCanvas. Each pen button carries an integer tag of 0, 1 or 2, which one
 * shared click listener reads to move the selection highlight, set the canvas input type and
 * remember the choice in lastPenType. Thickness clicks set the paint width directly. Every click
 * first calls resetLastTouchTime.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public class DoodlePenAndThicknessView extends AbstractPaintTool {

    /**
     * Public record of the last pen type picked; it starts at the PEN input type value and is
     * overwritten with the clicked button's tag.
     */
    public int lastPenType = DoodleView.InputType.PEN.getValue();
    private View mPen;
    private View mPencil;
    private View mMark;
    private LinearLayout mThicknessLayout;

    public DoodlePenAndThicknessView(Context context) {
        this(context, null);
    }

    public DoodlePenAndThicknessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        View v = inflate(context, R.layout.doodle_pen_thickness_view, null);
        // The inflated panel is as wide as the screen width reported by NoteApp and fills the
        // parent's height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(NoteApp.getInstance().getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(lp);
        addView(v);
        mPencil = v.findViewById(R.id.pen_type_pencil);
        // Tags 0, 1 and 2 are the values passed to updateSelectedState and setInputType, so they
        // must stay in step with both; the pencil starts selected.
        mPencil.setTag(0);
        mPencil.setSelected(true);
        // mPenClickListener is assigned by a field initializer, which runs before init is called,
        // so it is already non-null here.
        mPencil.setOnClickListener(mPenClickListener);

        mPen = v.findViewById(R.id.pen_type_pen);
        mPen.setTag(1);
        mPen.setOnClickListener(mPenClickListener);

        mMark = v.findViewById(R.id.pen_type_mark);
        mMark.setTag(2);
        mMark.setOnClickListener(mPenClickListener);

        mThicknessLayout = (LinearLayout)v.findViewById(R.id.thickness_view);
        ThicknessViewLayout tv = new ThicknessViewLayout(context);
        mThicknessLayout.addView(tv);
        // The picker's callback passes the chosen width straight to the canvas.
        tv.setOnThicknessClickListener(new ThicknessViewLayout.OnThicknessClickListener(){
            @Override
            public void onThicknessClick(float thickness) {
                resetLastTouchTime();
                skitchCanvas.setPaintWidth(thickness);
            }
        });
    }

    /**
     * Selects the view whose tag matches the given type and deselects the others.
     */
    protected void updateSelectedState(int type){
        // Any type other than 0 or 1, not only 2, falls through to selecting the marker button.
        if (type == 0){
            mPencil.setSelected(true);
            mPen.setSelected(false);
            mMark.setSelected(false);
        }else if (type == 1){
            mPencil.setSelected(false);
            mPen.setSelected(true);
            mMark.setSelected(false);
        }else {
            mPencil.setSelected(false);
            mPen.setSelected(false);
            mMark.setSelected(true);
        }
    }

    private View.OnClickListener mPenClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            resetLastTouchTime();
            int type = (Integer)v.getTag();
            updateSelectedState(type);
            ((DoodleView)skitchCanvas).setInputType(type);
            lastPenType = type;
        }
    };


}
