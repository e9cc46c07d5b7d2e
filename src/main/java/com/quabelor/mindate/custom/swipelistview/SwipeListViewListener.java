/*
 * Callback interface for a swipeable list. Each method reports one item event, such as opening,
 * closing, moving, clicking, dismissing or a selection change, and most identify the item by its
 * list position.
 */
package com.quabelor.mindate.custom.swipelistview;

public interface SwipeListViewListener {
    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);
    
    void onListChanged();
    
    void onMove(int position, float x);
    
    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);

    void onClickFrontView(int position);

    void onClickBackView(int position);

    void onDismiss(int[] reverseSortedPositions);

    /**
     * The only callback that returns a value: the implementer chooses a swipe mode for the given
     * position as an int.
     */
    int onChangeSwipeMode(int position);

    void onChoiceChanged(int position, boolean selected);

    void onChoiceStarted();

    void onChoiceEnded();

    void onFirstListItem();

    void onLastListItem();

}
