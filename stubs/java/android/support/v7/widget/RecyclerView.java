/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView: a small working
 * replacement on the framework, written for this project. A divider-less ListView that shows a
 * RecyclerView.Adapter through a BaseAdapter bridge (view holders are created once per row view
 * and re-bound), in reverse order for a reversed LinearLayoutManager. With a height left open by
 * its parent (as inside a list row) it measures all its rows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.IdentityHashMap;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The row's current adapter position, following later inserts and removals. */
        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyItemInserted(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.shiftPositions(position, 1);
            }
        }

        public final void notifyItemRemoved(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.shiftPositions(position, -1);
            }
        }
    }

    private Adapter<ViewHolder> mAdapter;
    private LayoutManager mLayoutManager;
    private final IdentityHashMap<View, ViewHolder> mHolders = new IdentityHashMap<>();
    private final BaseAdapter mBridge = new BaseAdapter() {
        @Override
        public int getCount() {
            return mAdapter.getItemCount();
        }

        @Override
        public Object getItem(int row) {
            return null;
        }

        @Override
        public long getItemId(int row) {
            return row;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : mHolders.get(convertView);
            if (holder == null) {
                // The viewType is always 0 here, where the library passes the adapter's
                // getItemViewType for the row.
                holder = mAdapter.onCreateViewHolder(RecyclerView.this, 0);
                mHolders.put(holder.itemView, holder);
            }
            holder.mPosition = isReversed() ? getCount() - 1 - row : row;
            mAdapter.onBindViewHolder(holder, holder.mPosition);
            return holder.itemView;
        }
    };

    public RecyclerView(Context context) {
        super(context);
        setDivider(null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDivider(null);
    }

    /**
     * Only reverseLayout is read, so a HORIZONTAL LinearLayoutManager still gives a vertical list
     * in this stub, unlike the library.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        setStackFromBottom(isReversed());
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter<? extends ViewHolder> adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = (Adapter<ViewHolder>) adapter;
        mHolders.clear();
        if (mAdapter == null) {
            super.setAdapter(null);
            return;
        }
        mAdapter.mRecyclerView = this;
        super.setAdapter(mBridge);
    }

    private boolean isReversed() {
        return mLayoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) mLayoutManager).getReverseLayout();
    }

    /** Keeps holder positions current after an insert (+1) or removal (-1), then re-lays out. */
    void shiftPositions(int position, int delta) {
        for (ViewHolder holder : mHolders.values()) {
            if (delta < 0 && holder.mPosition == position) {
                holder.mPosition = NO_POSITION;
            } else if (holder.mPosition >= position) {
                holder.mPosition += delta;
            }
        }
        // Every row is re-bound, where the library's notifyItemInserted and notifyItemRemoved
        // re-bind only the changed item and animate it.
        mBridge.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
