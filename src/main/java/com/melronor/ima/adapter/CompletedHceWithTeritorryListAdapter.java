/*
 * Shows completed entries grouped by territory, where each outer row holds the territory's name
 * above a nested vertical RecyclerView. On every bind a new CompletedHceAdapter is built over that
 * group's own list and attached to the row's inner list. Recycled rows therefore never keep a
 * previous group's entries.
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

public class CompletedHceWithTeritorryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<CompletdHceWithTeritorry> list = new ArrayList<CompletdHceWithTeritorry>();
    Context mContext;
    /**
     * Overwritten on each bind, so it refers only to the inner adapter of the most recently bound
     * row.
     */
    CompletedHceAdapter adapter;

    public CompletedHceWithTeritorryListAdapter(ArrayList<CompletdHceWithTeritorry> list, Context mContext) {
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
            TVname = (TextView) view.findViewById(R.id.TVname);
            mRecyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);

        }
    }

}
