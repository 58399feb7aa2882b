/*
 * Stand-in for the support library's android.support.v4.app.Fragment: a small working
 * replacement on the framework, written for this project. A plain class (not an
 * android.app.Fragment) run by the FragmentManager of its FragmentActivity, so that
 * getActivity() can return a FragmentActivity and getChildFragmentManager() a support manager.
 */
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    // Read from worker threads by getActivity().
    volatile FragmentActivity mActivity;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Bundle mArguments;
    View mView;
    // The view's state (typed text, selections) while the fragment waits in the back stack.
    SparseArray<Parcelable> mSavedViewState;
    ViewGroup mContainer;
    int mContainerId;
    int mFragmentId;
    String mTag;
    boolean mAdded;
    boolean mFromLayout;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    /** The same Bundle instance that was set: callers share live objects through it. */
    public final void setArguments(Bundle args) {
        // This never refuses, unlike the support library, which can throw IllegalStateException
        // once the fragment is active.
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final Resources getResources() {
        FragmentActivity activity = mActivity;
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return activity.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public View getView() {
        return mView;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(mActivity, this);
            mChildFragmentManager.mCurState = mState;
        }
        return mChildFragmentManager;
    }

    public void startActivity(Intent intent) {
        // Here and in startActivityForResult, a detached fragment fails with NullPointerException,
        // unlike the support library, which throws IllegalStateException.
        mActivity.startActivity(intent);
    }

    /** The result comes back to this fragment's onActivityResult under requestCode. */
    public void startActivityForResult(Intent intent, int requestCode) {
        mActivity.startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    /**
     * Creates the view; a {@code <fragment>} tag inflated inside onCreateView goes to this
     * fragment's child manager, which the activity learns from its creating-views stack.
     */
    void performCreateView(ViewGroup container) {
        mContainer = container;
        mActivity.mCreatingViews.add(this);
        try {
            mView = onCreateView(mActivity.getLayoutInflater(), container, null);
        } finally {
            mActivity.mCreatingViews.remove(mActivity.mCreatingViews.size() - 1);
        }
        if (mView != null) {
            if (container != null && !mFromLayout) {
                container.addView(mView);
            }
            onViewCreated(mView, null);
        }
    }

    void dispatchToChild(int state) {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.moveTo(state);
        }
    }
}
