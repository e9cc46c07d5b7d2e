/*
 * Manages the photo strip of a profile editor. initData stores the tile list and fills the layout
 * with add-picture tiles that open a camera or gallery popup. The other methods wire the stored
 * CustomImageViews: a tap marks a tile as the head image and swaps it to the front of both the
 * strip and the ViewPager's image list. A delete tap posts to the server and, on success, drops
 * the tile and the image at the same index, so mdata and the pager's UserImage list are expected
 * to stay index-aligned.
 */
package com.quabelor.mindate.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.quabelor.http.HttpManger;
import com.quabelor.mindate.activity.ProfileActivity;
import com.quabelor.mindate.adapter.ProfileEditViewPagerAdapter;
import com.quabelor.mindate.bean.Lang;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.model.UserImage;
import com.quabelor.mindate.service.BaseService;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.PhotoService;
import com.quabelor.mindate.util.CollectionUtils;
import com.quabelor.util.AndroidUtil;
import com.quabelor.util.PhotoUtil;
import com.quabelor.util.UIUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alvaria.cn.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HorizontalImg extends LinearLayout {

	private List<CustomImageView> mdata = new ArrayList<CustomImageView>();
	private Context context;
	public static final String TAG = HorizontalImg.class.getName();
	private Dialog dialog;

	public HorizontalImg(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public HorizontalImg(Context context) {
		super(context);
		this.context = context;
	}
	/**
	 * Worked example: screenwidth 1080 gives 216px-wide tiles, 58dp tall, with a 1dp right gap.
	 * For 2 photos, add-picture tiles are inserted at child indexes 0, 1 and 2, and the one at
	 * index 2 (data.size()) is hidden.
	 */
	public void initData(List<CustomImageView> data, int screenwidth, int count) {
		mdata = data;
		int finalWidth = screenwidth / 5;
		LayoutParams lp = new LayoutParams(finalWidth, AndroidUtil.dpToPx(58, getContext()));
		lp.rightMargin = AndroidUtil.dpToPx(1, getContext());
		// Each tile is inserted at index j, ahead of any children already in the layout, and the
		// layout params passed to addView replace the WRAP_CONTENT ones set just before.
		for (int j = 0; j < data.size()+1; j++) {
			ImageView addPicView = new ImageView(context);
			addPicView.setImageResource(R.drawable.add_picture);
			addPicView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,AndroidUtil.dpToPx(58, getContext())));
			addPicView.setScaleType(ImageView.ScaleType.CENTER);
			addPicView.setBackgroundResource(R.color.trans_bg);
			// The tile at index 4 gets no right margin, so the fifth of the five width slots ends
			// flush.
			if (j == 4) {
				LayoutParams lastItem = new LayoutParams(finalWidth, AndroidUtil.dpToPx(58, getContext()));
				lastItem.rightMargin = AndroidUtil.dpToPx(0, getContext());
				this.addView(addPicView, j, lastItem);
			} else {
				this.addView(addPicView, j, lp);
			}
			getChildAt(j).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onItemClick(v);
				}
			});
			if (j == data.size()) {
				getChildAt(data.size()).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * 加号图标
	 * @param imageViews
	 */
	public void plusideavisi (List<CustomImageView> imageViews) {
		// Relies on the add tile sitting at the child index equal to the list size, as initData
		// arranges; with 3 photos it shows child 3.
		getChildAt(imageViews.size()).setVisibility(View.VISIBLE);
	}
	/**
	 * 加号图标消失
	 * @param imageViews
	 */
	public void plusideacancel (List<CustomImageView> imageViews) {
		// Same index rule as plusideavisi: hides child imageViews.size().
		getChildAt(imageViews.size()).setVisibility(View.GONE);
	}
	
/**
 * Builds a full-width popup anchored to the bottom of the screen with camera, gallery and cancel
 * buttons; each button dismisses the popup, and camera or gallery then starts its action.
 */
private void onItemClick(View v) {
	View view = LayoutInflater.from(context).inflate(R.layout.popwindow_camera,
			null);
	view.startAnimation(AnimationUtils.loadAnimation(context,
			R.anim.fade_in));

	final PopupWindow popWindow = new PopupWindow(view,
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	popWindow.setFocusable(true);
	popWindow.setOutsideTouchable(true);

	LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.pop);
	ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
			R.anim.push_bottom_in));

	// Outside touches dismiss the popup; returning false in both branches lets the popup's normal
	// touch handling continue.
	popWindow.setTouchInterceptor(new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				popWindow.dismiss();
				return false;
			}
			return false;
		}
	});

	popWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	Button takePhotoButton = (Button) view.findViewById(R.id.toCamera);
	takePhotoButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (popWindow.isShowing()) {
				popWindow.dismiss();
			}
			PhotoService.takeCamera(context);

		}
	});
	Button thumbButton = (Button) view.findViewById(R.id.toThumb);
	thumbButton.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (popWindow != null) {
				if (popWindow.isShowing()) {
					popWindow.dismiss();
				}
			}

			// The cast needs the view's context to be an Activity.
			PhotoUtil.pickPhoto((Activity) context);
		}
	});
	Button cancelButton = (Button) view.findViewById(R.id.cancel);
	cancelButton.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (popWindow != null) {
				if (popWindow.isShowing()) {
					popWindow.dismiss();
				}
			}

		}
	});
}

	/**
	 * The first tile never shows a delete icon.
	 */
	public void setDeleteIconVisibility(boolean v) {

		for (int j = 0; j < mdata.size(); j++) {
			// With v true and three tiles, tiles 1 and 2 show delete icons and tile 0 keeps its
			// icon hidden.
			mdata.get(j).setIconVisibility(v && j > 0);
		}
	}

	public void setOnDeleteItemListener(final List<UserImage> list,final ViewPager viewPager,final ProfileEditViewPagerAdapter adapter,final CircleView nohead,final User user) {
		for (final CustomImageView customImageView : mdata) {
			customImageView.findViewById(R.id.imagebutton_idea_imgdelete).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Index found at click time, so earlier deletions are accounted for.
					int position = mdata.indexOf(customImageView);
					deletePhoto(customImageView.getImgId(), position,viewPager,list,adapter,nohead,user);
				}
			});
			
		}
		
	}
	
	/**
	 * Removes the tap-to-select behaviour set by setOnItemDisplayListen.
	 */
	public void cancelItemDisplayListen(final ViewPager viewPager) {
		for (final CustomImageView customImageView : mdata) {
			customImageView.setOnClickListener(null);
		}
	}
	
	public void setOnItemDisplayListen(final ViewPager viewPager) {
		for (final CustomImageView customImageView : mdata) {
			customImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onImageSelected(v,viewPager,customImageView);
				}
			});
			
		}
		
	}
	
	/**
	 * Moves the selection mark to the tapped tile, hands its id and url to the hosting
	 * ProfileActivity (the context must be one), then resort moves the tile to the front.
	 */
	private void onImageSelected(View v, ViewPager viewPager,CustomImageView customImageView) {
		for (int i = 0;i<mdata.size();i++) {
			mdata.get(i).getSelect().setVisibility(ImageView.INVISIBLE);
		}
		customImageView.getSelect().setVisibility(ImageView.VISIBLE);
		((ProfileActivity)context).setUserHeadImgId(customImageView.getImgId());
		((ProfileActivity)context).setUserHeadImgUrl(customImageView.getImgUrl());
		resort(viewPager);
	}
	
	private void resort(ViewPager viewPager){
		if (!CollectionUtils.isEmpty(mdata)) {
			int current = getCurrentImgPosition();
			// Only a selected tile past index 0 triggers a swap; no selection (-1) or the first
			// tile already selected leaves the order alone. Example: selecting tile 2 swaps tiles
			// 0 and 2 in the strip and entries 0 and 2 in the pager list, then shows page 0.
			if (current >= 0 && current != 0) {
				exchangeCustomImages(current);
				ProfileEditViewPagerAdapter adapter = (ProfileEditViewPagerAdapter) viewPager.getAdapter();
				// 在原来viewPager的adapter里面重新排序数据
				// 1.获取原来的数据集
				List<UserImage> userImages = adapter.getUserImageList();
				// 2.交换两个userImage
				UserImage firstImg = userImages.get(0);
				UserImage currentImg = userImages.get(current);
				userImages.set(0, currentImg);
				userImages.set(current, firstImg);
				// 3.设置进adapter
				adapter.setUserImageList(userImages);
				// A fresh adapter is set, not only the list updated, so the pager rebuilds its
				// pages from the swapped order.
				ProfileEditViewPagerAdapter newAdapter = new ProfileEditViewPagerAdapter(context,
						userImages);
				viewPager.setAdapter(newAdapter);
				viewPager.setCurrentItem(0);
				
			}
		}
	}
	
	/**
	 * Swaps bitmap, url and id between tile 0 and tile current, leaving the tile views themselves
	 * in place, then puts the selection mark on tile 0, where the chosen image now sits. Both
	 * photos must hold a BitmapDrawable or the casts fail.
	 */
	private void exchangeCustomImages(int current) {
		// 1.保存第一个图片的属性
					Bitmap firstBitmap = ((BitmapDrawable) mdata.get(0).getImg()
							.getDrawable()).getBitmap();
					String firstImgUrl = mdata.get(0).getImgUrl();
					String firstImgId = mdata.get(0).getImgId();

					// 2.保存当前图片的属性
					Bitmap currentBitmap = ((BitmapDrawable) mdata.get(current).getImg()
							.getDrawable()).getBitmap();
					String currentImgUrl = mdata.get(current).getImgUrl();
					String currentImgId = mdata.get(current).getImgId();

					// 3.将当前图片属性赋值给第一张图片
					mdata.get(0).setImgBitmap(currentBitmap);
					mdata.get(0).setImgUrl(currentImgUrl);
					mdata.get(0).setImgId(currentImgId);

					// 4.将第一张图片的属性赋值给当前图片
					mdata.get(current).setImgBitmap(firstBitmap);
					mdata.get(current).setImgUrl(firstImgUrl);
					mdata.get(current).setImgId(firstImgId);

					for (int i = 0; i < mdata.size(); i++) {
						mdata.get(i).getSelect().setVisibility(ImageView.INVISIBLE);
					}
					mdata.get(0).getSelect().setVisibility(ImageView.VISIBLE);
	}
	/**
	 * 获取当前选中的是第几个自定义图片，没有选中时返回-1
	 * @return
	 */
	private int getCurrentImgPosition() {
		int current = -1;
		// Returns the first tile whose mark is VISIBLE; any later visible marks are not seen.
		for (int i = 0; i < mdata.size(); i++) {
			CustomImageView customImageView = mdata.get(i);
			if (customImageView.getSelect().getVisibility() == View.VISIBLE) {
				current = i;
				break;
			}
		}
		return current;
	}

	/**
	 * Shows the loading dialog, then posts the login uuid, token, language and photo id.
	 */
	private void deletePhoto(String imgId,final int position,final ViewPager viewPager,final List<UserImage> list,final ProfileEditViewPagerAdapter adapter,final CircleView noHead, final User user) {
		showHoldLoading();
		RequestParams params = new RequestParams();
		params.addBodyParameter("uuid", CacheService.getLoginUser().getUuid());
		params.addBodyParameter("token", CacheService.getLoginUser().getToken());
		params.addBodyParameter("lang", Lang.current().getType());
		params.addBodyParameter("photoid", imgId);
		HttpManger.HttpSend(context, HttpRequest.HttpMethod.POST, BaseService.SERVER_URL
				+ "/user/delPhoto", params, new RequestCallBack<String>() {
			
			@Override
			public boolean onBeforeSuccess() {
				if (null == context) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				// 更新本地数据
				try {
					JSONObject object = new JSONObject(responseInfo.result);
					// Only code "200" means the server deleted the photo; any other code or bad
					// JSON leaves the photo in place.
					if (object.getString("code").equals("200")) {
						// removeView runs before mdata.remove, so mdata.get(position) still refers
						// to the deleted tile; the UserImage list is trimmed at the same index.
						removeView(mdata.get(position));
						
						list.remove(list.get(position));
						
						// With no photos left, a placeholder is shown instead, colored from the user's uuid
						// and titled with the nickname's first letter.
						if (list.size() == 0) {
							viewPager.setVisibility(View.INVISIBLE);
							noHead.setVisibility(View.VISIBLE);
							noHead.setStrokeColor(Util.randomColor(
											user.getUuid(), context));
							noHead.setBackgroundColor(Util
									.randomColor(
											user.getUuid(), context));
							noHead.setFillColor(Util
									.randomColor(
											user.getUuid(), context));
							noHead.setTitleText(Util.getNameFirstLetter(user.getNickname()));
							list.clear();
						}
						// The pager may hold a newer adapter than the one passed in (resort sets one).
						viewPager.getAdapter().notifyDataSetChanged();
						// Dropped last, so position stays valid for every step above.
						mdata.remove(position);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Closes the dialog whatever the code or parse outcome.
				hideHoldLoading();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Both the toast and the dismissal depend on context being set.
				if (context != null) {
					UIUtil.toast(
							context,
							getResources()
									.getText(R.string.netword_fail)
									.toString());
					hideHoldLoading();
				}
			}
		}, true);
	}

	/**
	 * Builds a new non-cancelable dialog on each call; hideHoldLoading only dismisses the most
	 * recent one, so calls must pair.
	 */
	public void showHoldLoading() {
		dialog = new Dialog(context, R.style.dialog_loaing);
		View viewToLoad = LayoutInflater.from(context).inflate(
				R.layout.global_loading_dialog, null);
		dialog.setContentView(viewToLoad);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void hideHoldLoading() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
