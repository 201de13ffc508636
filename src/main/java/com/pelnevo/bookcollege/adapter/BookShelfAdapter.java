/*
 * Binds downloaded and downloading books to shelf rows. Each row shows a cover, a name, a trial
 * badge and a download state, plus a delete button that appears only in edit mode. The hosting
 * screen supplies the list and a Handler, and swaps data through updateBooks. Deleting a book
 * first asks for confirmation. It then posts message 1, carrying the row position and book id, to
 * that Handler, and removes the download task, the user's database row and the local file. getItem
 * and getItemId both return the position itself.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.database.DownloadDB;
import com.pelnevo.bookcollege.model.DownloadModel;
import com.pelnevo.bookcollege.offline.ServiceManager;
import com.pelnevo.bookcollege.offline.StorageUtils;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.DialogAlert;
import com.pelnevo.bookcollege.ui.WheelProgressbar;
import com.pelnevo.bookcollege.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookShelfAdapter extends BaseAdapter
{
	/**
	 * When true, every row shows its delete button; when false, rows hide it and have any running
	 * animation cleared.
	 */
	private boolean isShow;
	private List<DownloadModel> books = new ArrayList<DownloadModel>();
	private Context context;
	private Handler mHandler;
	private LayoutInflater inflater;
	private DialogAlert dialog;
	/**
	 * User id used for the database delete; whenever it is not empty it must parse as an integer.
	 */
	private String uid;
	private ServiceManager serviceManager;
	private DownloadDB downloadDB;
	/**
	 * Written on every getView call and read only within that call, so it holds the status of the
	 * row bound last.
	 */
	private int downloadSataus;

	/**
	 * An empty uid is taken from the stored user; with no user logged in the delete flow skips the
	 * database row.
	 */
	public BookShelfAdapter(Context context, List<DownloadModel> downloadList, boolean isShow, Handler mHandler, String uid)
	{
		this.context = context;
		this.books = downloadList;
		this.isShow = isShow;
		this.mHandler = mHandler;
		this.inflater = LayoutInflater.from(context);
		this.uid = uid;
		// 当前没有登录
		if (uid.equals("")) 
		{
			this.uid = new UserSP(context).getUserID();
		}
		this.serviceManager = ServiceManager.getInstance(context);
		this.downloadDB = DownloadDB.getInstance(context);
	}

	/**
	 * Replaces the list reference and the edit mode without notifying the list; the caller must
	 * call notifyDataSetChanged for the rows to redraw.
	 */
	public void updateBooks(List<DownloadModel> data, boolean isShow)
	{
		this.books = data;
		this.isShow = isShow;
	}

	/**
	 * Changes only the edit mode; as with the other overload, the caller triggers the redraw.
	 */
	public void updateBooks(boolean isShow)
	{
		this.isShow = isShow;
	}

	@Override
	public int getCount() 
	{
		return books.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the boxed position, not the DownloadModel, so callers look the model up in their
		// own list.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// 获取当前item
		final DownloadModel downloadModel = books.get(position);
		final String url = downloadModel.getUrl();

		final viewHolder holder;
		{
			// A new row is inflated and a fresh holder built on every call, ignoring convertView,
			// so nothing from a previously shown book can carry over into this row.
			holder = new viewHolder();
			convertView = inflater.inflate(R.layout.layout_collect_item, null);
							
			holder.imgBtn_delete = (ImageButton) convertView.findViewById(R.id.imgBtn_delete);
			holder.iv_collect = (ImageView) convertView.findViewById(R.id.iv_collect);
			holder.tv_collect_book = (TextView) convertView.findViewById(R.id.tv_collect_book);
			holder.iv_trial = (ImageView) convertView.findViewById(R.id.iv_trial);
			holder.rlyt_ebook_mask = (RelativeLayout) convertView.findViewById(R.id.rlyt_ebook_mask);
			holder.progress_ebook_download = (WheelProgressbar) convertView.findViewById(R.id.progress_ebook_download);
			holder.tv_collect_book_download = (TextView) convertView.findViewById(R.id.tv_collect_book_download);
			
			// 加载图片
			ImageLoader.getInstance().displayImage(books.get(position).getBookCover(), holder.iv_collect, MyApplication.bookImageOptions);
			// 记录tag 付给item
			convertView.setTag(url);
		}

		if (isShow)
		{
			holder.imgBtn_delete.setVisibility(View.VISIBLE);
		} 
		else
		{
			convertView.clearAnimation();
			holder.imgBtn_delete.setVisibility(View.GONE);
		}
		
		int version = books.get(position).getBookVersion();
		// Version 0 marks the book with the trial badge; any other version hides it.
		if (version == 0)
		{
			holder.iv_trial.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.iv_trial.setVisibility(View.GONE);
		}
		
		// Statuses 0 and 3 only set the label, while 1 and 2 also show the progress mask; any
		// other value leaves the label and the mask as the layout defines them.
		downloadSataus = downloadModel.getDownloadStatus();
		if (downloadSataus == 0)
		{
			holder.tv_collect_book_download.setText(context.getResources().getString(R.string.undownload));
		}
		else if (downloadSataus == 1)
		{
			holder.rlyt_ebook_mask.setVisibility(View.VISIBLE);
			holder.progress_ebook_download.setText(downloadModel.getProgress() + "%");
			// The percent string is scaled by 3.6 for the wheel, so progress "45" gives 162 and
			// "100" gives 360; a non-numeric progress string throws NumberFormatException here.
			holder.progress_ebook_download.setProgress((int)(Integer.valueOf(downloadModel.getProgress()) * 3.6));
			holder.tv_collect_book_download.setText(context.getResources().getString(R.string.downloading));
		}
		else if (downloadSataus == 2)
		{
			holder.rlyt_ebook_mask.setVisibility(View.VISIBLE);
			holder.progress_ebook_download.setText(downloadModel.getProgress() + "%");
			holder.progress_ebook_download.setProgress((int)(Integer.valueOf(downloadModel.getProgress()) * 3.6));
			holder.tv_collect_book_download.setText(context.getResources().getString(R.string.downloadstop));
		}
		else if (downloadSataus == 3)
		{
			holder.tv_collect_book_download.setText(context.getResources().getString(R.string.downloaded));
		}
		
		holder.tv_collect_book.setText(downloadModel.getBookName());

		holder.imgBtn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// position and downloadModel are captured when the row is bound, so the dialog
				// acts on the book this row showed at that time.
				dialog = new DialogAlert(context, "提示", "是否删除\n《" + books.get(position).getBookName() + "》?", "确定", "取消", new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("Position", position);
						Log.d("@@@", "position:" + position);
						b.putInt("BOOK_ID", downloadModel.getBookId());
						msg.setData(b);
						msg.what = 1;
						// The Handler is told first; the task, the database row and the file are
						// removed afterwards, on this thread.
						mHandler.sendMessage(msg);
						
						serviceManager.deleteTask(downloadModel.getUrl());
						// Without a user id there is no database row to remove, so only the task
						// and the file are deleted.
						if (!uid.equals(""))
						{
							downloadDB.deleteBook(Integer.valueOf(uid), downloadModel.getUrl());
						}
						// The substring keeps the last slash, so a url ending in "/books/a.epub"
						// yields "/a.epub", which is then appended to StorageUtils.FILE_ROOT.
						String filenameString = downloadModel.getUrl().substring(downloadModel.getUrl().lastIndexOf("/"),
								downloadModel.getUrl().length());
						filenameString = StorageUtils.FILE_ROOT + filenameString;
						FileUtil.deleteFile(new File(filenameString));
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		return convertView;
	}

	/**
	 * Holds one row's child views; here a new holder is made for every bound row.
	 */
	class viewHolder
	{
		private ImageView iv_collect;
		private TextView tv_collect_book;
		private ImageButton imgBtn_delete;
		private ImageView iv_trial;
		private TextView tv_collect_book_download;
		private RelativeLayout rlyt_ebook_mask;
		private WheelProgressbar progress_ebook_download;
	}

}
