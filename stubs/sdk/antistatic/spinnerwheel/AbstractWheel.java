// Stand-in for android-spinnerwheel (antistatic.spinnerwheel.AbstractWheel): a small wheel that
// draws its visible items around the current one and moves the selection one item per item
// height dragged.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

public abstract class AbstractWheel extends View {

	private WheelViewAdapter mAdapter;
	private int mVisibleItems = 5;
	private int mCurrentItem;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint mLinePaint = new Paint();
	private View mItemView; // reused for every item drawn
	private float mLastY;
	private float mDragOffset;

	protected AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint.setColor(Color.LTGRAY);
		mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		mItemView = null;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Clamped to the adapter's items; listeners hear only a real change. */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		index = Math.max(0, Math.min(count - 1, index));
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private View itemView(int index) {
		mItemView = mAdapter.getItem(index, mItemView, null);
		if (mItemView.getLayoutParams() == null) {
			// Inflated without a parent; a laid-out TextView needs params to take new text.
			mItemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return mItemView;
	}

	private int getItemHeight() {
		if (getHeight() > 0) {
			return getHeight() / mVisibleItems;
		}
		if (getItemsCount() > 0) {
			View v = itemView(0);
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (v.getMeasuredHeight() > 0) {
				return v.getMeasuredHeight();
			}
		}
		return (int) (40 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getItemHeight() * mVisibleItems, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int h = getItemHeight();
		if (count == 0 || h == 0) {
			return;
		}
		int width = getWidth();
		float centerTop = (getHeight() - h) / 2f;
		int reach = mVisibleItems / 2 + 1;
		for (int k = -reach; k <= reach; k++) {
			int index = mCurrentItem + k;
			if (index < 0 || index >= count) {
				continue;
			}
			View v = itemView(index);
			v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			v.layout(0, 0, width, h);
			canvas.save();
			canvas.translate(0, centerTop + k * h + mDragOffset);
			v.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, centerTop, width, centerTop, mLinePaint);
		canvas.drawLine(0, centerTop + h, width, centerTop + h, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		ViewParent parent = getParent();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			int h = getItemHeight();
			mDragOffset += event.getY() - mLastY;
			mLastY = event.getY();
			// Dragging down brings the earlier items to the centre.
			while (mDragOffset > h / 2f && mCurrentItem > 0) {
				setCurrentItem(mCurrentItem - 1);
				mDragOffset -= h;
			}
			while (mDragOffset < -h / 2f && mCurrentItem < getItemsCount() - 1) {
				setCurrentItem(mCurrentItem + 1);
				mDragOffset += h;
			}
			if ((mCurrentItem == 0 && mDragOffset > 0) || (mCurrentItem == getItemsCount() - 1 && mDragOffset < 0)) {
				mDragOffset = 0;
			}
			invalidate();
			return true;
		// Release clears the partial drag at once, with no fling or settling animation, unlike
		// android-spinnerwheel, which keeps scrolling and then eases to the nearest item.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragOffset = 0;
			invalidate();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
