/*
 * Each row is built anew on every getView call: convertView is ignored, and a weighted
 * LinearLayout is filled from a fresh ExploreFragmentAdapter over that row's list. The add-idea
 * cell is re-dressed after it is built.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabelor.mindate.fragments.ExploreFragmentGrid;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.MostWantIdea;
import com.quabelor.util.PageUtil;
import com.alvaria.cn.R;

import java.util.List;

/**
 * Rows of three most wanted ideas. Each cell is an ExploreFragmentAdapter item; the blank item
 * that page 1 starts with is the "add idea" cell, which opens the fragment's add-idea popup.
 */
public class ExploreFragmentGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each inner list fills one row. The list is the caller's own, so the caller must call
     * notifyDataSetChanged after changing it.
     */
    private List<List<MostWantIdea>> rows;
    private ExploreFragmentGrid fragment;

    /**
     * The idea list and the page are not needed: the cells carry all they show.
     */
    public ExploreFragmentGridAdapter(Context context, List<List<MostWantIdea>> rows, List<Idea> ideaList,
            PageUtil pageUtil, ExploreFragmentGrid fragment) {
        this.context = context;
        this.rows = rows;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        // A weight sum of 3 with weight 1 per cell makes each cell a third of the width. A last
        // row of one or two cells leaves the rest empty rather than stretching.
        row.setWeightSum(3);
        ExploreFragmentAdapter cells = new ExploreFragmentAdapter(context, rows.get(position));
        for (int i = 0; i < cells.getCount(); i++) {
            View cell = cells.getView(i, null, row);
            // An empty or null word marks the add-idea cell; the image, label and count that the
            // cell adapter set are overwritten.
            if (TextUtils.isEmpty(cells.getItem(i).getWord())) {
                ((ImageView) cell.findViewById(R.id.RoundImage_explore_img)).setImageResource(R.drawable.add_picture);
                ((TextView) cell.findViewById(R.id.textview_explore)).setText(R.string.explore_add_idea);
                ((TextView) cell.findViewById(R.id.textview_explore_count)).setText("");
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.showPopMenu();
                    }
                });
            }
            // A width of 0 lets the weights share out the row's width.
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }
}
