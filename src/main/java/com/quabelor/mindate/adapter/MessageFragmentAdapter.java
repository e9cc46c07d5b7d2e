/*
 * Binds each MessageEntity session to a recycled row showing the relative time, an avatar image or
 * coloured letter circle, the nickname, and a tip line with a message line chosen by the entity's
 * type. ViewHolder is kept in the row's tag and looks up each child view on first use. Listeners
 * are reattached on every bind so they capture the current entity. Tapping the row opens
 * ChatMsgActivity, while tapping the avatar or the letter circle opens OtherProfileActivity. Both
 * use the title_everyone string as the "word" extra.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelor.mindate.activity.ChatMsgActivity;
import com.quabelor.mindate.activity.OtherProfileActivity;
import com.quabelor.mindate.custom.CircleView;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.fragments.MessageFragment;
import com.quabelor.mindate.model.MessageEntity;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.AndroidUtil;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 显示Message fragment里面的session(MessageEntity表示)
 */
public class MessageFragmentAdapter extends ArrayAdapter<MessageEntity> {

	private Context mContext;
	private LayoutInflater layoutInflater;
	private int width;
	private int height;

	private Typeface tf;

	public MessageFragmentAdapter(Context context, List<MessageEntity> list) {
		super(context, 0, list);
		this.mContext = context;
		this.layoutInflater = LayoutInflater.from(this.mContext);
		// Both sides are 65dp in pixels. They are added to the avatar URL as "w/…/h/…" after
		// "?imageView/1/".
		width = AndroidUtil.dpToPx(65, mContext);
		height = AndroidUtil.dpToPx(65, mContext);
		tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/mindate_default.ttf");
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		final MessageEntity entity = getItem(pos);
		ViewHolder viewHolder = null;

		if (convertView == null) {

			convertView = this.layoutInflater.inflate(R.layout.item_message,
					null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The default drawable goes in first, so a recycled row does not keep the previous
		// session's picture while the new one loads or when the letter circle replaces it.
		viewHolder.getHeadImg().setImageResource(R.drawable.head_default);
		viewHolder.getTime().setText(
				Util.getDistanceTime(entity.getTime(), this.mContext,
						MessageFragment.class.getName()));
		viewHolder.getTime().setTypeface(tf);
		// 显示图片
		ImageView headView = viewHolder.getHeadImg();
		if (!TextUtils.isEmpty(entity.getHead_img())) {
			headView.setVisibility(View.VISIBLE);
			viewHolder.getCvUserPic().setVisibility(View.GONE);
			// The tag records the sized URL that was requested. The no-image branch clears it to
			// null.
			headView.setTag(entity.getHead_img() + "?imageView/1/" + "w/"
					+ width + "/h/" + height);
			ImageLoader.getInstance().displayImage(
					entity.getHead_img() + "?imageView/1/" + "w/" + width + "/h/"
							+ height, headView,
					UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
		} else {
			headView.setVisibility(View.INVISIBLE);
			viewHolder.getCvUserPic().setVisibility(View.VISIBLE);
			// All three colours come from the same call with the session's uuid.
			viewHolder.getCvUserPic().setStrokeColor(
					Util.randomColor(entity.getUuid(), this.mContext));
			viewHolder.getCvUserPic().setBackgroundColor(
					Util.randomColor(entity.getUuid(), this.mContext));
			viewHolder.getCvUserPic().setFillColor(
					Util.randomColor(entity.getUuid(), this.mContext));
			// The nickname is passed here as it is, with no fallback letter.
			viewHolder.getCvUserPic().setTitleText(
					Util.getNameFirstLetter(entity.getNickname()));
			headView.setTag(null);
		}

		viewHolder.getName().setText(entity.getNickname());
		viewHolder.getName().setTypeface(tf);

		// Type 1 shows the message_favour tip whether or not the content is empty, with the raw
		// content below it. Type 2 shows message_interest. Other types leave the tip and text
		// unchanged.
		if (entity.getType() == 1) {
			if (StringUtils.isNotEmpty(entity.getContent()))
				viewHolder.getTip().setText(
						this.mContext.getResources().getString(
								R.string.message_favour));
			else
				viewHolder.getTip().setText(
						this.mContext.getResources().getString(
								R.string.message_favour));
			viewHolder.getText().setText(entity.getContent());
		} else if (entity.getType() == 2) {
			viewHolder.getTip().setText(
					this.mContext.getResources().getString(
							R.string.message_interest));
			// Commas become separators, so "music,travel" is shown as "music | travel".
			String trans = entity.getContent().replaceAll(",", " | ");
			viewHolder.getText().setText("" + trans);

		}

		// 加载字体
		viewHolder.getTip().setTypeface(tf);
		viewHolder.getText().setTypeface(tf);

		// 设置事件
		viewHolder.getMainRly().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The whole row opens the chat. The session entity is passed as "user" and "from"
				// is set to "list".
				Intent intent = new Intent(MessageFragmentAdapter.this.mContext,
						ChatMsgActivity.class);
				intent.putExtra("head", entity.getHead_img());
				intent.putExtra("s_uuid", entity.getUuid());
				intent.putExtra("name", entity.getNickname());
				intent.putExtra("word", MessageFragmentAdapter.this.mContext
						.getResources().getString(R.string.title_everyone));
				intent.putExtra("user", entity);
				intent.putExtra("from", "list");
				MessageFragmentAdapter.this.mContext.startActivity(intent);

			}
		});
		// The letter circle and the avatar image open the same profile screen, because only one of
		// them is visible at a time.
		viewHolder.getCvUserPic().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MessageFragmentAdapter.this.mContext,
						OtherProfileActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("word", MessageFragmentAdapter.this.mContext
						.getResources().getString(R.string.title_everyone));
				bundle.putString("s_uuid", entity.getUuid());
				bundle.putSerializable("userinfo", entity);
				intent.putExtras(bundle);
				MessageFragmentAdapter.this.mContext.startActivity(intent);
			}
		});

		viewHolder.getHeadImg().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MessageFragmentAdapter.this.mContext,
						OtherProfileActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("word", MessageFragmentAdapter.this.mContext
						.getResources().getString(R.string.title_everyone));
				bundle.putString("s_uuid", entity.getUuid());
				bundle.putSerializable("userinfo", entity);
				intent.putExtras(bundle);
				MessageFragmentAdapter.this.mContext.startActivity(intent);
			}
		});
		return convertView;

	}

	/**
	 * Each getter runs findViewById on the row root only the first time and then returns the
	 * cached view. Recycled rows therefore reuse their lookups.
	 */
	public class ViewHolder {

		private View baseView;
		private RelativeLayout mainRly;
		private ImageView userPicIv;

		private TextView timeTv;
		private TextView nameTv;
		private TextView messageTv;
		private TextView tipTv;
		private CircleView userPicCv;

		public ViewHolder(View mBaseView) {
			this.baseView = mBaseView;
		}

		public RelativeLayout getMainRly() {

			if (this.mainRly == null) {
				this.mainRly = (RelativeLayout) this.baseView
						.findViewById(R.id.rly_main);
			}

			return this.mainRly;
		}

		public TextView getTime() {
			if (this.timeTv == null) {
				this.timeTv = (TextView) this.baseView
						.findViewById(R.id.tv_time);
			}
			return this.timeTv;
		}

		public TextView getTip() {
			if (this.tipTv == null) {
				this.tipTv = (TextView) this.baseView
						.findViewById(R.id.tv_tip);
			}
			return this.tipTv;
		}

		public CircleView getCvUserPic() {
			if (this.userPicCv == null) {
				this.userPicCv = (CircleView) this.baseView
						.findViewById(R.id.cv_user_pic);
			}
			return this.userPicCv;
		}

		public ImageView getHeadImg() {
			if (this.userPicIv == null) {
				this.userPicIv = (ImageView) this.baseView
						.findViewById(R.id.iv_user_pic);
			}
			return this.userPicIv;
		}

		public TextView getName() {

			if (this.nameTv == null) {
				this.nameTv = (TextView) this.baseView
						.findViewById(R.id.tv_user_name);
			}
			return this.nameTv;
		}

		public TextView getText() {
			if (this.messageTv == null) {
				this.messageTv = (TextView) this.baseView
						.findViewById(R.id.tv_message);
			}
			return this.messageTv;
		}
	}

}
