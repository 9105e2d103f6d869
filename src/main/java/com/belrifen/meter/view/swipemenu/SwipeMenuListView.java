/*
 * Handles touches in two steps that share the gesture fields. On ACTION_DOWN,
 * onInterceptTouchEvent calls startGesture, which records where the finger landed, finds the
 * MenuRow under it and closes any open row touched off its menu. checkSwipe then sorts each move
 * into a vertical list scroll or a horizontal row drag. onTouchEvent moves the dragged row with
 * the finger and, on release, snaps it open or shut. It then sends the ListView an ACTION_CANCEL
 * so the drag never counts as a press or a click. MenuAdapter wraps the app's adapter: it recycles
 * MenuRows closed and builds each row's menu once through the creator.
 */
package com.belrifen.meter.view.swipemenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A ListView whose rows, dragged to the left, show the menu made by the SwipeMenuCreator. Each
 * row of the adapter is put in a MenuRow, which holds the row at full width and the menu items to
 * its right, and scrolls left to reveal them. Item clicks and long clicks still reach the list.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	private int touchSlop;
	private float downX, downY;
	private MenuRow touchRow;	// the row under the finger
	private MenuRow openRow;	// the row whose menu is shown
	/**
	 * The row's scroll offset when the drag began; the finger's travel since downX is added to it.
	 */
	private int startScroll;
	// swiping: a row follows the finger; scrolling: the list scrolls; blocking: the touch only
	// closed an open row
	private boolean swiping, scrolling, blocking;

	public SwipeMenuListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		this.menuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.menuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Every row now comes back as a MenuRow, which rowAt depends on; a null adapter is passed
		// on as is.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Every touch passes through here on ACTION_DOWN, even one that lands on a clickable
			// child, so the gesture state is reset here.
			startGesture(ev);
			// Taking the down keeps the menu buttons and the row content from seeing any part of a
			// touch that only closed a row; onTouchEvent swallows the rest of it.
			if (blocking)
				return true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Taking a move away from a child sends that child ACTION_CANCEL, and the later events
			// of the gesture go to onTouchEvent.
			if (checkSwipe(ev))
				return true;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (blocking) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				blocking = false;
			return true;
		}
		// When no child took the down, moves arrive here directly, so a swipe can start here too;
		// the list's own handling is cancelled right away.
		if (!swiping && action == MotionEvent.ACTION_MOVE && checkSwipe(ev))
			cancelList(ev);
		if (swiping) {
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// Example: startScroll 0, downX reset to 300 when the swipe began, finger now at
				// 180, so scrollRow(120) runs; scrollRow keeps the value between 0 and menuWidth.
				touchRow.scrollRow(startScroll + (int) (downX - ev.getX()));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				swiping = false;
				// snap open past half of the menu, else closed
				if (touchRow.getScrollX() > touchRow.menuWidth() / 2) {
					touchRow.animateTo(touchRow.menuWidth());
					openRow = touchRow;
				} else {
					touchRow.animateTo(0);
					if (openRow == touchRow)
						openRow = null;
				}
				// Cancelling on release as well stops the list from taking the lifted finger as an
				// item click.
				cancelList(ev);
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startGesture(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		swiping = false;
		scrolling = false;
		blocking = false;
		touchRow = rowAt((int) downX, (int) downY);
		// A touch anywhere but on the open menu closes it and does nothing else.
		if (openRow != null) {
			// The menu fills the rightmost getScrollX() pixels of the row, so a touch at or right
			// of getRight() - getScrollX() is on it.
			boolean onMenu = touchRow == openRow && downX >= openRow.getRight() - openRow.getScrollX();
			if (!onMenu) {
				openRow.animateTo(0);
				openRow = null;
				// blocking makes onInterceptTouchEvent claim this touch and onTouchEvent swallow
				// it until ACTION_UP or ACTION_CANCEL.
				blocking = true;
			}
		}
	}

	// true when this move starts a horizontal drag of the touched row
	private boolean checkSwipe(MotionEvent ev) {
		// Once a gesture counts as a swipe or a scroll it stays that way, and a row with no menu
		// width never swipes.
		if (swiping || scrolling || touchRow == null || touchRow.menuWidth() == 0)
			return false;
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// Vertical wins a tie: a move 10 px down and 10 px across, past the slop, is a list
		// scroll.
		if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
			scrolling = true;
			return false;
		}
		// a closed row only opens to the left
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (dx < 0 || touchRow.getScrollX() > 0)) {
			swiping = true;
			// downX is reset to the current point so the row starts moving from here and does not
			// jump by the slop distance.
			downX = ev.getX();
			startScroll = touchRow.getScrollX();
			// Stops any scrolling parent from taking the rest of this gesture.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		return false;
	}

	// ends the list's own handling of this touch (press, tap, long press)
	private void cancelList(MotionEvent ev) {
		// A copy is changed, so the event passed in stays unchanged for the caller; the copy is
		// recycled once the list has seen it.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private MenuRow rowAt(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION)
			return null;
		// pointToPosition gives an adapter position, while child indexes count from the first
		// visible item.
		View child = getChildAt(position - getFirstVisiblePosition());
		return child instanceof MenuRow ? (MenuRow) child : null;
	}

	/** A row view at full width with the menu items laid out to its right. */
	private class MenuRow extends ViewGroup {
		private View content;
		private SwipeMenu menu;
		private int position;
		private int menuWidth;
		/**
		 * The running open or close animation; it is cancelled before any new scroll so that two
		 * changes cannot compete for scrollX.
		 */
		private ValueAnimator animator;

		MenuRow(Context context, View content) {
			super(context);
			// Focusable views in the row (a list's ToggleButton) would stop item clicks.
			setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			setContent(content);
		}

		void setContent(View v) {
			if (v == content)
				return;
			if (content != null)
				removeView(content);
			content = v;
			// A view still attached to another parent cannot be added, so it is detached first.
			if (v.getParent() instanceof ViewGroup)
				((ViewGroup) v.getParent()).removeView(v);
			// The content stays at child index 0 and the menu items follow it from index 1, which
			// onMeasure and onLayout depend on.
			addView(v, 0);
		}

		void setMenu(SwipeMenu m) {
			menu = m;
			List<SwipeMenuItem> items = m.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				final int index = i;
				SwipeMenuItem item = items.get(i);
				ImageView iv = new ImageView(getContext());
				iv.setScaleType(ImageView.ScaleType.CENTER);
				iv.setBackground(item.getBackground());
				if (item.getIcon() != 0)
					iv.setImageResource(item.getIcon());
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// position is read when the button is clicked, so a recycled row reports
						// the item it shows now.
						if (menuItemClickListener != null)
							menuItemClickListener.onMenuItemClick(position, menu, index);
						animateTo(0);
						if (openRow == MenuRow.this)
							openRow = null;
					}
				});
				addView(iv, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
				// Example: items 90 and 110 px wide give menuWidth 200, the furthest the row can
				// scroll.
				menuWidth += item.getWidth();
			}
		}

		int menuWidth() {
			return menuWidth;
		}

		void scrollRow(int x) {
			if (animator != null)
				animator.cancel();
			// With a 200 px menu, a drag to 250 stops at 200 and a drag to -30 stops at 0.
			scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
		}

		void animateTo(int x) {
			if (animator != null)
				animator.cancel();
			animator = ValueAnimator.ofInt(getScrollX(), x);
			animator.setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scrollTo((Integer) animation.getAnimatedValue(), 0);
				}
			});
			animator.start();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			LayoutParams lp = content.getLayoutParams();
			// A fixed height in the content's layout params is used exactly; otherwise the content
			// picks its own height, and the menu items take the same height.
			int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
			int height = content.getMeasuredHeight();
			for (int i = 1; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// Each item takes the exact width that setMenu put in its layout params.
				child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			int height = b - t;
			content.layout(0, 0, width, height);
			// The items start just past the right edge and stay off screen until the row scrolls
			// left by up to menuWidth.
			int x = width;
			for (int i = 1; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.layout(x, 0, x + child.getMeasuredWidth(), height);
				x += child.getMeasuredWidth();
			}
		}
	}

	/** Hands out the adapter's rows inside MenuRows; everything else goes to the adapter. */
	private class MenuAdapter implements ListAdapter {
		private ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row;
			if (convertView instanceof MenuRow) {
				row = (MenuRow) convertView;
				// A reused row is stopped and set back to closed, so the next item does not appear
				// with the menu open.
				if (row.animator != null)
					row.animator.cancel();
				row.scrollTo(0, 0);
				if (row == openRow)
					openRow = null;
				// The old content goes back as convertView, so the wrapped adapter can reuse it.
				row.setContent(adapter.getView(position, row.content, parent));
			} else {
				row = new MenuRow(getContext(), adapter.getView(position, null, parent));
			}
			// A reused row keeps its menu and buttons, so the creator runs once for each new
			// MenuRow.
			if (row.menu == null && menuCreator != null) {
				SwipeMenu menu = new SwipeMenu();
				menuCreator.create(menu);
				row.setMenu(menu);
			}
			row.position = position;
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			// View types are the wrapped adapter's own, so a MenuRow is reused only for an item of
			// the same type and its old content fits.
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
