package com.pelvaro.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelvaro.Log;
import com.pelvaro.common.util.Utilities;
import com.pelvaro.media.R;

/**
 * A ChatBubble popup can be used for showing a toast or popupwindow with rounded corners and a
 * triangle drawn outside the popup.
 */
public class ChatBubblePopupSheet extends ActionSheet {
    private static final String TAG = ChatBubblePopupSheet.class.getSimpleName();
    
    public static final int TRIANGLE_POSITION_NOT_SET = -1;
    public static final int TRIANGLE_POSITION_LEFT = 0;
    public static final int TRIANGLE_POSITION_RIGHT = 1;
    public static final int TRIANGLE_POSITION_TOP = 2;
    public static final int TRIANGLE_POSITION_BOTTOM = 3;

    private Dialog mDialog;
    private Context mContext;
    private View mAnchorView;
    private int mPopupBackgroundColor;

    // popup (rectangle+triangle) dimensions (width and height)
    private int mPopupWindowWidth;
    private int mPopupWindowHeight;

    private int mPopupMinimumMargin;
    private int mPopupTriangleHeight;
    private int mPopupTriangleSide;
    private int mPopupRadius;
    private int mMinimumOffset;
    private int mLocationPrioity = TRIANGLE_POSITION_NOT_SET;
    /**
     * Screen area left visible by system decorations, used as the bounds every placement must fit
     * in.
     */
    private Rect mRectangleVisibleFrame;
    
    /**
     * A null anchor makes show() centre a bubble without a triangle.
     */
    public ChatBubblePopupSheet(Activity context, int topMarginDp, View anchor, IActionSheetCallback callback) {
        super(context, topMarginDp, callback);
        mAnchorView = anchor;
        init(context);
    }

    public ChatBubblePopupSheet(Activity context, String message, int topMarginDp, View anchor, IActionSheetCallback callback) {
        super(context, message, topMarginDp, callback);
        mAnchorView = anchor;
        init(context);
    }

    /**
     * Initialize all fields.
     * @param context activity context.
     */
    public void init(Activity context) {
        mContext = context;
        Resources res = citrix.android.app.Activity.getResources(context);
        mPopupWindowWidth = (int) res.getDimension(R.dimen.action_sheet_popup_width);
        mPopupBackgroundColor = res.getColor(R.color.action_sheet_background_color);
        mPopupMinimumMargin = (int) res.getDimension(R.dimen.action_sheet_min_margin);
        mPopupRadius = (int) res.getDimension(R.dimen.popup_corner_radius);
        mPopupTriangleSide = (int) res.getDimension(R.dimen.popup_triangle_side);
        mPopupTriangleHeight = (int) res.getDimension(R.dimen.popup_triangle_height);
        // minimum distance between triangle and border 
        mMinimumOffset = mPopupRadius + mPopupTriangleSide / 2;
        mRectangleVisibleFrame = new Rect();
        // The visible frame is captured once, at construction, and every later placement test and
        // position uses this snapshot.
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(mRectangleVisibleFrame);
    }
    
