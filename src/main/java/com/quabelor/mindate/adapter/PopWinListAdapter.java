/*
 * Shows Idea entries in a popup list, each row giving the idea's word and, when its total is
 * non-zero, that total in parentheses, with a font loaded from assets. The constructor reorders
 * the list it is given in place so that items flagged by isRed come first, and getView then reads
 * rows from that same list. Rows are reused through a ViewHolder stored as the view tag.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelor.mindate.model.Idea;
import com.alvaria.cn.R;

import java.util.ArrayList;
import java.util.List;

public class PopWinListAdapter extends ArrayAdapter<Idea>{
    public static final String TAG = PopWinListAdapter.class.getName();
    /**
     * Replaced in the constructor by the caller's list itself, so the reordering below also
     * changes the caller's list and the adapter's own items.
     */
    private List<Idea> mdata = new ArrayList<Idea>();

    private Typeface tf;

    public PopWinListAdapter(Context context, List<Idea> data){
        super(context, 0, data);

        mdata = data;
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/mindate_default.ttf");
        // move highlighted ideas to the front of the list
        for(int t = 0; t < mdata.size(); t++){
            if(mdata.get(t).isRed()){
                Idea temp = mdata.get(t);
                mdata.add(0,temp);
                mdata.remove(t+1);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_popwindowlist, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards the lookups below against an empty list.
        if(mdata.size() != 0){
            holder.getTextView().setText(mdata.get(position).getWord());
            holder.getTextView().setTypeface(tf);
            if(mdata.get(position).getTotal() != 0){
                // A total of 12 is shown as "(12)". A zero total shows no count.
                holder.getPeocountMideas().setText("("+mdata.get(position).getTotal()+")");
            }else {
                holder.getPeocountMideas().setText("");
            }
        }

        return convertView;
    }

    private class ViewHolder{
        private View baseView;
        private TextView peocountMideas;
        private TextView wordHistory;
        private ImageView greenPointIv;

        public ViewHolder(View v){
            this.baseView = v;
        }

        public TextView getTextView(){
            if(wordHistory == null){
                wordHistory = (TextView)baseView.findViewById(R.id.textview_onewordhistory);
            }
            return wordHistory;
        }

        public TextView getPeocountMideas(){
            if(peocountMideas == null){
                peocountMideas = (TextView)baseView.findViewById(R.id.tv_peocount_mideas);
            }
            return peocountMideas;
        }

        public ImageView getImageView(){
            if(greenPointIv == null){
                greenPointIv = (ImageView)baseView.findViewById(R.id.iv_green_point);
            }
            return  greenPointIv;
        }
    }
}
