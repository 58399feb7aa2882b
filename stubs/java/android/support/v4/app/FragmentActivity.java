/*
 * Stand-in for the support library's android.support.v4.app.FragmentActivity: a small working
 * replacement on the framework, written for this project. A plain android.app.Activity that
 * drives its own support FragmentManager through the activity lifecycle, adds support
 * fragments declared with <fragment> tags while a layout is inflated, and routes activity
 * results back to the fragment that asked (fragment index in the upper 16 bits of the code).
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this, null);
    /** Fragments inside onCreateView, innermost last: a <fragment> tag goes to its child manager. */
    final ArrayList<Fragment> mCreatingViews = new ArrayList<>();
    /** Fragments that started an activity for a result; the index is encoded in the request code. */
    private final ArrayList<Fragment> mResultFragments = new ArrayList<>();
    private boolean mFragmentsCreated;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.moveTo(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mFragmentsCreated) {
            mFragmentsCreated = true;
            mFragments.moveTo(Fragment.ACTIVITY_CREATED);
        }
        mFragments.execPendingActions();
        mFragments.moveTo(Fragment.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFragments.execPendingActions();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.moveTo(Fragment.RESUMED);
        mFragments.execPendingActions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.moveTo(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.moveTo(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.moveTo(Fragment.INITIALIZING);
    }

    /** Pops the support back stack, or does the framework's back (finish) when it is empty. */
    @Override
    public void onBackPressed() {
        if (!mFragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        int index = mResultFragments.indexOf(fragment);
        if (index < 0) {
            mResultFragments.add(fragment);
            index = mResultFragments.size() - 1;
        }
        // The upper bits of a code above 0xffff are dropped, unlike the support library, which
        // throws. Index 0 with code 5 sends (1 << 16) + 5 = 65541.
        startActivityForResult(intent, ((index + 1) << 16) + (requestCode & 0xffff));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = (requestCode >> 16) - 1;
        if (index >= 0 && index < mResultFragments.size()) {
            mResultFragments.get(index).onActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A <fragment> tag naming a support Fragment is added in-layout, at once, to the manager of
     * the fragment whose view is being created (else this activity's); its view is returned.
     * Any other class (a framework fragment) is left to Activity.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        // Sorted by attribute id, as obtainStyledAttributes needs.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.name, android.R.attr.id, android.R.attr.tag});
        String className = attrs.getAttributeValue(null, "class");
        if (className == null) {
            className = a.getString(0);
        }
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();
        Class<?> cls;
        try {
            cls = className == null ? null : Class.forName(className, false, getClassLoader());
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        if (cls == null || !Fragment.class.isAssignableFrom(cls)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        FragmentManager fm = mCreatingViews.isEmpty() ? mFragments
                : mCreatingViews.get(mCreatingViews.size() - 1).getChildFragmentManager();
        int containerId = parent != null ? parent.getId() : 0;
        // Only the id finds an earlier instance, unlike the support library, which also finds by
        // tag and throws when id, tag and parent id are all missing.
        Fragment fragment = id != View.NO_ID ? fm.findFragmentById(id) : null;
        if (fragment == null) {
            try {
                fragment = (Fragment) cls.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Unable to instantiate fragment " + className, e);
            }
            fragment.mFromLayout = true;
            fragment.mFragmentId = id != View.NO_ID ? id : containerId;
            fragment.mContainerId = containerId;
            fragment.mTag = tag;
        }
        fragment.mContainer = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        fm.addFragment(fragment);
        View view = fragment.mView;
        if (view == null) {
            throw new IllegalStateException("Fragment " + className + " did not create a view.");
        }
        if (id != View.NO_ID) {
            view.setId(id);
        }
        if (view.getTag() == null) {
            view.setTag(tag);
        }
        return view;
    }
}
