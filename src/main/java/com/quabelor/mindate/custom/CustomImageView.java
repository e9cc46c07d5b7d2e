/*
 * Holds one photo tile for a profile editor: the one-argument constructor inflates a layout with
 * the photo, a selection mark and a delete button, and the image setters push a resource or bitmap
 * into the photo while remembering it. The id, url and from-net flag are stored values that
 * HorizontalImg swaps between tiles when reordering and reads when deleting.
 */
package com.quabelor.mindate.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvaria.cn.R;

public class CustomImageView extends RelativeLayout {
	
	private ImageView img;
	private ImageButton mImageButton;
	private int resID;
	private Bitmap bitmap;
	private ImageView select;
	private String ImgId;
	private boolean isFromNet ;
	private boolean isSelect;
	private String imgUrl;
	
	public ImageView getSelect() {
		return select;
	}

	public void setSelect(ImageView select) {
		this.select = select;
	}

	public CustomImageView(Context context) {
		super(context);
		
		init();

	}

	/**
	 * Only the one-argument constructor calls init, so tiles made through these two constructors
	 * have null img, select and delete button until they are set.
	 */
	CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	private void init() {
		
		inflate(getContext(), R.layout.item_profile_editimage, this);
		select = (ImageView) this.findViewById(R.id.imageview_select_headicon);
		img = (ImageView) this.findViewById(R.id.imageview_profile_image);
		mImageButton = (ImageButton) this.findViewById(R.id.imagebutton_idea_imgdelete);
	}
	
	/**
	 * 图片id
	 * @return
	 */
	public String getImgId() {
		return ImgId;
	}

	public void setImgId(String imgId) {
		ImgId = imgId;
	}
	/**
	 * 是否是网络获取的图片
	 * @return
	 */
	public boolean isFromNet() {
		return isFromNet;
	}

	public void setFromNet(boolean isFromNet) {
		this.isFromNet = isFromNet;
	}

	public ImageView getImg() {
		return img;
	}

	public void setImg(ImageView img) {
		this.img = img;
	}

	public int getImgResource() {
		return resID;
	}

	public void setImgResource(int res) {
		img.setImageResource(res);
		resID = res;
	}

	public Bitmap getImgBitmap() {
		return bitmap;
	}

	public void setImgBitmap(Bitmap bm) {
		img.setImageBitmap(bm);
		bitmap = bm;
	}

	
	public void setIconVisibility(boolean visible) {

		if (visible) {
			mImageButton.setVisibility(View.VISIBLE);
		} else {
			// GONE drops the button's space entirely, unlike the idea rows, which keep it.
			mImageButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only frees a bitmap passed through setImgBitmap; an image set by resource id is untouched,
	 * and the isRecycled check makes repeat calls a no-op.
	 */
	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	public ImageButton getMImageButton() {
		return mImageButton;
	}

	public boolean isSelect() {
		return isSelect;
	}

	/**
	 * This flag is separate from the selection mark's visibility, which is what HorizontalImg
	 * checks.
	 */
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

}
