/*
 * Binds each IdeaAroundUser in the list to a recycled row: an avatar image or a coloured letter
 * circle, the like and sex icons, a green dot for logins in the last 24 hours, nickname, relative
 * time, like count, up to two idea words and a distance label. ViewHolder is stored in the row's
 * tag and looks up each child view only the first time it is asked for it. Every bind resets all
 * of these properties and reattaches the click listeners, so a recycled row shows only the current
 * user and its listeners act on that user. Tapping the avatar or letter circle opens a profile,
 * tapping the row opens a chat, and tapping the like button or the sex-and-like area sends a like
 * through OnLikeLiner.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelor.mindate.Config;
import com.quabelor.mindate.activity.BaseActivity;
import com.quabelor.mindate.activity.BaseSlideActivity;
import com.quabelor.mindate.activity.ChatMsgActivity;
import com.quabelor.mindate.activity.OtherProfileActivity;
import com.quabelor.mindate.activity.ProfileActivity;
import com.quabelor.mindate.bean.Constants;
import com.quabelor.mindate.custom.CircleView;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.fragments.IdeaFragment;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.LocateService;
import com.quabelor.mindate.service.UniversalImageLoaderOption;
import com.quabelor.mindate.util.StringUtils;
import com.quabelor.util.AndroidUtil;
import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 展示Idea fragment里面的用户列表(IdeaAroundUser表示)
 */
public class IdeaFragmentListAdapter extends ArrayAdapter<IdeaAroundUser> {

	public static final String TAG = IdeaFragmentListAdapter.class.getName();
	private LayoutInflater layoutInflater;
	private Context mContext;
	/**
	 * Width and height are both 65dp converted to pixels. They are appended to the avatar URL as
	 * "w/…/h/…" parameters after "?imageView/1/".
	 */
	private int width;
	private int height;
	/**
	 * Loaded from assets once per adapter, then applied to the name, idea, distance, time and
	 * like-count views on every bind.
	 */
	private Typeface tf;

