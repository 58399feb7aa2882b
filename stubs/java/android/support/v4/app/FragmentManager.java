/*
 * Stand-in for the support library's android.support.v4.app.FragmentManager: a small working
 * replacement on the framework, written for this project. It keeps the added fragments, a
 * back stack of named transactions and a queue of pending work that commit() and
 * popBackStack() fill from any thread and that runs on the main looper.
 */
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = 1;

    /** What getBackStackEntryAt returns. */
    public interface BackStackEntry {
        String getName();
    }

    final FragmentActivity mActivity;
    final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<Runnable> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    int mCurState = Fragment.INITIALIZING;
    private boolean mExecuting;

    private final Runnable mExecPending = new Runnable() {
        @Override
        public void run() {
            execPendingActions();
        }
    };

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    public BackStackEntry getBackStackEntryAt(int index) {
        return mBackStack.get(index);
    }

    public Fragment findFragmentById(int id) {
        // Only added fragments are searched here; the support library's findFragmentById also
        // searches fragments held by back-stack entries.
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mFragmentId == id) {
                return mAdded.get(i);
            }
        }
        return null;
    }

    /** Pops the top entry later, on the main looper. */
    public void popBackStack() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                popTo(mBackStack.size() - 1);
            }
        });
    }

    public boolean popBackStackImmediate() {
        execPendingActions();
        return popTo(mBackStack.size() - 1);
    }

    /**
     * Pops the entries above the newest entry named {@code name} (and that entry too with
     * POP_BACK_STACK_INCLUSIVE); false when there is no such entry or nothing to pop.
     */
    public boolean popBackStackImmediate(String name, int flags) {
        execPendingActions();
        int index = mBackStack.size() - 1;
        // A null name here looks for an entry whose name is null, and only the newest match is
        // taken. In the support library, a null name pops the top entry, or every entry with
        // POP_BACK_STACK_INCLUSIVE, and the inclusive flag also pops the adjoining older entries
        // with the same name.
        while (index >= 0 && !(name == null ? mBackStack.get(index).mName == null
                : name.equals(mBackStack.get(index).mName))) {
            index--;
        }
        if (index < 0) {
            return false;
        }
        if ((flags & POP_BACK_STACK_INCLUSIVE) == 0) {
            index++;
        }
        return popTo(index);
    }

    /** Pops every entry from {@code index} up, newest first. */
    private boolean popTo(int index) {
        if (index < 0 || index >= mBackStack.size()) {
            return false;
        }
        while (mBackStack.size() > index) {
            mBackStack.remove(mBackStack.size() - 1).popOps();
        }
        return true;
    }

    void enqueue(Runnable action) {
        synchronized (mPending) {
            mPending.add(action);
            if (mPending.size() == 1) {
                mHandler.post(mExecPending);
            }
        }
    }

    /** Runs the queued commits and pops (main thread). */
    void execPendingActions() {
        // No main-thread check is made, unlike the support library, which throws
        // IllegalStateException when pending actions are run off the host's thread.
        if (mExecuting) {
            return;
        }
        mExecuting = true;
        try {
            while (true) {
                Runnable[] actions;
                synchronized (mPending) {
                    if (mPending.isEmpty()) {
                        break;
                    }
                    actions = mPending.toArray(new Runnable[0]);
                    mPending.clear();
                    mHandler.removeCallbacks(mExecPending);
                }
                for (Runnable action : actions) {
                    action.run();
                }
            }
        } finally {
            mExecuting = false;
        }
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.execPendingActions();
            }
        }
    }

    void addFragment(Fragment f) {
        // Adding a fragment that is already added is quietly allowed here; the support library
        // throws IllegalStateException.
        if (!mAdded.contains(f)) {
            mAdded.add(f);
        }
        f.mAdded = true;
        moveToState(f, f.mFromLayout ? Math.max(Fragment.CREATED, mCurState) : mCurState);
    }

    /**
     * A removed fragment that a back-stack entry still holds keeps its instance and its view's
     * state (CREATED).
     */
    void removeFragment(Fragment f) {
        mAdded.remove(f);
        f.mAdded = false;
        boolean inBackStack = false;
        for (FragmentTransaction t : mBackStack) {
            inBackStack |= t.references(f);
        }
        moveToState(f, inBackStack ? Fragment.CREATED : Fragment.INITIALIZING);
    }

    /** Moves this manager and all its fragments to {@code state} (driven by the host). */
    void moveTo(int state) {
        mCurState = state;
        ArrayList<Fragment> fragments = new ArrayList<>(mAdded);
        if (state == Fragment.INITIALIZING) {
            // Fragments kept only by back-stack entries are destroyed with the host too.
            for (FragmentTransaction t : mBackStack) {
                t.collectFragments(fragments);
            }
        }
        for (Fragment f : fragments) {
            moveToState(f, f.mAdded ? state : Math.min(state, f.mState));
        }
    }

    void moveToState(Fragment f, int target) {
        if (f.mState <= target) {
            if (f.mState == Fragment.INITIALIZING && target > Fragment.INITIALIZING) {
                // No onAttach is called before onCreate, and onCreate always gets null. The
                // support library attaches first and passes any restored state.
                f.mActivity = mActivity;
                f.mFragmentManager = this;
                f.onCreate(null);
                f.mState = Fragment.CREATED;
                f.dispatchToChild(Fragment.CREATED);
            }
            if (f.mFromLayout && f.mView == null && f.mState >= Fragment.CREATED) {
                f.performCreateView(f.mContainer);
            }
            if (target > Fragment.CREATED && f.mState == Fragment.CREATED) {
                if (!f.mFromLayout) {
                    f.performCreateView(findContainer(f.mContainerId));
                }
                f.onActivityCreated(null);
                if (f.mView != null && f.mSavedViewState != null) {
                    f.mView.restoreHierarchyState(f.mSavedViewState);
                }
                f.mSavedViewState = null;
                f.mState = Fragment.ACTIVITY_CREATED;
                f.dispatchToChild(Fragment.ACTIVITY_CREATED);
            }
            if (target > Fragment.ACTIVITY_CREATED && f.mState == Fragment.ACTIVITY_CREATED) {
                f.onStart();
                f.mState = Fragment.STARTED;
                f.dispatchToChild(Fragment.STARTED);
            }
            if (target > Fragment.STARTED && f.mState == Fragment.STARTED) {
                f.onResume();
                f.mState = Fragment.RESUMED;
                f.dispatchToChild(Fragment.RESUMED);
            }
        } else if (f.mState > target) {
            if (f.mState == Fragment.RESUMED) {
                f.dispatchToChild(Fragment.STARTED);
                f.onPause();
                f.mState = Fragment.STARTED;
            }
            if (target < Fragment.STARTED && f.mState == Fragment.STARTED) {
                f.dispatchToChild(Fragment.ACTIVITY_CREATED);
                f.onStop();
                f.mState = Fragment.ACTIVITY_CREATED;
            }
            if (target < Fragment.ACTIVITY_CREATED && f.mState == Fragment.ACTIVITY_CREATED) {
                f.dispatchToChild(Fragment.CREATED);
                if (f.mView != null && target == Fragment.CREATED) {
                    f.mSavedViewState = new SparseArray<>();
                    f.mView.saveHierarchyState(f.mSavedViewState);
                }
                f.onDestroyView();
                if (f.mView != null && f.mView.getParent() instanceof ViewGroup && !f.mFromLayout) {
                    ((ViewGroup) f.mView.getParent()).removeView(f.mView);
                }
                f.mView = null;
                f.mContainer = null;
                f.mState = Fragment.CREATED;
            }
            if (target < Fragment.CREATED && f.mState == Fragment.CREATED) {
                f.dispatchToChild(Fragment.INITIALIZING);
                f.onDestroy();
                f.onDetach();
                f.mChildFragmentManager = null;
                f.mFragmentManager = null;
                f.mActivity = null;
                f.mState = Fragment.INITIALIZING;
            }
        }
    }

    private ViewGroup findContainer(int id) {
        if (id == 0) {
            return null;
        }
        View container = mParent == null ? mActivity.findViewById(id)
                : mParent.mView == null ? null : mParent.mView.findViewById(id);
        if (!(container instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(id)
                    + " for fragment " + this);
        }
        return (ViewGroup) container;
    }
}
