/*
 * Backs a ViewPager with one square, screen-wide ImageView per UserImage, loading each image from
 * its URL over a gray placeholder. setUserImageList swaps the list and calls notifyDataSetChanged,
 * and because getItemPosition reports every page as gone, the pager discards all pages and asks
 * instantiateItem for fresh ones. Pages are created on demand and removed again in destroyItem.
 * The context must be an Activity, because instantiateItem casts it to one to measure the screen.
 */
package com.quabelor.mindate.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quabelor.mindate.model.UserImage;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.mindate.util.CollectionUtils;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.AndroidUtil;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProfileEditViewPagerAdapter extends PagerAdapter {

    private static final String TAG = ProfileEditViewPagerAdapter.class.getName();

    private Context mContext;

    private List<UserImage> mdata;

    public ProfileEditViewPagerAdapter(Context context, List<UserImage> data) {
        this.mdata = data;
        this.mContext = context;
    }

    public List<UserImage> getUserImageList(){
        return this.mdata;
    }

    public void setUserImageList(List<UserImage> imageList){
        this.mdata = imageList;
        // getItemPosition reports every page as gone, so pages already created are rebuilt from
        // the new list.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt after a change, so none keeps an image of the old list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return this.mdata.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page object is the ImageView itself, as returned by instantiateItem.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Both sides use the screen width, so every page is a square; on a 1080 px wide screen it
        // is 1080 by 1080.
        int width = AndroidUtil.getScreenWidth((Activity) mContext);
        int height = AndroidUtil.getScreenWidth((Activity) mContext);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(width, height);
        imageView.setLayoutParams(imageParams);
        imageView.setImageResource(R.color.profile_img_gray);

        // Because getCount equals the list size, position is always below the size and the modulo
        // returns position unchanged.
        UserImage userImage = mdata.get(position % mdata.size());
        String imgUrl = userImage.getImage_url();
        if (StringUtils.isNotEmpty(imgUrl)) {
            // The tag holds the same URL handed to the image loader for this view.
            imageView.setTag(imgUrl);
            ImageLoader.getInstance().displayImage(imgUrl, imageView, UniversalImageLoaderOption.DEFAULT_DISPLAY_OPTION);
        }

        // 设置默认图片 no_avatar
        if(CollectionUtils.isEmpty(mdata)){
            imageView.setImageResource(R.drawable.icon_noavatar);
        }

        ((ViewPager) container).addView(imageView, 0, imageParams);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        ((ViewPager)container).removeView((View) object);
    }
}