	public IdeaFragmentListAdapter(Context context, List<IdeaAroundUser> data) {
		super(context, 0, data);
		layoutInflater = LayoutInflater.from(context);
		mContext = context;
		width = AndroidUtil.dpToPx(65, mContext);
		height = AndroidUtil.dpToPx(65, mContext);
		tf = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/mindate_default.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final IdeaAroundUser ideaUser = getItem(position);
		// Read again on every bind, then captured by the click listeners and passed on as the
		// "word" extra.
		final String word = Config.getString(Constants.USER_LAST_SELECTED_IDEA);
		ViewHolder viewHolder = null;
		// A null convertView means a new row is inflated and given a new holder. Otherwise the row
		// is recycled and already carries a holder in its tag. Because rows are reused, every
		// property set below must be set on each path, or values from an earlier user stay
		// visible.
		if (convertView == null) {
			convertView = layoutInflater
					.inflate(R.layout.item_fragmentidea_list, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ImageView headView = viewHolder.getPictureView();

		if (StringUtils.isNotEmpty(ideaUser.getHead_img())) {
			viewHolder.getNameImg().setVisibility(View.GONE);
			headView.setVisibility(View.VISIBLE);
			// The tag holds the exact sized URL that was requested. The letter-circle branch
			// resets it to null, so a recycled view does not keep an earlier user's URL.
			headView.setTag(ideaUser.getHead_img() + "?imageView/1/" + "w/"
					+ width + "/h/" + height);
			ImageLoader.getInstance().displayImage(
					ideaUser.getHead_img() + "?imageView/1/" + "w/" + width
							+ "/h/" + height, headView,
					UniversalImageLoaderOption.DEFAULT_ROUND_AVATAR_DISPLAY_OPTION);
		} else {
			headView.setVisibility(View.INVISIBLE);
			// All three colours come from the same call with the user's uuid.
			viewHolder.getNameImg().setStrokeColor(
					Util.randomColor(ideaUser.getUuid(), mContext));
			viewHolder.getNameImg().setBackgroundColor(
					Util.randomColor(ideaUser.getUuid(), mContext));
			viewHolder.getNameImg().setFillColor(
					Util.randomColor(ideaUser.getUuid(), mContext));
			viewHolder.getNameImg().setVisibility(View.VISIBLE);
			// A null or empty nickname falls back to the letter taken from "e".
			if (ideaUser.getNickname() != null
					&& !StringUtils.isEmpty(ideaUser.getNickname())) {
				viewHolder.getNameImg().setTitleText(
						Util.getNameFirstLetter(ideaUser.getNickname()));
			} else {
				viewHolder.getNameImg().setTitleText(
						Util.getNameFirstLetter("e"));
			}
			headView.setTag(null);
		}

		// Only 0 counts as not liked. Any other value shows the liked drawable.
		if (ideaUser.getIs_like() == 0) {
			viewHolder.getLikeBtn().setImageResource(R.drawable.like_0_idea);
		} else {
			viewHolder.getLikeBtn().setImageResource(R.drawable.like_1_idea);
		}
		// Prefixing "" turns the value into a string, so a null sex becomes "null" and matches
		// neither branch instead of throwing. In that case the icon is cleared.
		if (("" + ideaUser.getSex()).equals("M")) {
			viewHolder.getSex().setImageResource(R.drawable.icon_man_idea);
		} else if (("" + ideaUser.getSex()).equals("F")) {
			viewHolder.getSex().setImageResource(R.drawable.icon_woman_idea);
		} else {
			viewHolder.getSex().setImageDrawable(null);
		}
		viewHolder.getGreenImg().setVisibility(View.GONE);
		// The dot is visible only when login_time is non-null and isWithinOneDay accepts it. A
		// missing or unparseable time hides it.
		if (ideaUser.getLogin_time() == null
				|| isWithinOneDay(ideaUser.getLogin_time()) == false) {
			viewHolder.getGreenImg().setVisibility(View.GONE);
		} else {
			viewHolder.getGreenImg().setVisibility(View.VISIBLE);
		}
		viewHolder.getName().setText(ideaUser.getNickname());
		// getDistanceTime is called again at the separator check below, with the same arguments.
		viewHolder.getTime().setText(
				Util.getDistanceTime(ideaUser.getTime(), mContext,
						IdeaFragment.class.getName()));
		viewHolder.getLikeNum().setText(
				Util.transToThousand(ideaUser.getLike()));
		viewHolder.getLikeNum().setTypeface(tf);
		Idea[] ideas = ideaUser.getIdeas();

		// 刷新的时候会导致重复显示
		viewHolder.getIdea1().setText("");
		viewHolder.getIdea2().setText("");
		// At most two ideas are shown: ideas[0] goes to idea1 and, when there are two or more,
		// ideas[1] goes to idea2. Any further entries are ignored. Appending "" turns a null word
		// into the text "null".
		if (ideas != null && ideas.length != 0) {
			viewHolder.getIdea1().setText(ideas[0].getWord() + "");
			if (ideas.length != 1) {
				viewHolder.getIdea2().setText(ideas[1].getWord() + "");
			}
		}

		// The distance comes from LocateService, using the user's coordinates, the cached
		// location, the row position and the user object, and is converted to text.
		viewHolder.getDistance().setText(
				LocateService.getPointDistance(position,
						ideaUser.getLatitude(), ideaUser.getLongitude(),
						CacheService.getLocationInfo().getLatitude(),
						CacheService.getLocationInfo().getLongtitude(),
						ideaUser)
						+ "");
		// The text "world" hides both the distance and the separator line.
		if (viewHolder.getDistance().getText().equals("world")) {
			viewHolder.getDistance().setVisibility(View.GONE);
			viewHolder.getVerticalLineView().setVisibility(View.GONE);
		} else {
			viewHolder.getDistance().setVisibility(View.VISIBLE);
			viewHolder.getVerticalLineView().setVisibility(View.VISIBLE);
			// When the distance is shown, the separator stays visible only if the relative-time
			// text is non-empty.
			if(StringUtils.isEmpty(Util.getDistanceTime(ideaUser.getTime(),
					mContext, IdeaFragment.class.getName())))
			viewHolder.getVerticalLineView().setVisibility(View.GONE);
			else
				viewHolder.getVerticalLineView().setVisibility(View.VISIBLE);
		}

		// When the user's uuid equals the logged-in user's uuid, ProfileActivity starts for a
		// result with request code 20. That cast requires the context to be a BaseSlideActivity.
		// Any other user opens OtherProfileActivity with word, s_uuid and the serialized user.
		// Users without a uuid are ignored.
		viewHolder.getPictureView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ideaUser.getUuid() != null
						&& !StringUtils.isEmpty(ideaUser.getUuid())) {
					if( ideaUser.getUuid().equals(
								CacheService.getLoginUser().getUuid())){
					Intent intent = new Intent(mContext,
								ProfileActivity.class);
						((BaseSlideActivity) mContext).startActivityForResult(
								intent, 20);
					}else{

					Intent intent = new Intent(mContext,
							OtherProfileActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("word", word);
						bundle.putString("s_uuid", ideaUser.getUuid());
						bundle.putSerializable("userinfo", ideaUser);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
				}
			}
			}
		});

