/*
 * Horizontal container that shows or hides its first child as a menu by changing the horizontal
 * scroll offset. Children sit side by side. A scrollX of 0 shows the first child in full, and
 * scrollX equal to that child's right edge hides it. onInterceptTouchEvent takes over mostly
 * horizontal drags, and onTouchEvent moves the offset with the finger. On release it settles to
 * one end through a Scroller, which computeScroll advances on each redraw. After every layout pass
 * the menu snaps hidden unless setDefaultShow was called. The touch paths read getChildAt(1), so
 * they need at least two children.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

/**
 * SlideView lays its children out side by side and lets the user drag
 * horizontally to reveal or hide the first child as a menu.
 */
public class SlideView extends ViewGroup  implements ViewTreeObserver.OnGlobalLayoutListener {
    
    /**
     * Movement in pixels that a gesture must exceed before it counts as a drag.
     */
    private int mTouchSlop;
    private Scroller mScroller;
 
    private boolean isBeingDrag;
    /**
     * Last x position. Both touch methods share it; interception does not update it on MOVE, so
     * there the distance is measured from the down point.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Created on first touch and reused for later gestures.
     */
    private VelocityTracker mTracker;
    private boolean mDefaultShow;

    /**
     * Passed to computeCurrentVelocity so velocities come out in pixels per second.
     */
    static final int SPAN_SPEED = 1000;

    public SlideView(Context context) {
    	this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        
        setFocusable(true);
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        
        mScroller = new Scroller(getContext());
        ViewConfiguration configuaration = ViewConfiguration.get(getContext());
        mTouchSlop = configuaration.getScaledTouchSlop();
    }

    public void hideMenu(boolean anima) {
    	if (getChildCount() == 0) {
    		return;
    	}
    	mScroller.abortAnimation();
    	if (!anima) {
    		// The hidden position is scrollX equal to the first child's right edge.
    		scrollTo(getChildAt(0).getRight(), 0);
    	} else {
	    	int curPos = getScrollX();
	    	int xDiff = getChildAt(0).getRight() - curPos;
	    	if (xDiff > 0) {
	    		// Duration is 2 ms per pixel, for example right edge 300 and scrollX 100 give 200
	    		// pixels over 400 ms. Nothing runs if the menu is already hidden.
	    		mScroller.startScroll(curPos, 0, xDiff, 0, xDiff * 2);   
	    	}
    	}
    }
    
    public void setDefaultShow() {
    	mDefaultShow = true;
    }
    
