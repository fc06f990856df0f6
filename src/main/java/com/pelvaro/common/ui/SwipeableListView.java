package com.pelvaro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be swiped to reveal actions behind them. The subclass tracks the swipe; the
 * callback decides which swipes a row allows and receives the finished ones.
 */
public abstract class SwipeableListView extends ListView {

	public interface Callback {
		enum SwipeType {
			None, ShortLeft, LongLeft, ShortRight, LongRight
		}

		void onSwipeStart(View view);

		void onSwipeActionMove(View view);

		void onSwipeLeftActionUp(View view);

		void onSwipeRightActionUp(View view);

		void onSwipeLongLeftActionUp(View view);

		void onSwipeLongRightActionUp(View view);

		boolean isSwipeable();

		boolean isRightSwipeable();

		boolean isShortLeftSwipeable();

		boolean isLeftSwipeActionDestructive();

		boolean isRightSwipeActionDestructive();

		void setThresholds(int thresholdWidth, int thresholdLongWidth);

		int shortLeftActionsCount();
	}

	public SwipeableListView(Context context) {
		super(context);
	}

	public SwipeableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract boolean handleTouchEventsForSwipe(MotionEvent motionEvent);

	public abstract boolean setCurrentSwipeView(MotionEvent motionEvent);

	public abstract boolean resetView();

	public abstract boolean isSwiping();

	public abstract boolean wasSwiping();
}
