/*
 * Lets a signed-in user view and edit their profile fields and replace their avatar. On creation
 * the views are bound and listeners attached, and if a user ID is stored the current profile is
 * fetched and copied into the fields. A new avatar comes either from a gallery pick that is
 * cropped inline or from a camera shot written to a temp file and then cropped. Both crops return
 * under the same request code, so one branch of onActivityResult shows the bitmap, writes it to
 * img_path and keeps its Base64 text in heardPhoto. The save button checks the phone and email
 * formats, then posts every field, plus heardPhoto when it is set, and broadcasts a UI refresh on
 * success.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.CircleImageView;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.util.ReadImgToBinary2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHeardSettingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);

		initUI();
		initListener();
		// Skips the profile request when the stored user ID is the empty string, which leaves
		// every field blank.
		if(!new UserSP(context).getUserID().equals(""))
		{
			initData();
		}
	}

	private Context context = this;
	private CircleImageView ImgV_person_head;
	private EditText Textv_person_profile_username;
	private EditText Textv_person_profile_email;
	private EditText Textv_person_profile_phone;
	private EditText Textv_person_profile_qq;
	private TextView Textv_person_profile_sex;
	private ImageView top_left;
	private TextView top_center;
	private Button top_right;
	private RelativeLayout TextV_person_change_head;
	private RelativeLayout ly_sex;
	/**
	 * Shared by the avatar popup and the sex popup: each initMenu call replaces it, and the item
	 * listeners dismiss whichever popup was built last.
	 */
	private PopupWindow menu;

	/**
	 * File URI the camera writes into, kept as a field so onActivityResult can pass the same file
	 * on to doCropPhoto.
	 */
	private Uri imageUri;

	private static final int CAMERA_WITH_DATA = 2;
	/**
	 * Also reused by doCropPhoto, so cropped camera shots return through the same branch as
	 * gallery picks.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3;

	/**
	 * Base64 text of the avatar chosen on this screen, empty until a picked or cropped image has
	 * been saved; SaveUserDetail adds a photo parameter only when it is non-empty.
	 */
	private String heardPhoto = "";

	/**
	 * Target file for the cropped avatar bitmap, separate from the temp2.png file the camera
	 * writes to.
	 */
	private String img_path = Environment.getExternalStorageDirectory()
			+ "//temp.png";

	private void initUI() {
		ImgV_person_head = (CircleImageView) findViewById(R.id.user_heard_img);
		TextV_person_change_head = (RelativeLayout) findViewById(R.id.ly_heard);
		Textv_person_profile_username = (EditText) findViewById(R.id.edit_name);
		ly_sex = (RelativeLayout) findViewById(R.id.ly_sex);
		Textv_person_profile_sex = (TextView) findViewById(R.id.txt_sex);
		Textv_person_profile_email = (EditText) findViewById(R.id.edit_mail);
		Textv_person_profile_phone = (EditText) findViewById(R.id.edit_phone);
		Textv_person_profile_qq = (EditText) findViewById(R.id.edit_qq);
		top_right = (Button) findViewById(R.id.top_right);
		top_right.setText("保存");
		top_left = (ImageView) findViewById(R.id.top_left);
		top_center = (TextView) findViewById(R.id.top_center);
		top_center.setText("个人信息");
	}

	private void initListener() {
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The avatar row opens a two-item popup: gallery, or camera. The camera is used only when
		// external storage is mounted, because its output file is created there.
		TextV_person_change_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View.OnClickListener listener1 = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doPickPhotoFromGallery();
						menu.dismiss();
					}
				};
				View.OnClickListener listener2 = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ( Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED )) {
							doTakePhoto();
						} else {
							NewToast.makeText(context, R.drawable.warning,
									"未安装sd卡", Toast.LENGTH_SHORT).show();
						}
						menu.dismiss();
					}
				};
				initMenu(listener1, listener2, "从相册选取", "拍照", TextV_person_change_head);
			}
		});

		// The sex row offers the two values as plain label text; save maps that text to a code.
		ly_sex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View.OnClickListener listener1 = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Textv_person_profile_sex.setText("男");
						menu.dismiss();
					}
				};
				View.OnClickListener listener2 = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Textv_person_profile_sex.setText("女");
						menu.dismiss();
					}
				};
				initMenu(listener1, listener2, "男", "女", Textv_person_profile_sex);
			}
		});

		top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = Textv_person_profile_username.getText().toString().trim();
				// Any label other than "男" maps to "2", including an empty label when nothing was
				// loaded or chosen.
				String sex = "",sex2 = Textv_person_profile_sex.getText().toString().trim();
				if(sex2.equals("男"))
				{
					sex = "1";
				}
				else
				{
					sex = "2";
				}
				
				String email = Textv_person_profile_email.getText().toString().trim();
				String phone = Textv_person_profile_phone.getText().toString().trim();
				String qq = Textv_person_profile_qq.getText().toString().trim();
				
				// Accepts 13 plus any digit, 15 plus any digit except 4, or 18 plus one character
				// of [0,1-9], each followed by eight digits; e.g. 13812345678 matches, while
				// 15412345678 and 1381234567 do not.
				Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,1-9]))\\d{8}$");
				Matcher m = p.matcher(phone);
		        // Empty values pass both format checks and are rejected afterwards by the combined
		        // emptiness test, so only one message is shown, in this order: phone format, email
		        // format, then a missing value.
		        if(phone.equals("") || m.matches())
		        {
		        	Pattern p2 = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
					Matcher m2 = p2.matcher(email);
					if(email.equals("") || m2.matches())
					{
						// Email and phone are both required, even though the format checks above
						// let empty values through.
						if(email.equals("") || phone.equals(""))
						{
							NewToast.makeText(context, R.drawable.warning,"手机号码和邮箱不能为空", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// heardPhoto carries the avatar chosen during this visit, or is empty
							// so that no photo is sent.
							SaveUserDetail(name,email,qq,sex,phone,heardPhoto);
						}
					}
					else
					{
						NewToast.makeText(context, R.drawable.warning,"请输入正确的邮箱格式", Toast.LENGTH_SHORT).show();
					}
		        }
		        else
		        {
		        	NewToast.makeText(context, R.drawable.warning,"请输入正确的手机号格式", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Builds a new popup on each call with the two labels and listeners and shows it below the
	 * anchor view, shifted 60 px to the right. It is stored in menu so the item listeners can
	 * close it.
	 */
	private void initMenu(View.OnClickListener listener1, View.OnClickListener listener2,
			String text1, String text2, View view) {
		View menuView1 = getLayoutInflater().inflate(R.layout.layout_popwindow_user,
				null);
		Button btn_item1 = (Button) menuView1.findViewById(R.id.btn_item1);
		Button btn_item2 = (Button) menuView1.findViewById(R.id.btn_item2);
		btn_item1.setText(text1);
		btn_item2.setText(text2);
		menu = new PopupWindow( menuView1, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true );
		// A background drawable is set so that touches outside the popup can dismiss it.
		menu.setBackgroundDrawable( new BitmapDrawable() );
		menu.setFocusable( true );
		menu.setOutsideTouchable( true );
		menu.showAsDropDown( view, 60, 0 );
		btn_item1.setOnClickListener(listener1);
		btn_item2.setOnClickListener(listener2);
	}

	/**
	 * The return-data extra asks for the cropped bitmap inline, and onActivityResult reads it from
	 * the "data" extra. If no activity handles the intent, the exception message is shown as a
	 * toast.
	 */
	protected void doPickPhotoFromGallery() {
		try {
			// Pick an image and have it cropped to a 100x100 square
			Intent intent = new Intent( Intent.ACTION_GET_CONTENT, null );
			intent.setType( "image/*" );
			intent.putExtra( "crop", "true" );
			intent.putExtra( "aspectX", 1 );
			intent.putExtra( "aspectY", 1 );
			intent.putExtra( "outputX", 100 );
			intent.putExtra( "outputY", 100 );
			intent.putExtra( "return-data", true );
			startActivityForResult( intent, PHOTO_PICKED_WITH_DATA );
		} catch ( ActivityNotFoundException e ) {
			NewToast.makeText( context, R.drawable.warning, e.getMessage()
					.toString(), Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Recreates an empty temp2.png on external storage and hands its URI to the camera; an
	 * IOException while recreating it is only logged, and the capture still starts.
	 */
	protected void doTakePhoto() {
		try {
			File path = Environment.getExternalStorageDirectory();
			File outputImage = new File( path, "temp2.png" );
			try {
				if ( outputImage.exists() ) {
					outputImage.delete();
				}
				outputImage.createNewFile();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
			// Stored in the field so the camera result branch can send this same file to the crop
			// step.
			imageUri = Uri.fromFile( outputImage );
			// The camera writes the photo to the temp file, which is cropped afterwards
			Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE, null );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
			startActivityForResult( intent, CAMERA_WITH_DATA );
		} catch ( ActivityNotFoundException e ) {
			NewToast.makeText( context, R.drawable.warning, e.getMessage()
					.toString(), Toast.LENGTH_SHORT ).show();
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		super.onActivityResult( requestCode, resultCode, data );
		// Cancelled results are ignored, so the shown avatar and heardPhoto keep their earlier
		// values.
		if ( resultCode == RESULT_OK ) {
			switch ( requestCode ) {
			case CAMERA_WITH_DATA:
				// The camera result only means the file has been written; the crop activity then
				// returns under PHOTO_PICKED_WITH_DATA.
				doCropPhoto( imageUri );
				break;
			case PHOTO_PICKED_WITH_DATA:
				// Gallery crops and camera crops both arrive here, with the bitmap in the "data"
				// extra.
				Bitmap photo = data.getParcelableExtra( "data" );
				// The avatar is shown before saving, so it changes on screen even when writing the
				// file fails and heardPhoto stays unchanged.
				ImgV_person_head.setImageBitmap( photo );
				// Reads the file written by saveImage, so only a save that succeeded is read.
				if ( saveImage( photo, img_path ) ) {
					heardPhoto = ReadImgToBinary2.imgToBase64( img_path, null );
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the bitmap as PNG over spath, replacing any earlier content (PNG ignores the quality
	 * value of 100). It returns true only when creating, compressing and closing all finish
	 * without an exception; an exception is logged instead.
	 */
	public boolean saveImage( Bitmap photo, String spath ) {
		boolean reslut = false;
		try {
			File file = new File( spath );
			if ( !file.exists() )
				file.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream( spath, false ) );
			try {
				photo.compress( Bitmap.CompressFormat.PNG, 100, bos );
				bos.flush();
			} finally {
				// Closing in finally releases the file even when compress or flush throws.
				bos.close();
			}
			reslut = true;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return reslut;
	}

	/**
	 * Sends the captured image to the system crop action with the same extras as the gallery path:
	 * 1:1 aspect, 100x100 output and return-data. It reuses PHOTO_PICKED_WITH_DATA so the result
	 * is handled the same way, and it shows any exception, not only a missing activity, as a
	 * toast.
	 */
	protected void doCropPhoto( Uri uri ) {
		try {
			Intent intent = new Intent( "com.android.camera.action.CROP" );
			intent.setDataAndType( uri, "image/*" );
			intent.putExtra( "crop", "true" );
			intent.putExtra( "aspectX", 1 );
			intent.putExtra( "aspectY", 1 );
			intent.putExtra( "outputX", 100 );
			intent.putExtra( "outputY", 100 );
			intent.putExtra( "return-data", true );
			startActivityForResult( intent, PHOTO_PICKED_WITH_DATA );
		} catch ( Exception e ) {
			NewToast.makeText( context, R.drawable.warning, e.getMessage()
					.toString(), Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Requests the stored user's profile. A response with result 1 fills the avatar through
	 * ImageLoader and fills the text fields from its "data" object; other results leave the fields
	 * as they are, and JSON errors are only logged.
	 */
	private void initData() {
		MyHandler myhandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				Bundle data = msg.getData();
				String info = data.getString("info");
				try {
					JSONObject js = new JSONObject(info);
					if(js.getInt("result")==1)
					{
						JSONObject usets = js.getJSONObject("data");
						ImageLoader.getInstance().displayImage(JsonUtil.getString(usets.getString("Photo")), ImgV_person_head, MyApplication.commentImageOptions);
						Textv_person_profile_username.setText(JsonUtil.getString(usets.getString("Realname")));
						String sex = usets.getString("Sex");
						// Code "1" shows 男 and any other value shows 女, the reverse of the mapping
						// used on save.
						Textv_person_profile_sex.setText(sex.equals("1")?"男":"女");
						Textv_person_profile_email.setText(JsonUtil.getString(usets.getString("Email")));
						Textv_person_profile_phone.setText(JsonUtil.getString(usets.getString("Phone")));
						Textv_person_profile_qq.setText(JsonUtil.getString(usets.getString("QQ")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A failed request leaves the fields untouched and shows no message.
			@Override
			public void failed(Message msg) {

			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid",new UserSP(context).getUserID()));
		new AsyncHttpClientMgr(context, ServerAction.GetUserDetail, params, myhandler, true);
	}
	
	/**
	 * Posts the uid from UserSP with the edited fields. Result 1 shows a success toast and
	 * broadcasts ACTION_UPDATE_USERUI with type "other" so listening screens refresh; any other
	 * result shows the server's "msg", and a failed request shows a generic error.
	 */
	private void SaveUserDetail(String name,String email,String qq,String sex,String phone,String photo)
	{
		MyHandler myhandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				Bundle data = msg.getData();
				String info = data.getString("info");
				try {
					JSONObject js = new JSONObject(info);
					if(js.getInt("result")==1)
					{
						NewToast.makeText(context, R.drawable.ok,"信息修改成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
						intent.putExtra("type", "other");
						sendBroadcast(intent);
					}
					else
					{
						NewToast.makeText(context, R.drawable.warning,js.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(Message msg) {
				NewToast.makeText(context, R.drawable.warning,"信息修改失败", Toast.LENGTH_SHORT).show();
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid",new UserSP(context).getUserID()));
		params.add(new BasicNameValuePair("name",name));
		params.add(new BasicNameValuePair("email",email));
		params.add(new BasicNameValuePair("qq",qq));
		params.add(new BasicNameValuePair("sex",sex));
		params.add(new BasicNameValuePair("phone",phone));
		// When no new avatar was chosen, the request has no photo parameter at all, rather than an
		// empty one.
		if(!photo.equals(""))
		{
			params.add(new BasicNameValuePair("photo",photo));
		}
		new AsyncHttpClientMgr(context, ServerAction.SaveUserDetail, params, myhandler, true);
	}
}