    public void showMenu(boolean anima) {
    	if (getChildCount() == 0) {
    		return;
    	}
    	mScroller.abortAnimation();
    	if (!anima) {
    		scrollTo(0, 0);
    	} else {
	    	int curPos = getScrollX();
	    	if (curPos > 0) {
	    		// Scrolls back to 0, for example from 150 over 300 ms.
	    		mScroller.startScroll(curPos, 0, -curPos, 0, curPos * 2);
	    	}
    	}
    }
    
    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewTreeObserver observer = getViewTreeObserver();
		if (observer != null) {
			// Registered while attached and removed on detach, so onGlobalLayout runs only while
			// the view is in a window.
			observer.addOnGlobalLayoutListener(this);
		}
	}

    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ViewTreeObserver observer = getViewTreeObserver();
		if (observer != null) {
			observer.removeGlobalOnLayoutListener(this);
		}
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		
    	if (getChildCount() == 0) {
    		return false;
    	}
    	
        final int action = ev.getAction();
        final float  x= ev.getX();
        final float  y= ev.getY();
        final boolean  cantScroll= (getChildAt(0).getRight() == getScrollX());
        int xDiff = 0;
        int yDiff = 0;
        // With the menu fully hidden, a leftward move cannot scroll further, so it is not
        // intercepted and the child receives it.
        boolean fixDrag = (cantScroll && action == MotionEvent.ACTION_MOVE && (mLastX - x) > 0);
        
        if (fixDrag) {
        	return false;
        }
        
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                isBeingDrag = false;
                mScroller.abortAnimation();
                mLastX = x;
                mLastY = y;
                break;
            }
            case MotionEvent.ACTION_MOVE: {            	
            	xDiff =(int) Math.abs(mLastX - x);
            	yDiff =(int) Math.abs(mLastY - y);
                // A drag is claimed only when horizontal travel passes the slop and vertical
                // travel stays within it. With slop 8, moving 20 right and 5 down intercepts,
                // while 12 down does not. Once set, the flag stays until UP, CANCEL or a new DOWN.
                if (xDiff <= mTouchSlop && yDiff <= mTouchSlop) {
                    break;
                }
                if (yDiff <= mTouchSlop) {
                    isBeingDrag = true;
                }
                // Cancel pending long press as soon as the drag is intercepted.
                getChildAt(1).cancelLongPress();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isBeingDrag = false;
                break;
        }
        // True hands the rest of the gesture to onTouchEvent.
        return isBeingDrag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
    	if (getChildCount() == 0) {
    		return false;
    	}
    	
        final int action = ev.getAction();
        final float x = ev.getX();

        // Returning true below keeps this view receiving the whole gesture.
        if(mTracker == null) {
            mTracker = VelocityTracker.obtain();
        }
        mTracker.addMovement(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mScroller.abortAnimation();
                mLastX = x;
                break;
            }
            
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
            	
            	mTracker.computeCurrentVelocity(SPAN_SPEED);
                int velocityX = (int) mTracker.getXVelocity();
                
                final int width = getChildAt(0).getRight();                
            	final int scX = getScrollX();
	            // Settling is needed only between the two ends. A velocity above 1000 px/s to the
	            // right shows the menu and one above 1000 px/s to the left hides it. Otherwise the
	            // nearer end wins: width 300, scX 100, velocity 200 gives 100 < 150, so it scrolls
	            // to 0 over 200 ms.
	            if(scX != 0 && scX != width) {
	            	if( velocityX > 1000 ) {
	                    mScroller.startScroll(scX, 0, -scX, 0, scX*2);
	            	}else if( velocityX < -1000 ) {
	                    mScroller.startScroll(scX, 0, width - scX, 0, (width - scX)*2);
	            	}else if(scX < width / 2 ){
	                    mScroller.startScroll(scX, 0, -scX, 0, scX*2);
	                }else {
	                    mScroller.startScroll(scX, 0, width - scX, 0, (width - scX)*2);
	                }
	                // Triggers a redraw so computeScroll starts advancing the animation.
	                invalidate();
	            }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int xDiff = (int) ((mLastX - x));
                mLastX = x;
                // A negative delta means the finger moved right and the offset shrinks, clamped at
                // 0: scrollX 30 with delta -50 scrolls by -30.
                if(xDiff < 0) {
	                if (getScrollX() > 0) {
	                	xDiff = Math.max(-getScrollX(), xDiff);
	                    scrollBy(xDiff, 0);
	                }
                }else{  
                	final View lastChild = getChildAt(1);
                    // Room left before the second child's right edge reaches this view's right
                    // edge, for example 780 - 250 - 480 = 50.
                    int max = lastChild.getRight() - getScrollX() - getWidth();
                    if (max > 0) {
                    	xDiff = Math.min(xDiff, max);
                    	scrollBy(xDiff, 0);
                    }
                }
            	break;
            }
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's position and requests another redraw until the
        // animation finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int pl = getPaddingLeft();
        int xPos = pl;
        int yPos = getPaddingTop();
        final int count = getChildCount();
        // Visible children are placed left to right, each at its measured width, so the row can be
        // wider than the view. GONE children take no space.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            final int childw = child.getMeasuredWidth();
            child.layout(xPos, yPos, xPos + childw, yPos + child.getMeasuredHeight());
            xPos += childw;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();
        // The children's width is derived from the exact width given by the parent, so any other
        // width mode throws.
        if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("SlideView can only be used in EXACTLY mode.");
        }
        if(count == 0) {
        	return;
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            final int childw = getChildMode(w, lp.width);
            final int childh = getChildMode(h, lp.height);
            child.measure(childw, childh);
        }
    }

    /**
     * Turns a layout param into a child spec within the padded size. WRAP_CONTENT gives AT_MOST,
     * FILL_PARENT gives EXACTLY at the full size, and a fixed size such as 200 gives EXACTLY 200.
     */
    int getChildMode(final int sizeSpec, final int size) {
        if (size == LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(sizeSpec, MeasureSpec.AT_MOST);
        } else if (size == LayoutParams.FILL_PARENT) {
            return MeasureSpec.makeMeasureSpec(sizeSpec, MeasureSpec.EXACTLY);
        } else {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
    }

	@Override
	public void onGlobalLayout() {
		// Each layout pass snaps the menu hidden without animation, unless setDefaultShow has been
		// called.
		if (getChildCount() > 0) {
			if (!mDefaultShow) {
				hideMenu(false);
			}
		}
	}
}
