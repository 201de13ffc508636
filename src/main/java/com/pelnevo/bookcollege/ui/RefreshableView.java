/*
 * Turns a vertical layout into pull-to-refresh. A header view is inserted above the list and
 * hidden with a negative top margin equal to its height. Touches on the list move the header's
 * margin, and status moves from finished to pull, release and refreshing. Releasing past the
 * threshold calls the listener, whose finishRefreshing() saves the time and hides the header
 * again. The last-refresh time is kept in default preferences under a key that includes the id
 * given with the listener.
 */
package com.pelnevo.bookcollege.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;

/**
 * 下拉刷新控件：第一个子View须为AbsListView，在其顶部下拉时显示刷新头部
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	public interface PullToRefreshListener {
		/** 在UI线程中调用，完成后调用finishRefreshing() */
		void onRefresh();
	}

	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_REFRESH_FINISHED = 3;
	/**
	 * This prefix is joined with mId to form the preference key, so each screen keeps its own
	 * time.
	 */
	private static final String UPDATED_AT = "updated_at";

	private PullToRefreshListener mListener;
	private SharedPreferences preferences;
	private View header;
	private AbsListView listView;
	private ProgressBar progressBar;
	private ImageView arrow;
	private TextView description;
	private TextView updateAt;
	private MarginLayoutParams headerLayoutParams;
	/**
	 * With no listener set, the id stays -1 and the key is "updated_at-1".
	 */
	private int mId = -1;
	/**
	 * This is the negated header height, so it is 0 or below; it is set on the first layout.
	 */
	private int hideHeaderHeight;
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private float yDown;
	private int touchSlop;
	private boolean loadOnce;
	private boolean ableToPull;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(VERTICAL);
		// The header takes index 0, so the list supplied in XML becomes child 1.
		addView(header, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// This runs once, on the first changed layout, because the header's height is known only
		// after it has been laid out.
		if (changed && !loadOnce) {
			// 头部上移自身高度而隐藏
			hideHeaderHeight = -header.getHeight();
			headerLayoutParams = (MarginLayoutParams) header.getLayoutParams();
			headerLayoutParams.topMargin = hideHeaderHeight;
			header.setLayoutParams(headerLayoutParams);
			// This cast fails unless the second child is an AbsListView.
			listView = (AbsListView) getChildAt(1);
			listView.setOnTouchListener(this);
			loadOnce = true;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Checked on every event, so scrolling the list away from the top also snaps a visible
		// header back.
		setIsAbleToPull(event);
		if (!ableToPull) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int distance = (int) (event.getRawY() - yDown);
			// An upward drag while the header is hidden is left to the list, so it scrolls
			// normally.
			if (distance <= 0 && headerLayoutParams.topMargin <= hideHeaderHeight) {
				return false;
			}
			// Movements smaller than the system touch slop are left to the list.
			if (distance < touchSlop) {
				return false;
			}
			if (currentStatus != STATUS_REFRESHING) {
				// The header moves half as far as the finger. Example: a header 120 px tall hides
				// at -120. A 300 px drag gives 30, which is above 0, so release-to-refresh. A 200
				// px drag gives -20, so pull-to-refresh.
				headerLayoutParams.topMargin = distance / 2 + hideHeaderHeight;
				header.setLayoutParams(headerLayoutParams);
				currentStatus = headerLayoutParams.topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			}
			break;
		// UP, CANCEL and every other action end the drag: past the threshold it refreshes,
		// otherwise the header hides.
		default:
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				startRefreshing();
			} else if (currentStatus == STATUS_PULL_TO_REFRESH) {
				hideHeader();
			}
			break;
		}
		// While pulling, the event is consumed so the list does not scroll, and its pressed state
		// is cleared.
		if (currentStatus == STATUS_PULL_TO_REFRESH || currentStatus == STATUS_RELEASE_TO_REFRESH) {
			updateHeaderView();
			listView.setPressed(false);
			return true;
		}
		return false;
	}

	/**
	 * @param id 区分不同界面的上次更新时间
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
	}

	public void finishRefreshing() {
		if (currentStatus == STATUS_REFRESHING) {
			// The time is saved only when a refresh was really running. The header is hidden in
			// every case.
			preferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
		}
		hideHeader();
	}

	private void startRefreshing() {
		currentStatus = STATUS_REFRESHING;
		// A top margin of 0 shows the whole header while the refresh runs.
		headerLayoutParams.topMargin = 0;
		header.setLayoutParams(headerLayoutParams);
		updateHeaderView();
		// onRefresh runs synchronously on the thread handling the touch, so long work there blocks
		// the UI.
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void hideHeader() {
		currentStatus = STATUS_REFRESH_FINISHED;
		// Before the first layout there are no params, so only the status is reset.
		if (headerLayoutParams != null) {
			headerLayoutParams.topMargin = hideHeaderHeight;
			header.setLayoutParams(headerLayoutParams);
		}
	}

	/** 列表已滚到顶部时才可下拉 */
	private void setIsAbleToPull(MotionEvent event) {
		// An empty list counts as being at the top.
		View firstChild = listView.getChildAt(0);
		if (firstChild == null || (listView.getFirstVisiblePosition() == 0
				&& firstChild.getTop() >= listView.getListPaddingTop())) {
			if (!ableToPull) {
				// When pulling first becomes possible, yDown is reset so the distance counts from
				// this point, not from the original touch.
				yDown = event.getRawY();
			}
			ableToPull = true;
		} else {
			// Hides a header left showing once the list has scrolled away from its top.
			if (headerLayoutParams.topMargin != hideHeaderHeight) {
				headerLayoutParams.topMargin = hideHeaderHeight;
				header.setLayoutParams(headerLayoutParams);
			}
			ableToPull = false;
		}
	}

	private void updateHeaderView() {
		if (currentStatus == STATUS_REFRESHING) {
			description.setText(R.string.refreshing);
			progressBar.setVisibility(View.VISIBLE);
			arrow.setVisibility(View.GONE);
		} else {
			description.setText(currentStatus == STATUS_RELEASE_TO_REFRESH ? R.string.release_to_refresh : R.string.pull_to_refresh);
			arrow.setRotation(currentStatus == STATUS_RELEASE_TO_REFRESH ? 180 : 0);
			arrow.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		refreshUpdatedAtValue();
	}

	private void refreshUpdatedAtValue() {
		long lastUpdateTime = preferences.getLong(UPDATED_AT + mId, -1);
		// Example: a gap of 150 minutes shows as "2小时" and a gap of 3000 minutes as "2天". Integer
		// division rounds down.
		long minutes = (System.currentTimeMillis() - lastUpdateTime) / 60000;
		String value;
		// -1 is the default for a key that has never been written, meaning no refresh has finished
		// yet.
		if (lastUpdateTime == -1) {
			value = getResources().getString(R.string.not_updated_yet);
		} else if (minutes < 0) {
			value = getResources().getString(R.string.time_error);
		} else if (minutes == 0) {
			value = getResources().getString(R.string.updated_just_now);
		} else if (minutes < 60) {
			value = getResources().getString(R.string.updated_at, minutes + "分钟");
		} else if (minutes < 60 * 24) {
			value = getResources().getString(R.string.updated_at, minutes / 60 + "小时");
		} else {
			value = getResources().getString(R.string.updated_at, minutes / 60 / 24 + "天");
		}
		updateAt.setText(value);
	}
}
