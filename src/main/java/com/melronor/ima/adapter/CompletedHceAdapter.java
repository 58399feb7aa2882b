/*
 * Binds completed entries to rows that show an initial, a name line, a comma-joined address and a
 * date line with an optional collection id. Each bind reads fields straight from the list item at
 * that position. Rows alternate between light and dark green backgrounds by position parity, and
 * the initial's text takes the same color as its row's background.
 */
package com.melronor.ima.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melronor.ima.pojo.CompltedHceList;
import com.windsonline.ima.R;

import java.util.ArrayList;

public class CompletedHceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<CompltedHceList> list = new ArrayList<>();
    Context mContext;

    public CompletedHceAdapter(ArrayList<CompltedHceList> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_completed_hce_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).TVletter.setText(list.get(position).getName().substring(0, 1));
            ((ViewHolder) holder).TVname.setText(list.get(position).getName() + " " + list.get(position).getAffl());
            // Builds the location from up to three address parts, skipping any that is null, empty
            // or the literal text "null" in any case. Parts after the first get a leading comma,
            // and a period ends the string. For example, address1 "A", address2 "null" and
            // address3 "C" give "A,C.", and three missing parts give ".".
            String tempLocationName = "";
            if (list.get(position).getAddress1() != null && !list.get(position).getAddress1().equalsIgnoreCase("") && !list.get(position).getAddress1().equalsIgnoreCase("null"))
                tempLocationName = tempLocationName + list.get(position).getAddress1();
            if (list.get(position).getAddress2() != null && !list.get(position).getAddress2().equalsIgnoreCase("") && !list.get(position).getAddress2().equalsIgnoreCase("null"))
                tempLocationName = tempLocationName + "," + (list.get(position).getAddress2());
            if (list.get(position).getAddress3() != null && !list.get(position).getAddress3().equalsIgnoreCase("") && !list.get(position).getAddress3().equalsIgnoreCase("null"))
                tempLocationName = tempLocationName + "," + (list.get(position).getAddress3());
            tempLocationName = tempLocationName + ".";
            // A null or empty collection id leaves only the bracketed processed date and its
            // trailing spaces, e.g. "(D)    ".
            String collectionId = list.get(position).getCollection_id();
            ((ViewHolder) holder).TVlocation.setText(tempLocationName);
            ((ViewHolder) holder).TVdate.setText("(" + list.get(position).getProcessedOn() + ")    " + ((collectionId != null && !collectionId.equalsIgnoreCase("")) ? collectionId : ""));
            // Even positions (0, 2, ...) use light_green and odd ones use dark_green, so
            // neighbouring rows always differ.
            if (position % 2 == 0) {
                ((ViewHolder) holder).LAYbg.setBackgroundColor(mContext.getResources().getColor(R.color.light_green));
                ((ViewHolder) holder).TVletter.setTextColor(mContext.getResources().getColor(R.color.light_green));
            } else {
                ((ViewHolder) holder).LAYbg.setBackgroundColor(mContext.getResources().getColor(R.color.dark_green));
                ((ViewHolder) holder).TVletter.setTextColor(mContext.getResources().getColor(R.color.dark_green));
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView TVletter;
        TextView TVdate;
        TextView TVname;
        TextView TVlocation;
        LinearLayout LAYbg;

        public ViewHolder(View view) {
            super(view);
            TVletter = (TextView) view.findViewById(R.id.TVletter);
            TVdate = (TextView) view.findViewById(R.id.TVdate);
            TVname = (TextView) view.findViewById(R.id.TVname);
            TVlocation = (TextView) view.findViewById(R.id.TVlocation);
            LAYbg = (LinearLayout) view.findViewById(R.id.LAYbg);
        }
    }

}
