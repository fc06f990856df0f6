/*
 * Turns horizontal drags on list rows into swipe gestures: the row's foreground view follows the
 * finger, and left or right background views are sized to the uncovered strip. On release, the
 * distance is compared with 30% and 70% of the row width to pick a short or long, left or right
 * swipe. animateFG then slides the foreground, and the matching Callback method runs when the
 * animation ends. onTouchEvent refuses swipes while an animation flag is set, and resetView slides
 * back a row left open by an earlier release on the next ACTION_DOWN or ACTION_CANCEL. The row's
 * view ids come from layout attributes and must be set before any touch on a row, or
 * checkAttributes throws.
 */
package com.pelvaro.common.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvaro.common.util.RtlUtil;
import com.pelvaro.common.util.Utilities;
import com.pelvaro.media.R;

/**
 * Context menu type actions that could be invoked by swiping through the
 * listview
 */

public class SwipeableListViewV1 extends SwipeableListView {
	/**
	 * Row under the finger at ACTION_DOWN; it is the view passed to every Callback method and is
	 * cleared by resetView.
	 */
	private View mContainerView;
	/**
	 * No-op default, so Callback calls never need a null check; with its answers only left swipes
	 * (right in RTL) start, and each one past the short threshold becomes LongLeft.
	 */
	private Callback mCallback = new EmptyCallback();
	
	/**
	 * View ids read from XML attributes, not views; 0 means the attribute was not set.
	 */
	private int mForegroundView;
	private int mLeftSwipeBackgroundViewId;
	private int mLongLeftSwipeBackgroundViewId;
	private int mRightSwipeBackgroundViewId;
	private int mRightSwipeBackgroundTextViewId;
	/**
	 * These three background views are resolved per row in setCurrentSwipeView and nulled again by
	 * resetView.
	 */
	private LinearLayout mLeftSwipeBackgroundView = null;
	private RelativeLayout mRightSwipeBackgroundView = null;
	private RelativeLayout mLongLeftSwipeBackgroundView = null;
	private View mForegroundSwipeView;
	/**
	 * True from the move that starts a swipe until the next ACTION_UP or ACTION_CANCEL.
	 */
	private boolean mSwiping = false;
	/**
	 * Set on an ACTION_UP that ended a swipe and cleared on the next ACTION_DOWN, so callers can
	 * tell a swipe release from a tap through wasSwiping.
	 */
	private boolean mWasSwiping = false;
	private boolean mIsScrolling = false;
	private boolean mItemPressed = false;
	/**
	 * True when the last release passed the short threshold and left the row translated; resetView
	 * only acts while this is set.
	 */
	private boolean mReachedTreshold = false;
	private float mDownX;
	private float mDownY;
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * For a 1000px row these become 300 and 700.
	 */
	private int mThresholdWidth;
	private int mThresholdLongWidth;
	private int mSwipeSlop;
	private int mActionSheetDuration;
	/**
	 * Decided once per gesture at ACTION_DOWN and then kept for its remaining events.
	 */
	private boolean listSwipeable = true;
	private boolean bgListItemAnimationInPrgoress = false;
	private boolean fgListItemAnimationInPrgoress = false;
	/**
	 * Set when a short swipe leaves the row parked open on its action buttons; resetView clears
	 * it.
	 */
	private boolean peakStage = false;
	private static final float THRESHOLD_LENGTH_FACTOR = 0.3f;
	private static final float THRESHOLD_LONG_LENGTH_FACTOR = 0.7f;
	private static final int SWIPE_DURATION = 300;
	private TextView mRightSwipeBackgroundTextView = null;

	/**
	 * Width the row opens to for a short left swipe, recomputed at each swipe start, e.g. 80px
	 * item width times 3 actions gives 240.
	 */
	private int mShortSwipeOptionsWidth;

	/**
	 * The id attributes stay 0 with this constructor, so touch handling needs them supplied some
	 * other way (see checkAttributes).
	 */
	public SwipeableListViewV1(Context context) {
		super(context);
		init(context);
	}

	public SwipeableListViewV1(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		init(context);
	}

