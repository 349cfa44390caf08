/*
 * Abstract horizontal toolbar of tool icons for a doodle canvas, built on the paint panel base.
 * init installs the subclass click listener, then adds one ImageView for each input-type value
 * from start to end inclusive. Each icon is tagged with its index into the static icon list, and
 * the first icon added becomes the selected tool. A subclass routes clicks to setCurrentToolType,
 * which marks the new icon selected and sends its tag as the input type to the canvas when that
 * canvas is a DoodleView.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.ISkitch;

/**
 * 用于抽象输入法
 *
 */
public abstract class AbstractDoodleInputType extends AbstractPaintTool {
    
    protected static int INNER_MARGIN = 15;
    /**
     * Indexed by input-type value: indices 0 to 2 share the pen icon, 3 is the rubber, and 4 to 9
     * are shapes. addImageView and setViewSelectedStatus read it by tag, so an index of 10 or more
     * throws IndexOutOfBoundsException.
     */
    public static final ArrayList<Integer> inputIconList;
    private static int PADDING = 13;
    
    private Context mContext;
    protected OnClickInputTypeToolListener mOnClickInputTypeToolListener;
    protected ImageView mCurrentPaintTool;
    protected View.OnClickListener mViewOnClickListener;
    static {
        inputIconList = new ArrayList<Integer>();
        inputIconList.add(R.drawable.ic_ab_pen);
        inputIconList.add(R.drawable.ic_ab_pen);
        inputIconList.add(R.drawable.ic_ab_pen);
        inputIconList.add(R.drawable.doodle_rubber);
        
        inputIconList.add(R.drawable.shape_circular);
        inputIconList.add(R.drawable.shape_square);
        inputIconList.add(R.drawable.shape_triangle);
        inputIconList.add(R.drawable.shape_star);
        inputIconList.add(R.drawable.shape_straight_line);
        inputIconList.add(R.drawable.shape_arrow);
    }
    
    public AbstractDoodleInputType(Context context) {
        this(context, null);
    }
    
    public AbstractDoodleInputType(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }
    
    public void init(DoodleView.InputType startInputType, DoodleView.InputType endInputType) {
        // Must run before the loop, because addImageView attaches mViewOnClickListener to each new
        // icon as it is created.
        initImageViewOnClickListener();
        setPadding(PADDING, PADDING, PADDING, PADDING);
        setOrientation(LinearLayout.HORIZONTAL);
        // Bounds are inclusive: a start value of 0 and an end value of 3 add icons 0, 1, 2 and 3.
        for (int index = startInputType.getValue(); 
            index < endInputType.getValue() + 1; index++) {
            this.addImageView(index);
        }
    }
    
    public abstract void initImageViewOnClickListener();
    
    public void addImageView(int index) {
        final ImageView image = new ImageView(this.mContext);
        image.setOnClickListener(this.mViewOnClickListener);
        LayoutParams layoutParams = null; 
        // Each icon is a square of handwrite_header_width pixels with weight 1, so the icons share
        // the row's spare width equally.
        layoutParams = 
            new LayoutParams(mContext.getResources().
                    getDimensionPixelSize(R.dimen.handwrite_header_width), 
                        mContext.getResources().
                        getDimensionPixelSize(R.dimen.handwrite_header_width), 1);
        layoutParams.setMargins(INNER_MARGIN, INNER_MARGIN,
                INNER_MARGIN, INNER_MARGIN);
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setTag(index);
        int resID = inputIconList.get(index);
        image.setImageResource(resID);
        image.setBackgroundResource(R.drawable.footer_light_grey_bg_selector);
        this.addView(image);
        // Only the first icon added gets the selected state. Later calls leave the current tool
        // unchanged.
        if (mCurrentPaintTool == null) {
            mCurrentPaintTool = image;
            setViewSelectedStatus(mCurrentPaintTool, true);
        }
    }
    
    protected void setCurrentToolType(ImageView selectedImageView) {
        
        // Clicking the icon that is already current does nothing, so the input type is not
        // re-sent.
        if (selectedImageView != mCurrentPaintTool) {
            mCurrentPaintTool = selectedImageView;
            setViewSelectedStatus(mCurrentPaintTool, true);
            setInputType();
        }
    }
    
    public void setInputType() {
        // The tag set in addImageView is the input-type index. It is forwarded only when the
        // canvas is a DoodleView; otherwise nothing changes.
        int inputType = (Integer) this.mCurrentPaintTool.getTag();
        if (this.skitchCanvas != null) {
            if (this.skitchCanvas instanceof DoodleView) {
                ((DoodleView)this.skitchCanvas).setInputType(inputType);
            }
        }
    }
    
    @Override
    public void setSkitchCanvas(ISkitch skitch) {
        super.setSkitchCanvas(skitch);
    }
    
    /**
     * preView chooses the selected state. Either way, the image is reset to the list entry for the
     * icon's tag.
     */
    protected void setViewSelectedStatus(ImageView imageView, boolean preView) {
        int type = (Integer) imageView.getTag();
        int resID = inputIconList.get(type);

        if(preView) {
            imageView.setSelected(true);
        } else {
            imageView.setSelected(false);
        }

        imageView.setImageResource(resID);
    }
    
    public void setOnClickInputTypeToolListener(OnClickInputTypeToolListener listener) {
        this.mOnClickInputTypeToolListener = listener;
    }
    
    public interface OnClickInputTypeToolListener {
        void onClickInputTool(int index);
    }
}
