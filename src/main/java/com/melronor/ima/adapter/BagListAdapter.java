/*
 * Lists bags in a RecyclerView, one row per BagList entry, each showing the bag's code and a color
 * swatch. The swatch hex comes from matching the bag's color code against colorList, with a fixed
 * fallback when nothing matches. Only the first row differs in background: it gets the black
 * bottom-stroke shape, and every later row gets the ash one. Taps on a row's delete icon reach the
 * ItemDelete callback with the bag and its current adapter position. Only the two fragment
 * constructors set that callback, so an adapter built with the first constructor ignores the taps.
 */
package com.melronor.ima.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melronor.ima.fragments.HCEBagDetailsFragment;
import com.melronor.ima.pojo.BagList;
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.ArrayList;
import java.util.List;

public class BagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes show up once it
     * notifies the adapter.
     */
    ArrayList<BagList> list = new ArrayList<>();
    Context mContext;
    ItemDelete mItemDelete;
    /**
     * The two-argument constructor leaves this as the empty list, and then every swatch takes the
     * fallback color.
     */
    List<ColorList> colorList = new ArrayList<ColorList>();

    public BagListAdapter(ArrayList<BagList> list, Context mContext, List<ColorList> colorList) {
        this.list = list;
        this.mContext = mContext;
        this.colorList = colorList;
    }

    /**
     * Reads the context from the fragment's activity, so the fragment must be attached when this
     * runs.
     */
    public BagListAdapter(ArrayList<BagList> list, HCEBagDetailsFragment mItemDelete) {
        this.list = list;
        mContext = mItemDelete.getActivity();
        this.mItemDelete = mItemDelete;
    }


    public BagListAdapter(ArrayList<BagList> list, HCEBagDetailsFragment mItemDelete, List<ColorList> colorList) {
        this.list = list;
        mContext = mItemDelete.getActivity();
        this.colorList = colorList;
        this.mItemDelete = mItemDelete;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_bags, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).TVname.setText(list.get(position).getCode());
            ((ViewHolder) holder).TVbagbox.setBackgroundColor(Color.parseColor(getColorCodeFromList(list.get(position).getColor())));

            try {
                if (position == 0) {
                    Drawable mDrawable = ContextCompat.getDrawable(mContext, R.drawable.shape_solid_white_bottom_strock_black);
                    ((ViewHolder) holder).LAYbg.setBackground(mDrawable);
                } else {
                    Drawable mDrawable = ContextCompat.getDrawable(mContext, R.drawable.shape_solid_white_bottom_strock_ash);
                    ((ViewHolder) holder).LAYbg.setBackground(mDrawable);
                }
            } catch (Exception e) {
                LogUtils.e("Exception", e.getMessage());
            }
        }
    }

    /**
     * Scans colorList in order and returns the hex of the first entry whose code matches, ignoring
     * case, so a bag color "ab" matches an entry coded "AB".
     */
    private String getColorCodeFromList(String colorCode) {
        for (ColorList color : colorList) {
            if (color.getCode().equalsIgnoreCase(colorCode))
                return color.getHex();
        }

        // Returned when colorList is empty or no entry's code matches.
        return "#357542";
    }


    /**
     * Implemented by the fragment passed to the constructors, which receives the tapped bag and
     * the position it was read from.
     */
    public interface ItemDelete {
        public void onDelete(BagList mBagList, int position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView TVbagbox;
        TextView TVname;
        ImageView BTNdeletel;
        LinearLayout LAYbg;

        public ViewHolder(View view) {
            super(view);
            TVbagbox = (TextView) view.findViewById(R.id.TVbagbox);
            TVname = (TextView) view.findViewById(R.id.TVname);
            BTNdeletel = (ImageView) view.findViewById(R.id.BTNdelete);
            LAYbg = (LinearLayout) view.findViewById(R.id.LAYbg);
            BTNdeletel.setOnClickListener(this);

        }

        @Override
        public void onClick(View mView) {
            // getAdapterPosition is read at tap time so the reported index follows later inserts
            // and removals rather than the bind-time position. A row being removed has no position,
            // and an adapter made without a delete callback has no one to report to.
            if(list !=null && list.size()>0 && mItemDelete != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mItemDelete.onDelete(list.get(getAdapterPosition()), getAdapterPosition());
            }
        }
    }
}
