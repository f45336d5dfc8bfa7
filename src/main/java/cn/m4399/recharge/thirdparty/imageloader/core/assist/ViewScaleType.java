package cn.m4399.recharge.thirdparty.imageloader.core.assist;

import android.widget.ImageView;

/**
 * Scale type of {@link android.view.View View}. <br /> Image scaling serves for preparing decoded image to be displayed in appropriate
 * size in certain {@link android.view.View View}.
 * 
 */
public enum ViewScaleType {
    /**
     * <b>Scales type</b>: image is scaling inside View bounds.<br /> <b>Scaling rules</b>:
     * <ol>
     * <li>Image is scaled proportionally.</li>
     * <li>Image width is less or equal to View's width.</li>
     * <li>Image height is less or equal to View's height.</li>
     * </ol>
     */
    FIT_INSIDE,
    /**
     * <b>Scales type</b>: image is scaling to fit View
     * bounds.<br /> <b>Scaling rules</b>:
     * <ol>
     * <li>Image is scaled proportionally</li>
     * <li>At least one of image dimensions is equal to View's
     * corresponding dimension.</li>
     * </ol>
     * <br/>
     * <b><i>Note: This type of scaling can cause image cropping!</i></b>
     */
    CROP;

    /**
     * Maps an ImageView scale type to one of the two loader types. Any scale type not listed, such
     * as CENTER, CENTER_CROP or MATRIX, falls through to CROP.
     */
    public static ViewScaleType fromImageView(ImageView imageView) {
        ViewScaleType type = CROP;
        switch (imageView.getScaleType()) {
        case FIT_CENTER:
        case FIT_XY:
        case FIT_START:
        case FIT_END:
        case CENTER_INSIDE:
            // The listed cases share this single assignment; with no break after it, the switch
            // ends here.
            type = FIT_INSIDE;
        }
        return type;
    }
}
