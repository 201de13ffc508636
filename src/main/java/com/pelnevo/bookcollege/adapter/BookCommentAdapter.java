/*
 * Adapts a list of UserCommentInfo to comment rows. getView inflates book_comment_item only when
 * no recycled row is offered and caches the row's four views in a ViewHolder kept in the row's
 * tag. It then binds the avatar through ImageLoader and sets the name, time and content.
 * updateComments swaps the list reference without redrawing, so the caller must call
 * notifyDataSetChanged.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.model.UserCommentInfo;

import java.util.List;

/**
 * 书籍评论列表：头像、用户名、时间、内容
 */
public class BookCommentAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied, and must be non-null because getCount reads its size.
	 */
	private List<UserCommentInfo> comments;
	private LayoutInflater inflater;

	public BookCommentAdapter(Context context, List<UserCommentInfo> comments) {
		this.comments = comments;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 不通知刷新，由调用者调用 notifyDataSetChanged
	 */
	public void updateComments(List<UserCommentInfo> comments) {
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids carry no stable identity across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows skip inflation and lookups, and their holder comes back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.book_comment_item, null);
			holder.user_img = (ImageView) convertView.findViewById(R.id.book_comment_item_user_img);
			holder.user_name = (TextView) convertView.findViewById(R.id.book_comment_user_name);
			holder.time = (TextView) convertView.findViewById(R.id.book_comment_time);
			holder.info = (TextView) convertView.findViewById(R.id.book_comment_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		UserCommentInfo comment = comments.get(position);
		// Every bind sets the image and all three texts, so a recycled row shows none of its
		// earlier comment.
		ImageLoader.getInstance().displayImage(comment.getHeadUrl(), holder.user_img,
				MyApplication.commentImageOptions);
		holder.user_name.setText(comment.getUsername());
		holder.time.setText(comment.getTime());
		holder.info.setText(comment.getContent());
		return convertView;
	}

	class ViewHolder {
		private ImageView user_img;
		private TextView user_name, time, info;
	}
}
