/*
 * Adds a refresh header and a load-more footer to a list, and turns touches, scrolls and taps into
 * onRefresh and onLoadMore calls. Both ends are text views hidden with GONE. dispatchTouchEvent
 * watches for a pull from the top, while a footer tap or an idle scroll at the footer goes through
 * startLoadMore. The loading flag blocks further loads until stopLoadMore, and the owner calls
 * stopRefresh when its data arrives. setXListViewListener must come before the first refresh or
 * load, as both call the listener.
 */
package com.quabelor.mindate.custom.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaria.cn.R;

/**
 * ListView with a refresh header and a "load more" footer. A downward drag started at the top
 * refreshes; tapping the footer or scrolling to it loads the next page.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener listener;
    private TextView headerText, footerText;
    private boolean pullLoadEnable, loading;
    private float pullStartY;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both ends are added here, before any adapter can be set, which older ListView versions
        // require.
        headerText = addEnd(context, R.string.xlist_refreshing, true);
        footerText = addEnd(context, R.string.xlist_more, false);
        footerText.setOnClickListener(this);
        setOnScrollListener(this);
    }

    /**
     * The text sits in a box, so hiding the text leaves the box with no height.
     */
    private TextView addEnd(Context context, int text, boolean header) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 30, 0, 30);
        textView.setVisibility(GONE);
        LinearLayout box = new LinearLayout(context);
        box.addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (header) {
            // false makes the box unselectable, so a tap on it is not reported as an item click.
            addHeaderView(box, null, false);
        } else {
            addFooterView(box, null, false);
        }
        return textView;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerText.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * Shows the header and calls onRefresh, as a pull does.
     */
    public void goRefresh() {
        headerText.setVisibility(VISIBLE);
        setSelection(0);
        listener.onRefresh();
    }

    public void stopRefresh() {
        headerText.setVisibility(GONE);
    }

    public void stopLoadMore() {
        loading = false;
        footerText.setText(R.string.xlist_more);
    }

    private void startLoadMore() {
        // With paging off or a load already running, a new trigger is ignored, so only one page is
        // requested at a time.
        if (pullLoadEnable && !loading) {
            loading = true;
            footerText.setText(R.string.xlist_loading);
            listener.onLoadMore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // -1 marks a gesture that began away from the top; getY of a touch inside the list is
            // never negative.
            pullStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
        } else if (ev.getAction() == MotionEvent.ACTION_UP && pullStartY >= 0
                && ev.getY() - pullStartY > getHeight() / 5) {
            goRefresh();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        startLoadMore();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer, so this holds when the footer row is on screen
        // and scrolling has stopped.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
