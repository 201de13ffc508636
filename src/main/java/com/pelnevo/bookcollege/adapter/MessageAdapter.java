/*
 * Shows a list of user messages, one row each with a title, time, content and a read marker chosen
 * from the message's read flag. Each getView call inflates a new row, ignoring convertView, and
 * the holder is used only during that call.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.model.UserMessageInfo;

import java.util.List;

public class MessageAdapter extends BaseAdapter{
	 private List<UserMessageInfo> list;
	 private Context context; 
	public MessageAdapter(Context context, List<UserMessageInfo> list){
		this.context=context;
		this.list=list;
	}
	@Override
	public int getCount() {
		
		return list.size();
	}
	/**
	 * Swaps the list reference without notifying the list; the caller must call
	 * notifyDataSetChanged.
	 */
	public void updateMessageList(List<UserMessageInfo> data) {
		this.list = data;
	}
	@Override
	public Object getItem(int position) {
		// Unlike getItemId, this returns the UserMessageInfo itself.
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=LayoutInflater.from(context).inflate(R.layout.user_message_item,null);
		ViewHolder viewHolder=new ViewHolder();
		viewHolder.message_title=(TextView)view.findViewById(R.id.message_title);
		viewHolder.message_time=(TextView)view.findViewById(R.id.message_time);
		viewHolder.message_content=(TextView)view.findViewById(R.id.message_content);
		viewHolder.user_message_isRead=(ImageView)view.findViewById(R.id.user_message_isRead);
		viewHolder.message_content.setText(list.get(position).getContent());
		viewHolder.message_time.setText(list.get(position).getTime());
		viewHolder.message_title.setText(list.get(position).getTitle());
		// A read flag of exactly "1" picks the user_speaker_r drawable; any other value picks
		// user_speaker.
		if(list.get(position).isRead().equals("1")){
			viewHolder.user_message_isRead.setBackgroundResource(R.drawable.user_speaker_r);
		}else{
			viewHolder.user_message_isRead.setBackgroundResource(R.drawable.user_speaker);
		}
		
		
		return view;
	}
	class ViewHolder{
		private TextView message_title;
		private TextView message_time;
		private TextView message_content;
		private ImageView user_message_isRead;
	}
  
}
