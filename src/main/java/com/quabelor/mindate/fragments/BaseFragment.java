/*
 * Base fragment that registers itself on the app event bus when created and unregisters, after
 * hiding the keyboard, when destroyed. It supplies helpers for the title bar, the host's sliding
 * menu, the soft keyboard and switching which fragment is shown in the content frame. The three
 * event handlers do nothing here, so subclasses override only the ones they need.
 */
package com.quabelor.mindate.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quabelor.event.bus.EventBusManager;
import com.quabelor.mindate.activity.BaseSlideActivity;
import com.quabelor.mindate.event.NetworkStateChangedEvent;
import com.quabelor.mindate.event.NotificationMessageEvent;
import com.quabelor.mindate.event.XMPPConnectionEvent;
import com.quabelor.mindate.interfaces.EventRecevier;
import com.quabelor.mindate.util.StringUtils;
import com.alvaria.cn.R;

/**
 * Fragment基类, 其他的fragment继承此基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener,EventRecevier {
    /**
     * Fragment most recently switched to by switchContent; it starts null, so the first switch
     * always runs.
     */
    private Fragment mContent;
    /**
     * Still null at construction because the fragment is not yet attached to an activity; onCreate
     * assigns the real activity.
     */
    public Context context = this.getActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The check prevents registering the same instance twice if onCreate runs again on this
        // object.
        if (!EventBusManager.getEventBust().isRegistered(this)) {
            EventBusManager.register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before unregistering and needs an attached activity, because it reads the
        // activity's input service and focused view.
        hideInput(getActivity());
        if (EventBusManager.getEventBust().isRegistered(this)) {
            EventBusManager.unRegister(this);
        }
    }

    public void setTitle(String title) {
        // Does nothing when the title is empty, when the view has not been created yet, or when
        // the layout has no tv_title view.
        if (!StringUtils.isEmpty(title)) {
            if (getView() != null){
                TextView titleView = (TextView) getView().findViewById(R.id.tv_title);
                if (titleView != null){
                    titleView.setText(title);
                }
            }
        }
    }

    public void toggleMenu(BaseSlideActivity activity){
        activity.getSlidingMenu().toggle(true);
    }


    public void hideMenu(BaseSlideActivity activity){
        activity.getSlidingMenu().showMenu(false);
    }

    /**
     * 隐藏输入法
     *
     * @param act
     */
    public void hideInput(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs a focused view to obtain a window token; with nothing focused, the keyboard is
        // left as it is.
        if (imm != null && act.getCurrentFocus()!= null){
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly opened it.
            imm.hideSoftInputFromWindow(act.getCurrentFocus().getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 显示输入法
     *
     * @param act
     */
    public void showInput(Activity act){
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && act.getCurrentFocus()!= null){
            // SHOW_IMPLICIT is only a request, so the system may decline to show the keyboard.
            imm.showSoftInput(act.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void switchContent(Fragment from, Fragment to) {
        // Switching to the fragment already recorded does nothing, so calling switchContent(a, b)
        // twice commits only one transaction.
        if (mContent != to) {
            mContent = to;
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // A fragment is added to content_frame only the first time; later switches just show
            // it again, which keeps its state and avoids adding it twice.
            if (!to.isAdded()) { // 先判断是否被add过
                transaction.hide(from).add(R.id.content_frame, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
        }
    }

    /**
     * The empty bodies satisfy EventRecevier, so subclasses override only the events they handle.
     */
    @Override
    public void onEventMainThread(XMPPConnectionEvent xmppConnectionEvent) {

    }

    @Override
    public void onEventMainThread(NetworkStateChangedEvent networkStateChangedEvent) {

    }

    @Override
    public void onEventMainThread(NotificationMessageEvent notificationMessageEvent) {

    }

}
