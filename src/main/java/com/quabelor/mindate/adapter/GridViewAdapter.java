/*
 * Builds each cell of the faces grid as a single centred TextView whose top drawable is the face's
 * image and whose text is its word, reusing recycled cells.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quabelor.mindate.model.Face;

import java.util.List;

/**
 * Faces grid of IdeaNoMatchActivity: each cell is the face's picture above its word.
 */
public class GridViewAdapter extends ArrayAdapter<Face> {

    public GridViewAdapter(Context context, List<Face> faces) {
        // Resource 0 is never inflated, since getView builds its cells itself.
        super(context, 0, faces);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is one this method made, so the cast to TextView holds.
        TextView cell = convertView == null ? new TextView(getContext()) : (TextView) convertView;
        cell.setGravity(Gravity.CENTER);
        cell.setCompoundDrawablesWithIntrinsicBounds(0, getItem(position).getImage(), 0, 0);
        cell.setText(getItem(position).getFaceID());
        return cell;
    }
}
