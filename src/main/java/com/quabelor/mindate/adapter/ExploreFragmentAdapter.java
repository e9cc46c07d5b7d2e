/*
 * Shows the most wanted ideas as rows with a round image, the idea word and its total count. Rows
 * are recycled through convertView, and each ViewHolder keeps the item it last showed. Tapping a
 * row saves that item's word as the last selected idea and asks the hosting activity to switch to
 * the idea fragment.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelor.mindate.activity.BaseSlideActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.fragments.IdeaFragment;
import com.quabelor.mindate.model.MostWantIdea;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ExploreFragmentAdapter extends ArrayAdapter<MostWantIdea> {
    private BaseSlideActivity activity;

    private LayoutInflater layoutInflater;
    private int width, height;

    public ExploreFragmentAdapter(Context context, List<MostWantIdea> objects) {
        super(context, 0, objects);

        // The cast requires a BaseSlideActivity context; any other context throws
        // ClassCastException here.
        activity = (BaseSlideActivity) context;

        layoutInflater = LayoutInflater.from(context);
        // Both values are appended to the image URL as its w and h query values.
        width = 65;
        height = 65;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_explore, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding on every call also replaces the holder's item, so a recycled row's click acts on
        // the item it now shows.
        holder.refreshData(getItem(position));

        return convertView;
    }

    private class ViewHolder implements View.OnClickListener {
        private View baseView;
        private ImageView img;
        private TextView exploreIdea, exploreIdeaCount;
        private MostWantIdea wantIdea;

        public ViewHolder(View v) {
            baseView = v;
            baseView.setOnClickListener(this);

            img = (ImageView) baseView.findViewById(R.id.RoundImage_explore_img);
            exploreIdea = (TextView) baseView.findViewById(R.id.textview_explore);
            exploreIdeaCount = (TextView) baseView.findViewById(R.id.textview_explore_count);
        }

        private void refreshData(MostWantIdea wantIdea) {
            this.wantIdea = wantIdea;
            if (!TextUtils.isEmpty(wantIdea.getHead_img())) {
                // For a head image "pic.jpg" the requested URL is pic.jpg?imageView/1/w/65/h/65;
                // the tag holds the same string passed to the loader.
                img.setTag(wantIdea.getHead_img() + "?imageView/1/w/" + width + "/h/" + height);
                ImageLoader.getInstance().displayImage(wantIdea.getHead_img() + "?imageView/1/w/" + width + "/h/" + height, img, UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
            } else {
                // An empty or null head image clears the tag, cancels a load still pending for
                // this recycled view, and shows the default picture.
                img.setTag(null);
                ImageLoader.getInstance().cancelDisplayTask(img);
                img.setImageResource(R.drawable.head_default);
            }

            exploreIdea.setText(wantIdea.getWord());
            exploreIdeaCount.setText(String.valueOf(wantIdea.getTotal()));
        }

        @Override
        public void onClick(View v) {
            // The word is saved first, then the fragment change is requested with no extra
            // argument.
            BaseApplication.saveLastSelectIdea(wantIdea.getWord());
            activity.changeFragmentAnOnResume(IdeaFragment.TAG, null);
        }
    }
}
