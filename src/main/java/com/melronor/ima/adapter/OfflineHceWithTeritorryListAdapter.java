/*
 * Groups entries by territory the same way as the completed-list adapter: each outer row shows a
 * territory name above a nested vertical RecyclerView. That inner list gets a new
 * CompletedHceAdapter built from the group's list on every bind. It uses the same row layout and
 * the same CompletdHceWithTeritorry items, so both screens render the same data identically.
 */
package com.melronor.ima.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melronor.ima.pojo.CompletdHceWithTeritorry;
import com.windsonline.ima.R;

import java.util.ArrayList;

public class OfflineHceWithTeritorryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<CompletdHceWithTeritorry> list=new ArrayList<>();
    Context mContext;
    /**
     * Replaced on every bind, so it points only at the inner adapter of the last bound row.
     */
    CompletedHceAdapter adapter;

    public OfflineHceWithTeritorryListAdapter(ArrayList<CompletdHceWithTeritorry> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_completd_hce_with_teritorry, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).TVname.setText(list.get(position).getTeritorry_name());
            // Each group's entries are drawn with the completed-entry row layout, including its
            // alternating green backgrounds.
            adapter = new CompletedHceAdapter(list.get(position).getList(), mContext);
            ((ViewHolder) holder).mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            ((ViewHolder) holder).mRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView TVname;
        RecyclerView mRecyclerView;
        public ViewHolder(View view) {
            super(view);
            TVname=(TextView)view.findViewById(R.id.TVname);
            mRecyclerView=(RecyclerView)view.findViewById(R.id.mRecyclerView);

        }
    }

}
