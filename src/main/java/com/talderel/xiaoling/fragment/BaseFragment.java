/*
 * Pairs page-start and page-end analytics reports for every subclass, naming each page by the
 * subclass's class name. The flag records whether a start is open. This lets resume and un-hide
 * each start tracking, and pause and hide each end it, without sending a report twice.
 */
package com.talderel.xiaoling.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基类fragment
 */
public class BaseFragment extends Fragment {

    // umeng analytics page tracking
    protected AtomicBoolean mIsOnPageStart;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mIsOnPageStart = new AtomicBoolean(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // getAndSet tests and flips the flag in one step, so a fragment that is resumed after
        // onHiddenChanged has already shown it sends only one start.
        if (!mIsOnPageStart.getAndSet(true)) {
            MobclickAgent.onPageStart(this.getClass().getName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsOnPageStart.getAndSet(false)) {
            MobclickAgent.onPageEnd(this.getClass().getName());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if (mIsOnPageStart.getAndSet(false)) {
                MobclickAgent.onPageEnd(this.getClass().getName());
            }
        }
        else {
            if (!mIsOnPageStart.getAndSet(true)) {
                MobclickAgent.onPageStart(this.getClass().getName());
            }
        }

        super.onHiddenChanged(hidden);
    }

    /**
     * Empty hook that subclasses can override to reload their content.
     */
    public void refresh(){

    }
}
