/*
 * Lists a user's past ideas, one row each with time, content, like count and a like button whose
 * icon follows is_like. Rows are recycled through convertView and a ViewHolder that looks up child
 * views lazily. Tapping the button on an idea not yet liked hands the idea, the login uuid and
 * token, the context cast to BaseActivity and this adapter to Util.Like; ideas already liked
 * ignore the tap.
 */
package com.quabelor.mindate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quabelor.mindate.activity.BaseActivity;
import com.quabelor.mindate.custom.Util;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.util.FuncUtil;
import com.alvaria.cn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史idea的信息显示的adapter
 * 
 */
public class IdeaHistoryAdapter extends ArrayAdapter<IdeaAroundUser> {
	/**
	 * The initial empty list is replaced by the same objects list given to super.
	 */
	private List<IdeaAroundUser> list=new ArrayList<IdeaAroundUser>();
	private Context mContext;
	public IdeaHistoryAdapter(Context context,
			List<IdeaAroundUser> objects) {
		super(context,0, objects);
		list=objects;
		mContext=context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final IdeaAroundUser ideaAroundUser = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_ideahistory, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only is_like 1 gets the filled icon and any other value the empty one, so a recycled row
		// never keeps the previous item's icon.
		if(ideaAroundUser.getIs_like()==1)
			holder.getLikeBtn().setImageResource(R.drawable.icon_favorites_1);
		else
            holder.getLikeBtn().setImageResource(R.drawable.icon_favorites);
		holder.getTime().setText(FuncUtil.timeToText(ideaAroundUser.getTime()));
		holder.getContent().setText(ideaAroundUser.getContent());
		// c_like is a string; parseInt throws NumberFormatException unless it holds a whole
		// number, for example on null or "12a".
		holder.getLikenum().setText(Util.transToThousand(Integer.parseInt(ideaAroundUser.getC_like())));
		// A new listener is set on every bind, replacing the previous item's, so the tap acts on
		// the idea the row now shows.
		holder.getLikeBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ideaAroundUser.getIs_like()==0){
					// The cast needs mContext to be a BaseActivity, or the tap throws
					// ClassCastException.
					Util.Like(CacheService.getLoginUser().getUuid(),CacheService.getLoginUser().getToken(),ideaAroundUser,String.valueOf(ideaAroundUser.getId()),(BaseActivity)mContext,null,0,null,IdeaHistoryAdapter.this);
				}
			}
		});
		
		return convertView;
	}

	private class ViewHolder {
		private View baseView;

		private ImageButton like_icon;// 点赞图标按钮
		private TextView time, content, likenum;// 时间，内容，点赞数量

		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}

		public ImageButton getLikeBtn() {
			if (like_icon == null) {
				like_icon = (ImageButton) baseView
						.findViewById(R.id.imagebutton_ideahistory_like);
			}
			return like_icon;
		}

		public TextView getTime() {
			if (time == null) {
				time = (TextView) baseView
						.findViewById(R.id.textview_ideahistory_time);
			}
			return time;
		}

		public TextView getContent() {
			if (content == null) {
				content = (TextView) baseView
						.findViewById(R.id.textview_ideahistory_content);
			}
			return content;
		}

		public TextView getLikenum() {
			if (likenum == null) {
				likenum = (TextView) baseView
						.findViewById(R.id.textview_ideahistory_likenum);
			}
			return likenum;
		}
	}
}
