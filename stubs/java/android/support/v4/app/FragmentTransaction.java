/*
 * Stand-in for the support library's android.support.v4.app.FragmentTransaction: a small working
 * replacement on the framework, written for this project. It records add/replace operations;
 * commit() queues them on the manager (any thread), and a back-stack entry undoes them when
 * popped, bringing the replaced fragment instances back.
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction implements FragmentManager.BackStackEntry {
    private static final int OP_ADD = 1;
    private static final int OP_REPLACE = 2;

    private static final class Op {
        final int cmd;
        final int containerId;
        Fragment fragment;
        final ArrayList<Fragment> removed = new ArrayList<>();

        Op(int cmd, int containerId, Fragment fragment) {
            this.cmd = cmd;
            this.containerId = containerId;
            this.fragment = fragment;
        }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mAddToBackStack;
    private boolean mCommitted;
    String mName;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return op(OP_ADD, containerViewId, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return op(OP_REPLACE, containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return op(OP_REPLACE, containerViewId, fragment, tag);
    }

    private FragmentTransaction op(int cmd, int containerViewId, Fragment fragment, String tag) {
        // A new tag overwrites any earlier one, and replace accepts container id 0. The support
        // library throws IllegalStateException on a changed tag and IllegalArgumentException on a
        // zero id for replace.
        if (tag != null) {
            fragment.mTag = tag;
        }
        mOps.add(new Op(cmd, containerViewId, fragment));
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    @Override
    public String getName() {
        return mName;
    }

    /** Queues the transaction; it runs on the main looper (or at the next popBackStackImmediate). */
    public int commit() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        // The host's saved state is not checked; the support library's commit throws
        // IllegalStateException once state is saved.
        mManager.enqueue(new Runnable() {
            @Override
            public void run() {
                runOps();
            }
        });
        // Always -1, where the support library returns the back-stack entry's index when
        // addToBackStack was called.
        return -1;
    }

    private void runOps() {
        if (mAddToBackStack) {
            mManager.mBackStack.add(this);
        }
        for (Op op : mOps) {
            Fragment f = op.fragment;
            f.mContainerId = op.containerId;
            f.mFragmentId = op.containerId;
            if (op.cmd == OP_REPLACE) {
                for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                    if (old.mContainerId == op.containerId) {
                        if (old == f) {
                            // Already shown there: replace leaves it as it is.
                            op.fragment = null;
                        } else {
                            op.removed.add(old);
                            mManager.removeFragment(old);
                        }
                    }
                }
            }
            if (op.fragment != null) {
                mManager.addFragment(f);
            }
        }
    }

    /** Undoes the operations, newest first (the entry is already off the back stack). */
    void popOps() {
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            if (op.fragment != null) {
                mManager.removeFragment(op.fragment);
            }
            for (Fragment old : op.removed) {
                mManager.addFragment(old);
            }
        }
    }

    boolean references(Fragment f) {
        for (Op op : mOps) {
            if (op.fragment == f || op.removed.contains(f)) {
                return true;
            }
        }
        return false;
    }

    void collectFragments(List<Fragment> out) {
        for (Op op : mOps) {
            if (op.fragment != null && !out.contains(op.fragment)) {
                out.add(op.fragment);
            }
            for (Fragment f : op.removed) {
                if (!out.contains(f)) {
                    out.add(f);
                }
            }
        }
    }
}