	public SwipeableListViewV1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
		init(context);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Reads touch slop and the reset animation duration, and tracks scroll state so that a swipe
	 * never starts while the list is scrolling or flinging.
	 */
	private void init(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		mSwipeSlop = vc.getScaledTouchSlop();
		Resources resources = citrix.android.content.Context.getResources(context);
		mActionSheetDuration = resources.getInteger(R.integer.action_sheet_animation_duration);

		// To find the Scrolling
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Both touch scrolling and fling count as scrolling; only SCROLL_STATE_IDLE ends
				// it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					mIsScrolling = false;
				else
					mIsScrolling = true;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Scroll state is tracked in onScrollStateChanged.
			}
		});
	}

	/**
	 * Reads the row view ids from the styleable; recycle sits in finally so the TypedArray is
	 * returned even if a lookup throws.
	 */
	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = citrix.android.content.Context.getTheme(context).obtainStyledAttributes(attrs, R.styleable.SwipeableListView, 0, 0);
		try {
			mLeftSwipeBackgroundViewId = typedArray.getResourceId(R.styleable.SwipeableListView_leftSwipebackgroundView, 0);
			mLongLeftSwipeBackgroundViewId = typedArray.getResourceId(R.styleable.SwipeableListView_longleftSwipebackgroundView, 0);
			mRightSwipeBackgroundViewId = typedArray.getResourceId(R.styleable.SwipeableListView_rightSwipebackgroundView, 0);
			mRightSwipeBackgroundTextViewId = typedArray.getResourceId(R.styleable.SwipeableListView_rightSwipebackgroundView_tv, 0);
			mForegroundView = typedArray.getResourceId(R.styleable.SwipeableListView_foregroundView, 0);
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * Returns true when it consumed the event: on ACTION_UP after a swipe, and on ACTION_MOVE
	 * while swiping.
	 */
	@Override
	public boolean handleTouchEventsForSwipe(MotionEvent motionEvent) {
		boolean result = false;

		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Any row left open by the previous gesture slides back before a new row is
				// chosen.
				resetView();
				mWasSwiping = false;
				// mDownX and mDownY only change when a row with swipe views is under the finger.
				if (!mItemPressed && setCurrentSwipeView(motionEvent)) {
					mItemPressed = true;
					mDownX = motionEvent.getX();
					mDownY = motionEvent.getY();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// If no open row was reset but a live drag was running, the row snaps back without
				// animation.
				if (!resetView() && mSwiping && mForegroundSwipeView != null) {
					mForegroundSwipeView.setTranslationX(0);
					setBackgroundSwipeView(false);
				}
				mSwiping = false;
				mItemPressed = false;
				break;

			case MotionEvent.ACTION_UP:
				if (mSwiping && mForegroundSwipeView != null) {
					// Example with a 1000px LTR row: eX of -400 passes 300 and is a left swipe;
					// with short left enabled, 400 <= 700 gives ShortLeft at
					// -mShortSwipeOptionsWidth, while -800 gives LongLeft at minus the full width.
					float eX = motionEvent.getX() - mDownX;
					float absEx = Math.abs(eX);

					final Callback.SwipeType swipeType;
					float translationX;
					float alpha;
					if (absEx > mThresholdWidth) {
						// Past the threshold the duration grows with the distance travelled:
						// 400/1000 * 300 gives 120ms.
						alpha = absEx / mViewWidth;

						// In RTL the sign is flipped, so Right and Left refer to the mirrored
						// direction.
						if ((RtlUtil.isRTL() ? -eX : eX) >= 0) {
							if (absEx <= mThresholdLongWidth) {
								// A short right swipe parks the row one action item width open.
								translationX = getResources()
										.getDimension(
												R.dimen.swipe_action_item_width);
								translationX = RtlUtil.isRTL() ? -translationX : translationX;
								swipeType = Callback.SwipeType.ShortRight;
							} else {
								translationX = RtlUtil.isRTL() ? -mForegroundSwipeView.getWidth() : mForegroundSwipeView.getWidth();
								swipeType = Callback.SwipeType.LongRight;
							}
						} else if (mCallback.isShortLeftSwipeable()) {
							if (absEx <= mThresholdLongWidth) {
								translationX = !RtlUtil.isRTL() ? -mShortSwipeOptionsWidth : mShortSwipeOptionsWidth;
								swipeType = Callback.SwipeType.ShortLeft;
							} else {
								translationX = !RtlUtil.isRTL() ? -mForegroundSwipeView.getWidth() : mForegroundSwipeView.getWidth();
								swipeType = Callback.SwipeType.LongLeft;
							}
						} else {
								translationX = !RtlUtil.isRTL() ? -mForegroundSwipeView.getWidth() : mForegroundSwipeView.getWidth();
								swipeType = Callback.SwipeType.LongLeft;
						}
						// Makes the next ACTION_DOWN or ACTION_CANCEL slide this row back through
						// resetView.
						mReachedTreshold = true;
					} else {
						// Below the threshold a shorter drag springs back more slowly: 200px of
						// 1000 gives 0.8 * 300 = 240ms.
						alpha = 1 - absEx / mViewWidth;
						translationX = 0;
						swipeType = Callback.SwipeType.None;
						mReachedTreshold = false;
					}
					final long duration = (int) (alpha * SWIPE_DURATION);
					// mSwiping drops here, so onInterceptTouchEvent stops claiming events.
					mWasSwiping = true;
					mSwiping = false;
					// The callback runs only once the row has reached its parked position.
					if (Callback.SwipeType.ShortRight == swipeType) {
						bgListItemAnimationInPrgoress = true;
						peakStage = true;
						animateFG(translationX, duration, new Runnable() {
							// The view's ViewPropertyAnimator keeps its listener for later
							// animations of the same view, such as the slide back in resetView, so
							// the end listener can fire again; isExecuted keeps the callback to
							// one run.
							boolean isExecuted = false;

							@Override
							public void run() {
								if (!isExecuted) {
									mCallback.onSwipeRightActionUp(mContainerView);
									bgListItemAnimationInPrgoress = false;
									isExecuted = true;
								}
							}
						});
					} else if (Callback.SwipeType.LongRight == swipeType) {
						bgListItemAnimationInPrgoress = true;
						final Runnable swipeAction = new Runnable() {
							boolean isExecuted = false;

							@Override
							public void run() {
								if (!isExecuted) {
									mCallback.onSwipeLongRightActionUp(mContainerView);
									bgListItemAnimationInPrgoress = false;
									isExecuted = true;
								}
							}
						};
						animateFG(translationX, duration, new Runnable() {
							boolean isExecuted = false;

							@Override
							public void run() {
								if (!isExecuted) {
									animateFG(0, SWIPE_DURATION, swipeAction);
									isExecuted = true;
								}
							}
						});
					} else if (Callback.SwipeType.ShortLeft == swipeType) {
						bgListItemAnimationInPrgoress = true;
						peakStage = true;
						animateFG(translationX, duration, new Runnable() {
							boolean isExecuted = false;

							@Override
							public void run() {
								if (!isExecuted) {
									mCallback.onSwipeLeftActionUp(mContainerView);
									bgListItemAnimationInPrgoress = false;
									isExecuted = true;
								}
							}
						});
					} else if (Callback.SwipeType.LongLeft == swipeType) {
						bgListItemAnimationInPrgoress = true;

						final Runnable swipeAction = new Runnable() {
							boolean isExecuted = false;

							@Override
							public void run() {
								if (!isExecuted) {
									mCallback.onSwipeLongLeftActionUp(mContainerView);
									bgListItemAnimationInPrgoress = false;
									isExecuted = true;
								}
							}
						};

						final Runnable swipeBack = new Runnable() {
							boolean isExecuted = false;

							@Override
							public void run() {
								if (!isExecuted) {
									animateFG(0, SWIPE_DURATION,
											swipeAction);
									isExecuted = true;
								}
							}
						};

						if (mCallback.isLeftSwipeActionDestructive()) {
							animateFG(translationX, duration, swipeAction);
						} else {
							animateFG(translationX, duration, swipeBack);
						}
					} else {
						// Below the threshold the row springs back with no callback.
						animateFG(0, duration, null);
					}
					setBackgroundSwipeView(false);
					result = true;
				}
				// Cleared on every release, swipe or not, so the next ACTION_DOWN can select a
				// row.
				mItemPressed = false;
				break;

			case MotionEvent.ACTION_MOVE: {
				if (mItemPressed && mForegroundSwipeView != null) {
					float x = motionEvent.getX();
					float y = motionEvent.getY();
					float dx = x - mDownX;
					float dy = y - mDownY;
					float absDx = Math.abs(dx);
					float absDy = Math.abs(dy);
					// A swipe starts only past the slop, in an allowed direction, while not
					// scrolling, and mostly horizontally: with a slop of 16, dx 20 and dy 5 starts
					// one, while dx 20 and dy 25 does not.
					if (!mSwiping && absDx > mSwipeSlop) {
						if (isListItemSwipeable(dx) && !mIsScrolling)
							if (absDy < mViewHeight && absDx > absDy) {
								mSwiping = true;
								mCallback.onSwipeStart(mContainerView);
								// Computed at swipe start so it reflects the callback's current
								// action count.
								mShortSwipeOptionsWidth = (int) getResources().getDimension(R.dimen.swipe_action_item_width)
										* mCallback.shortLeftActionsCount();
							}
					}
					// Runs on every move of a pressed row, even before the slop is passed.
					mCallback.onSwipeActionMove(mContainerView);
					if (mSwiping) {
						// Dragging back into a disallowed direction snaps the row to 0 and ends
						// the swipe; a later move past the slop can start it again.
						if (isListItemSwipeable(dx))
							mForegroundSwipeView.setTranslationX(dx);
						else {
							mForegroundSwipeView.setTranslationX(0);
							mSwiping = false;
						}
					}
					setBackgroundSwipeView(true);
				}
				// Non-swipe moves return false, so the list can still scroll.
				result = mSwiping;
				break;
			}
		}

		return result;
	}

	/**
	 * The callback can disable everything; right swipes enabled allow both directions; otherwise
	 * only dx < 0 passes in LTR and dx > 0 in RTL, so -30 passes in LTR and +30 does not.
	 */
	private boolean isListItemSwipeable(float dx) {
		boolean result;

		if (!mCallback.isSwipeable()) {
			result = false;
		} else if (mCallback.isRightSwipeable()) {
			result = true;
		} else {
			if (RtlUtil.isRTL()) {
				result = dx > 0;
			} else {
				result = dx < 0;
			}
		}

		return result;
	}

	/**
	 * Needs a row already chosen by setCurrentSwipeView, because it uses mForegroundSwipeView and
	 * mViewWidth; duration is item width over row width, e.g. 80/1000 * 300 = 24ms.
	 */
	public void animateFG(Callback.SwipeDirection swipeDirection, final boolean animateBack,
			final Runnable onAnimationEnd) {
		final long duration = (int) (getResources().getDimension(
				R.dimen.swipe_action_item_width) / mViewWidth * SWIPE_DURATION);

		final float translationX;
		if (Callback.SwipeDirection.Right == swipeDirection) {
			translationX = RtlUtil.isRTL() ? -mForegroundSwipeView.getWidth() : mForegroundSwipeView.getWidth();
		} else if (Callback.SwipeDirection.Left == swipeDirection) {
			translationX = RtlUtil.isRTL() ? mForegroundSwipeView.getWidth() : -mForegroundSwipeView.getWidth();
		} else {
			// SwipeDirection.None moves the row to 0.
			translationX = 0;
		}
		// Set before the animation starts so onTouchEvent blocks new swipes at once.
		fgListItemAnimationInPrgoress = true;

		// The caller's runnable runs before the flag is cleared, and at most once.
		final Runnable animEndAction = new Runnable() {
			boolean isExecuted = false;

			@Override
			public void run() {
				if (!isExecuted) {
					if (null != onAnimationEnd) {
						onAnimationEnd.run();
					}

					fgListItemAnimationInPrgoress = false;
					isExecuted = true;
				}
			}
		};

		final Runnable swipeBack = new Runnable() {
			boolean isExecuted = false;

			@Override
			public void run() {
				if (!isExecuted) {
					animateFG(0, SWIPE_DURATION, animEndAction);
					isExecuted = true;
				}
			}
		};

		// With animateBack the row slides out and back before onAnimationEnd runs.
		if (animateBack) {
			animateFG(translationX, duration, swipeBack);
		} else {
			animateFG(translationX, duration, animEndAction);
		}

		return;
	}

	/**
	 * The third parameter is the action run at the end of the animation, not only a return trip;
	 * the update listener keeps the backgrounds sized to the live translation on each frame.
	 */
	private void animateFG(float targetTranslation, float duration, final Runnable animateBack) {
    fgListItemAnimationInPrgoress = true;

		ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setBackgroundSwipeView(false);
			}
		};

		// ViewPropertyAnimator.setUpdateListener needs API 19, so older devices use an
		// ObjectAnimator instead.
		if (Utilities.isKitkatOrLater()) {
			ViewPropertyAnimator animator = mForegroundSwipeView.animate();

			animator.setDuration((long) duration);
			animator.translationX(targetTranslation);
			// Drops any listener left from an earlier animation of this view before the new one is
			// set, and puts scale back to 1.
			animator.setListener(null).scaleX(1.0f);
			animator.setUpdateListener(updateListener);
			// A ViewPropertyAnimator starts by itself on the next frame, so this path has no start
			// call.
			animator.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator arg0) {
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					if (null != animateBack) {
						animateBack.run();
					}

					fgListItemAnimationInPrgoress = false;
				}

				@Override
				public void onAnimationCancel(Animator arg0) {
				}
			});
		} else {
			// Animates TRANSLATION_X from the current value to the target and needs an explicit
			// start.
			ObjectAnimator animator = ObjectAnimator.ofFloat(mForegroundSwipeView,
					View.TRANSLATION_X, targetTranslation);

			animator.setDuration((long) duration);
			animator.addUpdateListener(updateListener);

			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator arg0) {}

				@Override
				public void onAnimationRepeat(Animator arg0) {}

				@Override
				public void onAnimationEnd(Animator arg0) {
					if (null != animateBack) {
						animateBack.run();
					} else {
						// With no end action, the backgrounds are resized one last time to the
						// final translation.
						setBackgroundSwipeView(false);
					}

					fgListItemAnimationInPrgoress = false;
				}

				@Override
				public void onAnimationCancel(Animator arg0) {}
			});

			animator.start();
		}

		return;
	}

	/**
	 * Hit-tests the touch against each visible row and takes the first match as the current row;
	 * it returns false when no row is hit or when the hit row lacks the foreground, left or right
	 * background view.
	 */
	@Override
	public boolean setCurrentSwipeView(MotionEvent motionEvent) {
		boolean result = false;

		int childCount = getChildCount();
		int[] listViewCoordinates = new int[2];
		this.getLocationOnScreen(listViewCoordinates);
		// Raw screen coordinates minus the list's screen position give list-local values, the same
		// space as the children's hit rects.
		int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
		int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
		Rect rect = new Rect();
		// Throws before any lookup if a required id attribute is missing.
		checkAttributes();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				mContainerView = child;
				mForegroundSwipeView = citrix.android.view.View.findViewById(child, mForegroundView);
				View swipeBackgroundView = citrix.android.view.View.findViewById(child, mLeftSwipeBackgroundViewId);
				View longSwipeBackgroundView = citrix.android.view.View.findViewById(child, mLongLeftSwipeBackgroundViewId);
				View rightSwipeBkView = citrix.android.view.View.findViewById(child, mRightSwipeBackgroundViewId);
				View rightSwipeBkTextView = citrix.android.view.View.findViewById(child, mRightSwipeBackgroundTextViewId);

				if (mForegroundSwipeView != null && swipeBackgroundView != null && rightSwipeBkView != null) {
					if (rightSwipeBkView instanceof RelativeLayout) {
						mRightSwipeBackgroundView = (RelativeLayout) rightSwipeBkView;
					}
					
					if (rightSwipeBkTextView instanceof TextView) {
						mRightSwipeBackgroundTextView = (TextView) rightSwipeBkTextView;
					}
					
					if (swipeBackgroundView instanceof LinearLayout) {
						mLeftSwipeBackgroundView = (LinearLayout) swipeBackgroundView;
					}

					if (longSwipeBackgroundView instanceof RelativeLayout) {
						mLongLeftSwipeBackgroundView = (RelativeLayout) longSwipeBackgroundView;
					}
					
					if (   mRightSwipeBackgroundView != null
						&& mLeftSwipeBackgroundView != null
						&& mLongLeftSwipeBackgroundView != null) {
						mViewWidth = child.getWidth();
						mViewHeight = child.getHeight();
						// These thresholds drive both the release classification and the choice
						// between the short and long left backgrounds.
						mThresholdWidth = (int) (mViewWidth * THRESHOLD_LENGTH_FACTOR);
						mThresholdLongWidth = (int) (mViewWidth * THRESHOLD_LONG_LENGTH_FACTOR);

						mCallback.setThresholds(mThresholdWidth, mThresholdLongWidth);

						result = true;
					} else {
						throw new IllegalStateException("mBackgroundView should be a TextView");
					}
				}

				// Stops at the first hit row even when it has no swipe views.
				break;
			}
		}

		return result;
	}

	@Override
	public boolean resetView() {
		boolean result = false;
		// Cleared even when no row was open.
		peakStage = false;
		if (mReachedTreshold && null != mForegroundSwipeView) {
			// Needs no start call; any listener left from animateFG on this animator also fires at
			// the end of this slide back.
			ViewPropertyAnimator animator = mForegroundSwipeView.animate();

			animator.setDuration(mActionSheetDuration);
			animator.translationX(0);
			mItemPressed = false;
			mReachedTreshold = false;
			mForegroundSwipeView = null;

			if (null != mLeftSwipeBackgroundView) {
			mLeftSwipeBackgroundView
					.setVisibility(View.INVISIBLE);
				mLeftSwipeBackgroundView = null;
			}

			if (null != mRightSwipeBackgroundView) {
				mRightSwipeBackgroundView.setVisibility(View.INVISIBLE);
				mRightSwipeBackgroundView = null;
			}
			
			if (null != mLongLeftSwipeBackgroundView) {
				mLongLeftSwipeBackgroundView
						.setVisibility(View.INVISIBLE);
				mLongLeftSwipeBackgroundView = null;
			}

			mContainerView = null;
			mSwiping = false;
			result = true;
		}

		return result;
	}

	@Override
	public boolean isSwiping() {
		return mSwiping;
	}

	@Override
	public boolean wasSwiping() {
		return mWasSwiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (fgListItemAnimationInPrgoress || bgListItemAnimationInPrgoress) {
				listSwipeable = false;
			} else {
				listSwipeable = true;
			}
		}
		if (listSwipeable) {
			if (handleTouchEventsForSwipe(event)) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					return true;
				}
			}
			return super.onTouchEvent(event);
		} else {
			return true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mSwiping)
			return true;

		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Set the background swipe view based on the direction and distance of swipe
	 */
	private void setBackgroundSwipeView(boolean shouldAnimate) {
		// Does nothing until all three backgrounds are resolved, and again after resetView clears
		// them.
		if (null != mLeftSwipeBackgroundView
				&& null != mRightSwipeBackgroundView
				&& null != mLongLeftSwipeBackgroundView) {
			int translationX = (int) mForegroundSwipeView.getTranslationX();

			// The sign is mirrored in RTL, so a positive value always means the right background
			// is revealed.
			translationX = RtlUtil.isRTL() ? -translationX : translationX;
			/*
			 * The swipeBackgroundView should not be visible when the
			 * translation is zero
			 */
			if (!(translationX < 0)) {
				// At zero or positive translation, both left backgrounds are hidden and the right
				// background is as wide as the translation.
				FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
						0, mLeftSwipeBackgroundView.getHeight());
				mLeftSwipeBackgroundView.setLayoutParams(backgroundParams);
				mLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
				mLongLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);

				backgroundParams = new FrameLayout.LayoutParams(
						translationX, mForegroundSwipeView.getHeight());
				// The right background text loses its compound drawables on each update.
				if (null != mRightSwipeBackgroundTextView) {
					mRightSwipeBackgroundTextView
							.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				mRightSwipeBackgroundView.setLayoutParams(backgroundParams);
				mRightSwipeBackgroundView.setVisibility(View.VISIBLE);
			} else {
				FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
						0, mForegroundSwipeView.getHeight());
				mRightSwipeBackgroundView.setLayoutParams(backgroundParams);
				mRightSwipeBackgroundView.setVisibility(View.INVISIBLE);

				// Left backgrounds sit at the far edge: a 1000px row at -400 gets a 400px
				// background with a 600px start margin.
				int absTransX = Math.abs(translationX);
				int remainingWidth = mForegroundSwipeView.getWidth()
						- absTransX;
				backgroundParams = new FrameLayout.LayoutParams(
						absTransX, mForegroundSwipeView.getHeight());
				backgroundParams
						.setMarginStart(remainingWidth);
				// Without short left actions only the long background shows; with them, the long
				// one takes over past the long threshold, e.g. at 800 of 1000.
				if (!mCallback.isShortLeftSwipeable()) {
					mLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
					mLongLeftSwipeBackgroundView
							.setLayoutParams(backgroundParams);
					mLongLeftSwipeBackgroundView.setVisibility(View.VISIBLE);
				} else if (absTransX > mThresholdLongWidth) {
					mLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
					mLongLeftSwipeBackgroundView
							.setLayoutParams(backgroundParams);
					mLongLeftSwipeBackgroundView.setVisibility(View.VISIBLE);
				} else {
					mLongLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
					mLeftSwipeBackgroundView.setLayoutParams(backgroundParams);
					mLeftSwipeBackgroundView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Only the right background text id is optional; the other four must be non-zero.
	 */
	private void checkAttributes() {
		if (mForegroundView == 0
				|| mLeftSwipeBackgroundViewId == 0
				|| mRightSwipeBackgroundViewId == 0
				|| mLongLeftSwipeBackgroundViewId == 0
				) {
			throw new IllegalStateException(
					"mForegroundView and mBackgroundView needs to be set on SwipeableListView");
		}
	}

	/**
	 * True while a short swipe has left the row parked open.
	 */
	public boolean getPeakStage() {
		return peakStage;
	}

	public boolean isListItemAnimationInPrgoress(){
		return bgListItemAnimationInPrgoress || fgListItemAnimationInPrgoress? true:false ;
	}	

	/**
	 * Allows left swipes only, with no short left actions and nothing destructive, and ignores
	 * every event.
	 */
	private static class EmptyCallback implements Callback {
		@Override
		public void onSwipeStart(View view) {
		}

		@Override
		public void onSwipeActionMove(View view) {
		}

		@Override
		public void onSwipeLeftActionUp(View view) {
		}

		@Override
		public void onSwipeRightActionUp(View view) {
		}

		public void onSwipeLongLeftActionUp(View view) {
		}

		public void onSwipeLongRightActionUp(View view) {
		}

		@Override
		public boolean isSwipeable() {
			return true;
		}

		@Override
		public boolean isRightSwipeable() {
			return false;
		}

		@Override
		public boolean isShortLeftSwipeable() {
			return false;
		}

		@Override
		public boolean isLeftSwipeActionDestructive() {
			return false;
		}

		@Override
		public boolean isRightSwipeActionDestructive() {
			return false;
		}

		@Override
		public void setThresholds(int thresholdWidth, int thresholdLongWidth) {
			// empty callback
		}

		@Override
		public int shortLeftActionsCount() {
			return 0;
		}
	}

	/**
	 * Swipe lifecycle call back.
	 * 
	 */
	public static interface Callback {
		/**
		 * Direction of swiping.
		 */
		static enum SwipeDirection {
			/**
			 * Used only by the public animateFG; None moves the row back to 0.
			 */
			None, Left, Right
		}

		/**
		 * Type of swipe.
		 */
		static enum SwipeType {
			/**
			 * Picked at release: short types leave the row open at the action width, and long
			 * types slide it the full width.
			 */
			None, LongLeft, LongRight, ShortLeft, ShortRight
		}

		/**
		 * It will be called when the user starts to swipe any item.
		 * 
		 * @param view
		 */
		void onSwipeStart(View view);

		/**
		 * It will be called when the swipe is being in progress.
		 * 
		 * @param view
		 */
		void onSwipeActionMove(View view);

		/**
		 * It will be called when the user swipes left.
		 * 
		 * @param view
		 */
		void onSwipeLeftActionUp(View view);

		/**
		 * It will be called when the user swipes right.
		 * 
		 * @param view
		 */
		void onSwipeRightActionUp(View view);

		/**
		 * It will be called when the user swipes long left.
		 * 
		 * @param view
		 */
		void onSwipeLongLeftActionUp(View view);

		/**
		 * It will be called when the user swipes long right.
		 * 
		 * @param view
		 */
		void onSwipeLongRightActionUp(View view);

		/**
		 * Decides if all swipe actions should be enabled or disabled depending
		 * on the return value.
		 * 
		 * @return true when all swipe actions are enabled , false otherwise.
		 */
		boolean isSwipeable();

		/**
		 * Decides if the right swipe action should be enabled or disabled
		 * depending on the return value.
		 * 
		 * @return true when the right swipe actions are enabled , false
		 *         otherwise.
		 */
		boolean isRightSwipeable();

		/**
		 * Returns whether the action sheet is a short left
		 */
		boolean isShortLeftSwipeable();

		/**
		 * Returns whether the action sheet is a dismiss action
		 */
		boolean isLeftSwipeActionDestructive();

		/**
		 * Returns whether the action sheet is a dismiss action
		 */
		boolean isRightSwipeActionDestructive();

		/**
		 * Sets the threshold for the gesture to succeed.
		 * 
		 * @param shortThreshold short value
		 * @param longThreshold long value
		 */
		void setThresholds(int shortThreshold, int longThreshold);

		/**
		 * returns number of action items to display
		 */
		int shortLeftActionsCount();
	}
}