    @Override
    public final void show() {
        super.show();
        // Each call builds a new Dialog, and dismiss() reaches only the latest one.
        mDialog = new Dialog(mContext);
        // Touching outside dismisses the dialog, which reports through mCallback.onDismiss.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCallback.onDismiss();
            }
        });
        mDialog.setContentView(mView);
        // The bubble is painted as the window background, so the content view itself must stay
        // transparent.
        Utilities.setBackground(mView, Utilities.getDrawable(mContext, R.drawable.action_sheet_color_transparent));
        // Body height excludes the triangle and is capped to the visible frame minus a margin on
        // each side. Example: frame 1800, margin 16 gives a cap of 1768.
        mPopupWindowHeight = getHeight();
         // set the popup height less than screen height
        int maxPopupMeasuredHeight = mRectangleVisibleFrame.height() - mPopupMinimumMargin * 2;
        if (mPopupWindowHeight > maxPopupMeasuredHeight) {
            mPopupWindowHeight = maxPopupMeasuredHeight;
        }
        
        if (mAnchorView != null) {
            // calculate the anchor rectangle in screen coordinates
            int[] anchorLocation = new int[2];
            mAnchorView.getLocationOnScreen(anchorLocation);
            Rect anchorRectangle = new Rect(anchorLocation[0], anchorLocation[1], anchorLocation[0]
                    + mAnchorView.getWidth(), anchorLocation[1] + mAnchorView.getHeight());

            boolean isPlaced = false;
            // Only the placement that succeeds writes params and mView's padding. After the
            // fallback chain, params hold the first direction that fit. The preferred side may be
            // tried twice, which changes nothing.
            PopupWindowParams params = new PopupWindowParams();
            switch (mLocationPrioity) {
            case TRIANGLE_POSITION_LEFT:
                isPlaced = showPopupTowardsLeft(anchorRectangle, params);
                break;
            case TRIANGLE_POSITION_RIGHT:
                isPlaced = showPopupTowardsRight(anchorRectangle, params);
                break;
            case TRIANGLE_POSITION_BOTTOM:
                isPlaced = showPopupTowardsBottom(anchorRectangle, params);
                break;
            case TRIANGLE_POSITION_TOP:
                isPlaced = showPopupTowardsTop(anchorRectangle, params);
                break;
            default:
                break;// default case is not handled
            }
            // try all four positions if they popup not placed even after setting the priority
            if (!isPlaced && !showPopupTowardsRight(anchorRectangle, params)
                    && !showPopupTowardsBottom(anchorRectangle, params)
                    && !showPopupTowardsTop(anchorRectangle, params)
                    && !showPopupTowardsLeft(anchorRectangle, params)) {
                Log.e(TAG, "ChatBubble couldn't be placed anywhere on the screen");
                // The dialog is never shown here, so its dismiss listener does not run and
                // mCallback.onDismiss is not called.
                return;
            }

            // xOffset, yOffset value is taken from params
            int xOffset = params.mXOffset;
            int yOffset = params.mYOffset;

            // set the chat bubble as background to window
            Drawable chatBubbleDrawable = getChatBubbleDrawable(params.mTrianglePosition,
                    params.mTrianglePositionOffset, mPopupWindowWidth, mPopupWindowHeight);

            // set window absolute position & size
            final int posX = anchorRectangle.left + xOffset;
            // Window y is measured from the visible frame's top, so the status-bar inset in the
            // screen coordinate is removed. The x coordinate is used unchanged. All offsets are
            // taken from the anchor's left and bottom edges.
            final int posY = anchorRectangle.bottom - mRectangleVisibleFrame.top + yOffset;

            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            Window dialogWindow = mDialog.getWindow();
            wlp.copyFrom(dialogWindow.getAttributes());
            // Assignment replaces every flag copied from the window attributes rather than adding
            // to them.
            wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.dimAmount = 0.4f;

            dialogWindow.setBackgroundDrawable(chatBubbleDrawable);
            wlp.copyFrom(dialogWindow.getAttributes());
            wlp.x = posX;
            wlp.y = posY;
            wlp.height = params.mHeight;
            wlp.width = params.mWidth;
            // With TOP | LEFT gravity, x and y act as absolute offsets from the top-left.
            wlp.gravity = Gravity.TOP | Gravity.LEFT;
            dialogWindow.setAttributes(wlp);
            mDialog.show();
        } else { // anchor is null so show a Dialog centered on the screen
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();

            Window dialogWindow = mDialog.getWindow();
            wlp.copyFrom(dialogWindow.getAttributes());
            wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.dimAmount = 0.4f;

            // set drawable without triangle if anchor is not present
            Drawable chatBubbleDrawable = getChatBubbleDrawable(TRIANGLE_POSITION_NOT_SET, 0,
                    mPopupWindowWidth, mPopupWindowHeight);
            dialogWindow.setBackgroundDrawable(chatBubbleDrawable);

            wlp.height = mPopupWindowHeight;
            wlp.width = mPopupWindowWidth;
            wlp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(wlp);
            mDialog.show();
        }
    }
    
    @Override
    public void dismiss() {
        // Does nothing before the first show().
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * It returns the chat bubble drawable.
     * @param trianglePosition all four locations top, bottom, left and right
     * @param triangleOffset offset value of the triangle
     * @param width width of the popup.
     * @param height height of the popup.
     * @return drawable with chat bubble.
     */
    private Drawable getChatBubbleDrawable(int trianglePosition, int triangleOffset, int width,
            int height) {
        RectF rectF = null;
        Bitmap bitmap;
        switch (trianglePosition) {
        case TRIANGLE_POSITION_TOP:
        case TRIANGLE_POSITION_BOTTOM:
            // The bitmap grows by the triangle height along the triangle's axis, matching
            // params.mWidth/mHeight. Width and height must be positive, because
            // Bitmap.createBitmap rejects zero.
            bitmap = Bitmap.createBitmap(width, height + mPopupTriangleHeight, Bitmap.Config.ARGB_8888);
            break;
        case TRIANGLE_POSITION_LEFT:
        case TRIANGLE_POSITION_RIGHT:
            bitmap = Bitmap.createBitmap(width + mPopupTriangleHeight, height, Bitmap.Config.ARGB_8888);
            break;
        case TRIANGLE_POSITION_NOT_SET:
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            break;
        default:
            // Only reached for an unknown position. Callers pass only the five constants.
            return null;// default case is not handled
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(mPopupBackgroundColor);

        // Turn antialiasing on for smoothed path edges
        paint.setAntiAlias(true);

        Path path = new Path();
        // rectangle dimenstion calculation as per triangle position
        if (trianglePosition == TRIANGLE_POSITION_LEFT) {
            int startX = mPopupTriangleHeight;
            int endX = startX + width;
            rectF = new RectF(startX, 0, endX, height);

            path.moveTo(0, triangleOffset);
            path.lineTo(startX, triangleOffset - mPopupTriangleSide / 2);
            path.lineTo(startX, triangleOffset + mPopupTriangleSide / 2);
        } else if (trianglePosition == TRIANGLE_POSITION_TOP) {
            int endY = mPopupTriangleHeight;
            rectF = new RectF(0, endY, width, endY + height);

            path.moveTo(triangleOffset, 0);
            path.lineTo(triangleOffset - mPopupTriangleSide / 2, endY);
            path.lineTo(triangleOffset + mPopupTriangleSide / 2, endY);
        } else if (trianglePosition == TRIANGLE_POSITION_RIGHT) {
            int endX = width;
            rectF = new RectF(0, 0, endX, height);

            path.moveTo(width + mPopupTriangleHeight, triangleOffset);
            path.lineTo(endX, triangleOffset - mPopupTriangleSide / 2);
            path.lineTo(endX, triangleOffset + mPopupTriangleSide / 2);
        } else if (trianglePosition == TRIANGLE_POSITION_BOTTOM) {
            int endY = height;
            rectF = new RectF(0, 0, width, endY);

            path.moveTo(triangleOffset, height + mPopupTriangleHeight);
            path.lineTo(triangleOffset - mPopupTriangleSide / 2, endY);
            path.lineTo(triangleOffset + mPopupTriangleSide / 2, endY);
        } else if (trianglePosition == TRIANGLE_POSITION_NOT_SET) {
            rectF = new RectF(0, 0, width, height);
        } // default case is not handled as its checked above
        // With no triangle the path is empty and drawPath paints nothing.
        path.close();

        canvas.drawRoundRect(rectF, mPopupRadius, mPopupRadius, paint);
        canvas.drawPath(path, paint);
        
        return new BitmapDrawable(citrix.android.content.Context.getResources(mContext), bitmap);
    }

    /** Keeps a minimum distance between triangle and the boundary of popup.
     * @param offset offset value for the triangle.
     * @param trianglePosition all the four locations top, bottom, left and right.
     * @return checked offset value.
     */
    private int checkOffset(int offset, int trianglePosition) {
        // Clamps to [mMinimumOffset, body size - mMinimumOffset] along the triangle's edge. If the
        // body is shorter than twice mMinimumOffset, the lower bound wins.
        if (offset < mMinimumOffset) {
            offset = mMinimumOffset;
        } else if ((trianglePosition == TRIANGLE_POSITION_LEFT || trianglePosition == TRIANGLE_POSITION_RIGHT)
                && (offset > (mPopupWindowHeight - mMinimumOffset))) {
            offset = mPopupWindowHeight - mMinimumOffset;
        } else if ((trianglePosition == TRIANGLE_POSITION_TOP || trianglePosition == TRIANGLE_POSITION_BOTTOM)
                && (offset > (mPopupWindowWidth - mMinimumOffset))) {
            offset = mPopupWindowWidth - mMinimumOffset;
        }
        return offset;
    }

    /**
     * Calculate the triangle and popup window coordinates for triangle towards the top of the
     * anchor view.
     * @param params will be filled with values and used in show().
     * @param anchorRectangel anchor rectangle area.
     * @return true if triangle is placed successfully towards the top of anchor view else false.
     */
    private boolean showPopupTowardsTop(Rect anchorRectangel, PopupWindowParams params) {
        // check for upward
        if ((anchorRectangel.top - mPopupWindowHeight - mPopupTriangleHeight) > 0) {
            // Fits only if body and triangle lie strictly below the anchor's top in screen
            // coordinates. The test compares with 0, not the frame top.
            showPopupTowardsTopOrBottom(false, anchorRectangel, params);
            return true;
        }
        return false;
    }
    
    /**
     * Calculate the triangle and popup window coordinates for triangle towards the bottom of the
     * anchor view.
     * @param params will be filled with values and used in show().
     * @param anchorRectangel anchor rectangle area.
     * @return true if triangle is placed successfully towards the bottom of anchor view else false.
     */
    private boolean showPopupTowardsBottom(Rect anchorRectangel, PopupWindowParams params) {
        // check for downward
        if ((anchorRectangel.bottom + mPopupWindowHeight + mPopupTriangleHeight) < mRectangleVisibleFrame.bottom) {
            // The body plus triangle must end strictly above the visible frame's bottom.
            showPopupTowardsTopOrBottom(true, anchorRectangel, params);
            return true;
        }
        return false;
    }
    
    /**
     * Calculate the triangle and popup window coordinates for triangle towards the right of the
     * anchor view.
     * @param params will be filled with values and used in show().
     * @param anchorRectangel anchor rectangle area.
     * @return true if triangle is placed successfully towards the right of anchor view else false.
     */
    private boolean showPopupTowardsRight(Rect anchorRectangel, PopupWindowParams params) {
        // check to place the triangle towards right of the anchor view
        if ((anchorRectangel.right + mPopupWindowWidth + mPopupTriangleHeight) < mRectangleVisibleFrame.right) {
            showPopupTowardsLeftOrRight(true, anchorRectangel, params);
            return true;
        }
        return false;
    }
    
    /**
     * Calculate the triangle and popup window coordinates for triangle towards the left of the
     * anchor view.
     * @param params will be filled with values and used in show().
     * @param anchorRectangel anchor rectangle area.
     * @return true if triangle is placed successfully towards the left of anchor view else false.
     */
    private boolean showPopupTowardsLeft(Rect anchorRectangel, PopupWindowParams params) {
        // check to place the triangle towards left of the anchor view
        if ((anchorRectangel.left - mPopupWindowWidth - mPopupTriangleHeight) > 0) {
            showPopupTowardsLeftOrRight(false, anchorRectangel, params);
            return true;
        }
        return false;
    }

    /**
     * Calculate the triangle and popup window coordinates for triangle towards the left or
     * right of the anchor view.
     * @param isTowardsRight true if triangle is placed towards right, else false.
     * @param anchorRectangel anchor rectangle area.
     * @param params will be filled with values and used in show().
     */
    private void showPopupTowardsLeftOrRight(boolean isTowardsRight, Rect anchorRectangel,
            PopupWindowParams params) {
        int centerY = anchorRectangel.centerY();

        params.mHeight = mPopupWindowHeight;
        params.mWidth = mPopupWindowWidth + mPopupTriangleHeight;
        if (isTowardsRight) {
            // The body starts inside the anchor's right padding, so the tip reaches the anchor's
            // content edge rather than its bounds.
            params.mXOffset = anchorRectangel.width() - mAnchorView.getPaddingRight();
            params.mTrianglePosition = TRIANGLE_POSITION_LEFT;
            // leave room for the triangle in the content view
            mView.setPadding(mPopupTriangleHeight, 0, 0, 0);
        } else {
            // Ends the body and its right-side triangle at the anchor's left edge plus its left
            // padding.
            params.mXOffset = -(mPopupWindowWidth + mPopupTriangleHeight) + mAnchorView.getPaddingLeft();
            params.mTrianglePosition = TRIANGLE_POSITION_RIGHT;
            // leave room for the triangle in the content view
            mView.setPadding(0, 0, mPopupTriangleHeight, 0);
        }
        params.mYOffset = 0;
        // triangle is placed at the center of the popup window
        if (centerY + mPopupWindowHeight / 2 < mRectangleVisibleFrame.height()
                - mPopupMinimumMargin
                && centerY - mPopupWindowHeight / 2 > mPopupMinimumMargin) {
            params.mTrianglePositionOffset = mPopupWindowHeight / 2;
            // Centres the body on the anchor: anchor bottom minus half its height is centerY, then
            // minus half the body. Example: body 600, anchor 100 gives -350.
            params.mYOffset = -mPopupWindowHeight / 2 - anchorRectangel.height() / 2;
        } else {
            // popup window is placed keeping mPopupMinimumMargin distance from the edges
            if (centerY >= mRectangleVisibleFrame.height() / 2) {
                // Chosen so the body's bottom edge sits mPopupMinimumMargin above the frame
                // bottom. Example: frame height 1800, margin 16, body 600, centerY 1500 gives 600
                // - (1800 - 1500 - 16) = 316, so the body spans 1184..1784.
                params.mTrianglePositionOffset = mPopupWindowHeight
                        - (mRectangleVisibleFrame.height() - centerY - mPopupMinimumMargin);
            } else {
                params.mTrianglePositionOffset = centerY - mPopupMinimumMargin;
            }
            params.mTrianglePositionOffset = checkOffset(params.mTrianglePositionOffset,
                    params.mTrianglePosition);
            // The body top lands at centerY minus the offset, so the triangle tip always meets the
            // anchor's vertical centre. Clamping in checkOffset moves the body, not the tip.
            params.mYOffset = -(params.mTrianglePositionOffset + anchorRectangel.height() / 2);
        }
    }
    
    
    /**
     * Calculate the triangle and popup window coordinates for triangle towards the top or
     * bottom of the anchor view.
     * @param isTowardsTop true if triangle is placed towards top, else false.
     * @param anchorRectangel anchor rectangle area.
     * @param params will be filled with values and used in show().
     */
    private void showPopupTowardsTopOrBottom(boolean isTowardsTop, Rect anchorRectangel,
            PopupWindowParams params) {
        int centerX = anchorRectangel.centerX();
        
        params.mHeight = mPopupWindowHeight + mPopupTriangleHeight;
        params.mWidth = mPopupWindowWidth;
        if (isTowardsTop) {
            // Starts the body just above the anchor's bottom by its bottom padding. The triangle
            // sits on top of the body, pointing up at the anchor.
            params.mYOffset = 0 - mAnchorView.getPaddingBottom();
            params.mTrianglePosition = TRIANGLE_POSITION_TOP;
            // leave room for the triangle in the content view
            mView.setPadding(0, mPopupTriangleHeight, 0, 0);
        } else {
            // Places the body, with its triangle below it, above the anchor, overlapping the
            // anchor's top padding.
            params.mYOffset = -(mPopupWindowHeight + anchorRectangel.height() + mPopupTriangleHeight) + mAnchorView.getPaddingTop();
            params.mTrianglePosition = TRIANGLE_POSITION_BOTTOM;
            mView.setPadding(0, 0, 0, mPopupTriangleHeight);
        }
        params.mXOffset = 0;
        /*
         * triangle is placed at the center of the popup window
         */
        if ((centerX + mPopupWindowWidth / 2) < (mRectangleVisibleFrame.width() - mPopupMinimumMargin)
                && (centerX - mPopupWindowWidth / 2) > mPopupMinimumMargin) {
            params.mTrianglePositionOffset = mPopupWindowWidth / 2;
            // Left edge becomes centerX - width / 2. Example: anchor 200, body 800 gives -300.
            params.mXOffset = (anchorRectangel.width() - mPopupWindowWidth) / 2;
        } else {
            // popup window is placed keeping mPopupMinimumMargin from the edges
            if (centerX >= mRectangleVisibleFrame.width() / 2) {
                // Mirrors the vertical case and pins the body's right edge mPopupMinimumMargin
                // inside the frame.
                params.mTrianglePositionOffset = mPopupWindowWidth
                        - (mRectangleVisibleFrame.width() - centerX - mPopupMinimumMargin);
            } else {
                params.mTrianglePositionOffset = centerX - mPopupMinimumMargin;
            }
            params.mTrianglePositionOffset = checkOffset(params.mTrianglePositionOffset,
                    params.mTrianglePosition);
            // The body's left edge lands at centerX minus the offset, keeping the tip at the
            // anchor's horizontal centre.
            params.mXOffset = anchorRectangel.width() / 2 - params.mTrianglePositionOffset;
        }
    }
    
    /**
     * It sets the priority of the location. If corresponding place is not available
     * it gives priority to second, third and fourth location.
     * 
     * @param priority its value can be TRIANGLE_POSITION_LEFT, TRIANGLE_POSITION_RIGHT,
     * TRIANGLE_POSITION_BOTTOM or TRIANGLE_POSITION_TOP.
     */
    public void setPositionPriority(int priority) {
        if (priority == TRIANGLE_POSITION_LEFT || priority == TRIANGLE_POSITION_RIGHT
                || priority == TRIANGLE_POSITION_TOP
                || priority == TRIANGLE_POSITION_BOTTOM) {
            // Takes effect on the next show(). Any other value clears the preference, so only the
            // fallback order right, bottom, top, left is used.
            mLocationPrioity = priority;
        } else {
            mLocationPrioity = TRIANGLE_POSITION_NOT_SET;
        }
    }
    
    @Override
    protected int getWidth() {
        return mPopupWindowWidth;
    }
    
    // required to fill all values used in show()
    private static class PopupWindowParams {
        /** The position of chat bubble triangle.*/
        int mTrianglePosition;

        /** The popup's Height.*/
        int mHeight;

        /** The popup's Width.*/
        int mWidth;

        /** Offset value of the triangle.*/
        int mTrianglePositionOffset;
        
        /** X co-ordinate of the Popup i.e logical starting pointer.*/
        int mXOffset;
        

        /** Y co-ordinate of the Popup i.e logical starting pointer.*/
        int mYOffset;
    }
}
