/*
 * Fills list rows of the profile_childlist layout from IdeaAroundUser items, showing either a
 * remote avatar or, when the item has no avatar URL, a coloured circle with the nickname's first
 * letter, followed by the nickname and content in a font loaded from assets. getView reuses rows
 * through a ViewHolder kept as the row's tag, and each holder getter looks up its child view only
 * on first use. Before a row is bound, the item's uuid is overwritten with the uuid passed to the
 * constructor, so the circle colours are always computed from that single uuid.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelor.mindate.custom.CircleView;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.util.AndroidUtil;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 此类作用,用于进入他人资料时,我的动点
 */

public class OtherProfileAdapter extends ArrayAdapter<IdeaAroundUser> {

    /**
     * Created once from the constructor's context and used only when a fresh row must be inflated.
     */
    private LayoutInflater layoutInflater;
    /**
     * Avatar size in pixels, passed as the w and h values of the image URL; 65 dp is 130 px on a
     * density-2 screen.
     */
    private int width, height;
    private Context mContext;
    private Typeface tf;
    /**
     * Uuid copied into every item in getView, which makes it the colour seed for the letter
     * circles.
     */
    private String s_uuid;

    public OtherProfileAdapter(Context context, List<IdeaAroundUser> data, String uuid) {
        super(context, 0, data);

        layoutInflater = LayoutInflater.from(context);
        s_uuid = uuid;
        mContext = context;
        width = AndroidUtil.dpToPx(65, mContext);
        height = AndroidUtil.dpToPx(65, mContext);

        // Loaded once per adapter rather than per row, then applied to the name and detail texts.
        tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/mindate_default.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IdeaAroundUser proFileChatMessage = getItem(position);
        // This changes the list item itself, so the item keeps the constructor's uuid after the
        // row is drawn.
        proFileChatMessage.setUuid(s_uuid);
        ViewHolder viewholder = null;
        // A recycled row already carries its holder as a tag, so inflation and view lookup happen
        // only for new rows.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.profile_childlist, null);

            viewholder = new ViewHolder(convertView);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        ImageView headView = viewholder.getPictureView();
        // Resetting to the default drawable first stops a recycled row from showing the previous
        // user's avatar while the new one loads.
        headView.setImageResource(R.drawable.head_default);

        if (!TextUtils.isEmpty(proFileChatMessage.getHead_img())) {
            //因为存在复用的问题，这里要修改显示的状态
            viewholder.getNameImg().setVisibility(View.GONE);
            headView.setVisibility(View.VISIBLE);
            // With head_img "a.jpg" and 130 px, both the tag and the request URL become
            // "a.jpg?imageView/1/w/130/h/130"; the tag is cleared in the other branch so a
            // recycled row never keeps an old URL.
            headView.setTag(proFileChatMessage.getHead_img() + "?imageView/1/w/" + width + "/h/" + height);
            ImageLoader.getInstance().displayImage(proFileChatMessage.getHead_img()
                    + "?imageView/1/w/" + width + "/h/" + height, headView, UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
        } else {

            // INVISIBLE rather than GONE keeps the avatar's space in the layout while the letter
            // circle is drawn in its place.
            headView.setVisibility(View.INVISIBLE);
            viewholder.getNameImg().setStrokeColor(Util.randomColor(proFileChatMessage.getUuid(), mContext));
            viewholder.getNameImg().setBackgroundColor(Util.randomColor(proFileChatMessage.getUuid(), mContext));
            viewholder.getNameImg().setFillColor(Util.randomColor(proFileChatMessage.getUuid(), mContext));
            viewholder.getNameImg().setVisibility(View.VISIBLE);
            // The first letter of the nickname becomes the circle's text.
            viewholder.getNameImg().setTitleText(Util.getNameFirstLetter(proFileChatMessage.getNickname()));
            headView.setTag(null);
        }
        viewholder.getName().setText(proFileChatMessage.getNickname());
        viewholder.getName().setTypeface(tf);
        viewholder.getDetail().setText(proFileChatMessage.getContent());
        viewholder.getDetail().setTypeface(tf);

        return convertView;
    }

    /**
     * Wraps one row view and caches its children, so each findViewById runs at most once per row.
     */
    private class ViewHolder {
        private CircleView nameImg;
        private ImageView img;
        private TextView name;
        private TextView details;
        private View baseView;

        public ViewHolder(View baseView) {
            super();
            this.baseView = baseView;
        }

        public CircleView getNameImg() {
            // The lookup runs only on the first call; later calls return the cached view.
            if (nameImg == null) {
                nameImg = (CircleView) baseView.findViewById(R.id.profile_Limage);
            }
            return nameImg;
        }

        public ImageView getPictureView() {
            if (img == null) {
                img = (ImageView) baseView.findViewById(R.id.profile_Image);
            }
            return img;
        }

        public TextView getName() {
            if (name == null) {
                name = (TextView) baseView.findViewById(R.id.profile_listname);
            }
            return name;
        }

        public TextView getDetail() {
            if (details == null) {
                details = (TextView) baseView.findViewById(R.id.profile_listdetails);
            }
            return details;
        }
    }

}