		// Repeats the avatar's click behaviour for the letter circle that replaces it when there
		// is no image.
		viewHolder.getNameImg().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (ideaUser.getUuid() != null
						&& !StringUtils.isEmpty(ideaUser.getUuid())) {
					if( ideaUser.getUuid().equals(
								CacheService.getLoginUser().getUuid())){
					Intent intent = new Intent(mContext,
								ProfileActivity.class);
						((BaseSlideActivity) mContext).startActivityForResult(
								intent, 20);
					}else{

					Intent intent = new Intent(mContext,
							OtherProfileActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("word", word);
						bundle.putString("s_uuid", ideaUser.getUuid());
						bundle.putSerializable("userinfo", ideaUser);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
				}
			}
			}
		});

		// The chat opens only for another user with a non-empty uuid. Tapping your own row does
		// nothing.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击条目跳转到聊天界面
				if (ideaUser.getUuid() != null
						&& !StringUtils.isEmpty(ideaUser.getUuid())
						&& !ideaUser.getUuid().equals(
								CacheService.getLoginUser().getUuid())) {
					Intent intent = new Intent(mContext, ChatMsgActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("head", ideaUser.getHead_img());
					bundle.putString("s_uuid", ideaUser.getUuid());
					bundle.putString("name", ideaUser.getNickname());
					bundle.putString("word", word);
					bundle.putSerializable("user", ideaUser);
					bundle.putString("from", "list");
					intent.putExtras(bundle);
					mContext.startActivity(intent);

				}

			}
		});

		// One listener instance is shared by the like button and the sex-and-like area, so a tap
		// on either has the same effect.
		OnLikeLiner likeListener = new OnLikeLiner(viewHolder, ideaUser,
				mContext);
		viewHolder.getLikeBtn().setOnClickListener(likeListener);
		viewHolder.getSexAndLike().setOnClickListener(likeListener);

		viewHolder.getName().setTypeface(tf);
		viewHolder.getIdea1().setTypeface(tf);
		viewHolder.getIdea2().setTypeface(tf);
		viewHolder.getDistance().setTypeface(tf);
		viewHolder.getTime().setTypeface(tf);
		return convertView;
	}

	// 登录时间是否在24小时以内
	private boolean isWithinOneDay(String loginTime) {
		// The string is parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone, and the
		// difference from now is compared with 86,400,000 ms. For a login 23 hours ago, 82,800,000
		// < 86,400,000, so the result is true. A time in the future gives a negative difference
		// and is also true. A parse failure prints the stack trace and returns false.
		Date curDate = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date userDate;
		try {
			userDate = df.parse(loginTime);
			long diff = curDate.getTime() - userDate.getTime();
				if (diff < 1000 * 60 * 60 * 24)
				return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each getter runs findViewById on the row root only on its first call and caches the result
	 * in its field. Later binds of the same recycled row reuse the cached views.
	 */
	private class ViewHolder {
		private View baseView;
		private TextView idea1;
		private TextView idea2;
		private TextView name;
		private TextView distance;
		private TextView time;
		private TextView likenum;
		private CircleView nameImg;
		private ImageView img;
		private ImageView sexIcon;
		private ImageButton likeBtn;
		private ImageView greenPoint;
		private View verticalLineView;
		private RelativeLayout sexAndLike;

		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}

		public TextView getIdea1() {
			if (this.idea1 == null) {
				this.idea1 = (TextView) this.baseView
						.findViewById(R.id.idea1_ideafragment);
			}
			return this.idea1;
		}

		public TextView getIdea2() {
			if (this.idea2 == null) {
				this.idea2 = (TextView) this.baseView
						.findViewById(R.id.idea2_ideafragment);
			}
			return this.idea2;
		}

		public ImageView getSex() {
			if (this.sexIcon == null) {
				this.sexIcon = (ImageView) this.baseView
						.findViewById(R.id.icon_sex_idea);
			}
			return this.sexIcon;
		}

		public View getVerticalLineView() {
			if (this.verticalLineView == null) {
				this.verticalLineView = this.baseView
						.findViewById(R.id.view_vertical_line);
			}
			return this.verticalLineView;
		}

		public ImageView getGreenImg() {
			if (this.greenPoint == null) {
				this.greenPoint = (ImageView) this.baseView
						.findViewById(R.id.login_green);
			}
			return this.greenPoint;
		}

		public CircleView getNameImg() {
			if (this.nameImg == null) {
				this.nameImg = (CircleView) this.baseView
						.findViewById(R.id.nameText_idea_profileimage);
			}
			return this.nameImg;
		}

		public ImageView getPictureView() {
			if (this.img == null) {
				this.img = (ImageView) this.baseView
						.findViewById(R.id.RoundImage_idea_profileimage);
			}
			return this.img;

		}

		public TextView getName() {
			if (this.name == null) {
				this.name = (TextView) this.baseView
						.findViewById(R.id.textview_idea_profilename);
			}
			return this.name;
		}

		public TextView getDistance() {
			if (this.distance == null) {
				this.distance = (TextView) this.baseView
						.findViewById(R.id.textview_idea_profiledistance);
			}
			return this.distance;
		}

		public TextView getTime() {
			if (this.time == null) {
				this.time = (TextView) this.baseView
						.findViewById(R.id.textview_idea_profiletime);
			}
			return this.time;
		}

		public TextView getLikeNum() {
			if (this.likenum == null) {
				this.likenum = (TextView) this.baseView
						.findViewById(R.id.textview_idea_profilelikenum);
			}
			return this.likenum;
		}

		public RelativeLayout getSexAndLike() {
			if (this.sexAndLike == null) {
				this.sexAndLike = (RelativeLayout) this.baseView
						.findViewById(R.id.sexAndLike);
			}
			return this.sexAndLike;
		}

		public ImageButton getLikeBtn() {
			if (this.likeBtn == null) {
				this.likeBtn = (ImageButton) this.baseView
						.findViewById(R.id.imagebutton_idea_profilelike);
			}
			return this.likeBtn;
		}

	}

	/**
	 * Keeps the holder, user and context of the row it was created for. Inside onClick the
	 * parameter v shadows the holder field, which is why the field is read as this.v.
	 */
	private class OnLikeLiner implements View.OnClickListener {
		private ViewHolder v = null;
		private IdeaAroundUser ideaUser = null;
		private Context mContext = null;

		public OnLikeLiner(ViewHolder v, IdeaAroundUser ideaUser,
				Context context) {
			this.v = v;
			this.ideaUser = ideaUser;
			this.mContext = context;
		}

		@Override
		public void onClick(View v) {
			if (ideaUser.getUuid() != null
					&& !StringUtils.isEmpty(ideaUser.getUuid())) {
				// A like is sent only while is_like is 0. It passes the logged-in user's uuid and
				// token, the like button, the count view and 1, and casts the context to
				// BaseActivity. Once is_like is no longer 0, this listener does nothing.
				if (ideaUser.getIs_like() == 0) {
					Util.Like(CacheService.getLoginUser().getUuid(),
							CacheService.getLoginUser().getToken(), ideaUser, "",
							(BaseActivity) mContext, this.v.getLikeBtn(), 1, this.v.getLikeNum());
				}
			}
		}
	}

}
