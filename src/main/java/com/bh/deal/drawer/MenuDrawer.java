package com.bh.deal.drawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu that lies behind the activity's content. The content slides right by the menu size to
 * show it, animated or dragged from the left bezel.
 */
public class MenuDrawer extends ViewGroup {

    /**
     * Offsets are applied as view translations (API 11 and up), so ViewHelper adds them to the edges.
     */
    public static final boolean USE_TRANSLATIONS = true;

    /** Touch mode in which a drag starting within the bezel at the left edge opens the menu. */
    public static final int TOUCH_MODE_BEZEL = 1;

    /** Duration of a move over the whole menu size; shorter moves take proportionally less. */
    private static final int FULL_ANIMATION_DURATION = 600;

    /**
     * How the menu is placed relative to the content.
     */
    public enum Type {
        /** The menu lies behind the content. */
        BEHIND
    }

    private final FrameLayout mMenuContainer;
    private final FrameLayout mContentContainer;
    private final int mTouchSlop;
    private int mMenuSize;
    private float mOffset;
    private boolean mMenuVisible;
    private Drawable mDropShadow;
    private int mDropShadowSize;
    private int mMaxAnimationDuration = FULL_ANIMATION_DURATION;
    private boolean mHardwareLayerEnabled = true;
    private int mTouchMode;
    private int mTouchBezelSize;
    private ValueAnimator mAnimator;

    /** Touch state: where the gesture began and last was, whether it may move the content, whether it does. */
    private float mDownX;
    private float mLastX;
    private boolean mOnContent;
    private boolean mCanDrag;
    private boolean mDragging;

    private MenuDrawer(Context context) {
        super(context);
        mMenuContainer = new FrameLayout(context);
        mMenuContainer.setVisibility(INVISIBLE);
        mContentContainer = new FrameLayout(context);
        // The content is added last, so it is drawn over the menu and gets touches first.
        addView(mMenuContainer);
        addView(mContentContainer);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Makes a drawer the activity's content. What setContentView put there before moves into the
     * drawer's content until setContentView is called on the drawer. BEHIND and LEFT are the only
     * type and position.
     */
    public static MenuDrawer attach(Activity activity, Type type, Position position) {
        MenuDrawer drawer = new MenuDrawer(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeView(child);
            drawer.mContentContainer.addView(child);
        }
        content.addView(drawer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return drawer;
    }

    public void setContentView(View view) {
        mContentContainer.removeAllViews();
        mContentContainer.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuView(View view) {
        mMenuContainer.removeAllViews();
        mMenuContainer.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the menu width in pixels, which is also how far the content slides when it opens.
     */
    public void setMenuSize(int size) {
        mMenuSize = size;
        if (mMenuVisible) {
            setOffset(size);
        }
        requestLayout();
    }

    public void setDropShadow(int resId) {
        mDropShadow = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setDropShadowSize(int size) {
        mDropShadowSize = size;
        invalidate();
    }

    public void setMaxAnimationDuration(int duration) {
        mMaxAnimationDuration = duration;
    }

    public void setHardwareLayerEnabled(boolean enabled) {
        mHardwareLayerEnabled = enabled;
    }

    public void setTouchMode(int mode) {
        mTouchMode = mode;
    }

    public void setTouchBezelSize(int size) {
        mTouchBezelSize = size;
    }

    public void openMenu() {
        mMenuVisible = true;
        animateOffset(mMenuSize);
    }

    public void closeMenu() {
        mMenuVisible = false;
        animateOffset(0);
    }

    /**
     * True once the menu is open or opening, false once it is closed or closing.
     */
    public boolean isMenuVisible() {
        return mMenuVisible;
    }

    private void animateOffset(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        int duration = mMenuSize == 0 ? 0
                : (int) (FULL_ANIMATION_DURATION * Math.abs(target - mOffset) / mMenuSize);
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(Math.min(duration, mMaxAnimationDuration));
        mAnimator.setInterpolator(new SmoothInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mContentContainer.setLayerType(LAYER_TYPE_NONE, null);
            }
        });
        if (mHardwareLayerEnabled) {
            mContentContainer.setLayerType(LAYER_TYPE_HARDWARE, null);
        }
        mAnimator.start();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mContentContainer.setTranslationX(offset);
        mMenuContainer.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mMenuContainer.measure(MeasureSpec.makeMeasureSpec(mMenuSize, MeasureSpec.EXACTLY), exactHeight);
        mContentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mMenuContainer.layout(0, 0, mMenuSize, b - t);
        mContentContainer.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDropShadow != null && mOffset > 0) {
            int left = ViewHelper.getLeft(mContentContainer);
            mDropShadow.setBounds(left - mDropShadowSize, 0, left, getHeight());
            mDropShadow.draw(canvas);
        }
    }

    /**
     * Takes a touch on the visible strip of content while open at once, and a drag from the bezel
     * once it passes the touch slop; other touches go to the menu and the content.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = x;
            mLastX = x;
            mDragging = false;
            mOnContent = mMenuVisible && x >= ViewHelper.getLeft(mContentContainer);
            mCanDrag = mOnContent || !mMenuVisible && mTouchMode == TOUCH_MODE_BEZEL && x < mTouchBezelSize;
            return mOnContent;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mCanDrag && Math.abs(x - mDownX) > mTouchSlop) {
            mDragging = true;
            mLastX = x;
        }
        return mDragging;
    }

    /**
     * Moves the content with the finger; on release a rightward drag opens the menu, a leftward drag
     * or a tap on the content closes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mCanDrag) {
            return false;
        }
        float x = ev.getX();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                mDragging = true;
            }
            if (mDragging) {
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                setOffset(Math.max(0, Math.min(mMenuSize, mOffset + x - mLastX)));
            }
            mLastX = x;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A cancelled drag or a tap in the bezel goes back to the state it started from.
            boolean open = mMenuVisible;
            if (action == MotionEvent.ACTION_UP) {
                open = mDragging ? x > mDownX : open && !mOnContent;
            }
            if (open) {
                openMenu();
            } else {
                closeMenu();
            }
            mCanDrag = false;
            mDragging = false;
        }
        return true;
    }
}
