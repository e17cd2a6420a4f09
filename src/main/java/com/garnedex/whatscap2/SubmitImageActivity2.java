/*
 * Runs an upload form where a logged-in user picks an image, chooses categories and a nature, and
 * enters a caption, character names, a source title and tags before sending it all to the server.
 * onCreate builds the views, takes any image shared through ACTION_SEND, and then either starts
 * initData or asks the user to log in. initData fetches two lists in parallel, and each success
 * calls checkCompleted, which builds the category and nature button grids once both have arrived.
 * submitPhoto validates the form, finds the image file and packs the values into a
 * BasicSubmitCallBack. When category "33" is selected, a dialog runs before that callback starts
 * the upload.
 */
package com.garnedex.whatscap2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.garnedex.whatscap2.bean.BasicResponse;
import com.garnedex.whatscap2.bean.CategoryBean;
import com.garnedex.whatscap2.bean.CategoryListResponse;
import com.garnedex.whatscap2.bean.TagNatureBean;
import com.garnedex.whatscap2.bean.TagNatureListResponse;
import com.garnedex.whatscap2.util.ImageUtils;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Uses members inherited from _AbstractMenuActivity: rat for login state and server calls, _self
 * as dialog context, _Handler for posting UI work, actionBar, and the
 * showLoading/dismissLoading/showError helpers.
 */
public class SubmitImageActivity2 extends _AbstractMenuActivity {

	EditText etDialog;
	EditText etSourceName;
	EditText etCharacher, etUploadFromUrl;
	Button cbNoCaption;
	CheckBox btnReadTNC;
	View btnUploadFromDevice, btnUploadFromDevice2, txtFileSizeMsg, txtAddPhoto,
			btnSubmit;
	View btnUpload;

	LayoutInflater inflater;
	ImageView ivPreview;
	LinearLayout llTagNatureList;
	LinearLayout llCategoryList;
	LinearLayout llTagList;

	Uri uriUploadImage;
	Button btnCurrentTagNature;
	
	File flUploadImage;
	AQuery aqLoadImage;
	
	CatButtonOnClickListener catButtonListener;
	TagNatureButtonOnClickListener tagNatureButtonListener;
	
	/**
	 * Index 0 tracks the category list request and index 1 the tag nature list request. isCalled
	 * turns true only in a success callback, and checkCompleted builds the form only when both
	 * entries are true. isCalling holds the boolean that getData returns and is cleared on
	 * success.
	 */
	boolean[] isCalling = { false, false };
	boolean[] isCalled = { false, false };

	/**
	 * ltTagRow grows only in addTagRow and is capped at three rows. checkCompleted replaces
	 * ltTagTextView with the tag fields under llTagList, and addTagRow extends it. ltCatButton
	 * collects every visible category button for allowClick, checkCategory and submitPhoto.
	 */
	List<View> ltTagRow = new ArrayList<View>();
	List<TextView> ltTagTextView = new ArrayList<TextView>();;
	List<Button> ltCatButton = new ArrayList<Button>();

	CategoryListResponse catListResponse;
	TagNatureListResponse tagNatureListResponse;
	
	/**
	 * Set when the activity was opened with a shared image, so checkCompleted does not open the
	 * image picker over that image.
	 */
	private boolean handleIncomeSendIntent = false;

	/**
	 * Toggles category selection, with at most three selected at once. With three already
	 * selected, allowClick counts 3, 3 < 3 is false, and a fourth click is ignored. Deselecting is
	 * always allowed.
	 */
	class CatButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				Button button = (Button) v;

				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(),
							"Cat button click: "
									+ button.getTag().toString());
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "Cat button isSelected: "
							+ button.isSelected());

				if (button.isSelected()) {
					button.setSelected(false);
				} else {
					if (allowClick())
						button.setSelected(true);
				}
			}
		}
	}

	/**
	 * Makes the nature buttons behave like radio buttons: selecting one clears the previous
	 * btnCurrentTagNature. Clicking the button that is already selected does nothing, so once a
	 * nature is chosen it cannot be cleared, only replaced.
	 */
	class TagNatureButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				Button button = (Button) v;

				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(),
							"TagNature button click: "
									+ button.getTag().toString());

				if (!button.isSelected()) {
					if (btnCurrentTagNature != null)
						btnCurrentTagNature.setSelected(false);

					button.setSelected(true);
					btnCurrentTagNature = button;
				}
			}
		}
	}

	
	/**
	 * Handles two results. A successful image pick goes to handleIncomingImageUri, and a cancelled
	 * pick changes nothing. A login result checks the login state again: if logged in, the lists
	 * are loaded; otherwise the login prompt is shown again.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {

		if (requestCode == Consts.REQUESTCODE_PICKIMAGE) {
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				if (selectedImage != null) {
					handleIncomingImageUri(selectedImage);
				}
			}
		} else if (requestCode == Consts.REQUESTCODE_LOGIN) {
			if (rat.isUserLogined()) {
				initData();
			} else {

				// The prompt loops: its login button starts LoginActivity with the same request
				// code, so the next result comes back here. The cancel button or dismissing the
				// dialog closes the activity.
				final Builder ab = new Builder(_self);

				ab.setMessage(R.string.login_first);

				ab.setPositiveButton(R.string.login,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(_self,
										LoginActivity.class);
								startActivityForResult(intent, Consts.REQUESTCODE_LOGIN);
							}
						});
				ab.setNegativeButton(R.string.btnCancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				ab.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				ab.create().show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("Upload Image");
		Intent intent = getIntent();
		
		// Must be set before buildLayout, which uses it to inflate the action bar title view.
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Runs before the share intent is handled, because handleIncomingImageUri writes into
		// ivPreview and other views found here.
		buildLayout();
		
		String action = intent.getAction();
		String type = intent.getType();

		// Only a shared item whose MIME type starts with "image/" is taken. Other shares open an
		// empty form.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleIncomeSendIntent = true;
				handleIncomingImage(intent);
			}
		}
		
		// Created before initData so that checkCompleted can attach them to the buttons it builds
		// when the responses arrive.
		catButtonListener = new CatButtonOnClickListener();
		tagNatureButtonListener = new TagNatureButtonOnClickListener();
		

		// Same login gate as in onActivityResult: a logged-in user gets the form data, anyone else
		// gets the login prompt, and declining it closes the activity.
		if (rat.isUserLogined()) {
			initData();
		} else {

			final Builder ab = new Builder(_self);

			ab.setMessage(R.string.login_first);

			ab.setPositiveButton(R.string.login,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(_self,
									LoginActivity.class);
							startActivityForResult(intent,Consts.REQUESTCODE_LOGIN);
						}
					});
			ab.setNegativeButton(R.string.btnCancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			ab.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			ab.create().show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
	    boolean blReturn = false;
	    // The action bar home/up button closes the form. Other items go to the parent menu
	    // handling.
	    if(item.getItemId() == android.R.id.home){
	        finish();
	        blReturn = true;
	    }else{
	        blReturn = super.onOptionsItemSelected(item);
	    }
	    return blReturn;
	}
	
	/**
	 * Reads the image Uri from EXTRA_STREAM. A share without that extra is ignored.
	 */
	private void handleIncomingImage(Intent intent){
		Uri imageUri = (Uri) intent
				.getParcelableExtra(Intent.EXTRA_STREAM);

		if (imageUri != null) {
			handleIncomingImageUri(imageUri);
		}
	}
	
	/**
	 * Turns the Uri into a file path. When no path comes back (an unsupported scheme, or a path
	 * inside the app's data directory), the preview and uriUploadImage are left unchanged. The
	 * EXIF rotation read here is applied only on the resized path. Small files are shown directly
	 * from the Uri.
	 */
	private void handleIncomingImageUri(Uri imageUri){
		String strFilePath = getRealPathFromURI(imageUri);
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "strFilePath: " + strFilePath);

		if (strFilePath != null) {
			int rotate = 0;
			File temp = new File(strFilePath);

			// handling photo orientation
			try {
				ExifInterface exif = new ExifInterface(
						temp.getAbsolutePath());
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				// Only the three plain rotation tags change the angle. Every other orientation
				// value, including the mirrored ones, leaves rotate at 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				}
			} catch (Exception ea) {
				// keep the default rotation
			}

			// The size limit and the resizing live in ImageUtils. A large file is decoded to a
			// scaled, rotated Bitmap instead of being loaded at full size by setImageURI.
			if (isFileSizeTooLarge(temp)) {
				ivPreview.setImageBitmap(null);
				Bitmap b = getResizedBitmap(temp, rotate);
				ivPreview.setImageBitmap(b);
				// A non-null uriUploadImage tells submitPhoto to upload the device file. The URL
				// field is cleared so that the form does not also hold a URL.
				uriUploadImage = imageUri;
				etUploadFromUrl.setText("");
			} else {
				ivPreview.setImageBitmap(null);
				ivPreview.setImageURI(imageUri);
				uriUploadImage = imageUri;
				etUploadFromUrl.setText("");
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(),
							"handleIncomingImageUri: "
									+ uriUploadImage.getPath());
			}
			// Swaps the empty-state prompts for the second pick button now that a preview is
			// shown.
			txtAddPhoto.setVisibility(View.GONE);
			txtFileSizeMsg.setVisibility(View.GONE);
			btnUploadFromDevice2.setVisibility(View.VISIBLE);
		}
	}

	private boolean isFileSizeTooLarge(File file) {
		return ImageUtils.isFileSizeTooLarge(file);
	}

	private Bitmap getResizedBitmap(File f, int rotate) {
		return ImageUtils.getResizedBitmap(f, rotate);
	}

	/**
	 * Inflates the form, puts a centered custom title in the action bar, looks up the views and
	 * wires their listeners. It fetches no data, and the category and nature rows stay empty until
	 * checkCompleted fills them.
	 */
	protected void buildLayout() {

		setContentView(R.layout.activity_submitimage2);

		// The action bar may be absent, and in that case only the form body is set up.
		if(actionBar != null){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP);
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			
			((TextView)vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.uploadimage));
	
	        actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			
			actionBar.show();
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		
		}
		
		ivPreview = (ImageView) findViewById(R.id.ivPreview);

		etDialog = (EditText) findViewById(R.id.etDialog);

		cbNoCaption = (Button) findViewById(R.id.cbNoCaption);
		
		btnReadTNC = (CheckBox) findViewById(R.id.btnReadTNC);
		
		// Acts as a toggle: while selected, the caption field is disabled and checkCaption counts
		// the caption as satisfied. submitPhoto still reads whatever text remains in etDialog.
		cbNoCaption.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "cbNoCaption: isSelect: "
							+ cbNoCaption.isSelected());
				if (cbNoCaption.isSelected()) {
					cbNoCaption.setSelected(false);
					etDialog.setEnabled(true);
				} else {
					cbNoCaption.setSelected(true);
					etDialog.setEnabled(false);
				}
			}
		});

		btnUploadFromDevice = findViewById(R.id.btnUploadFromDevice);
		btnUploadFromDevice2 = findViewById(R.id.btnUploadFromDevice2);

		txtFileSizeMsg = findViewById(R.id.txtFileSizeMsg);
		txtAddPhoto = findViewById(R.id.txtAddPhoto);

		// Both pick buttons share one listener that opens the image chooser.
		OnClickListener pickImageOCL = new OnClickListener() {
			@Override
			public void onClick(View v) {
				getContentImage();
			}
		};
		btnUploadFromDevice.setOnClickListener(pickImageOCL);

		btnUploadFromDevice2.setOnClickListener(pickImageOCL);

		etUploadFromUrl = (EditText) findViewById(R.id.etUploadFromUrl);

		btnUpload = findViewById(R.id.btnUpload);

		// Bound to the preview image. It loads URL images into ivPreview, and submitPhoto later
		// reads the downloaded file back from its cache.
		aqLoadImage = new AQuery(ivPreview);
		
		btnUpload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etUploadFromUrl.getText().toString() != null) {
					String imageurl = etUploadFromUrl.getText().toString();
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "imageurl: " + imageurl);
					if (imageurl.length() > 0 && !imageurl.equals("")
							&& (imageurl.toLowerCase().startsWith("http://") || imageurl
									.toLowerCase().startsWith("https://"))) {

						// Both cache flags are on, which keeps the downloaded image in the file
						// cache that getCachedFile in submitPhoto reads. The callback is
						// overridden, so it sets the bitmap itself.
						aqLoadImage.image(imageurl, true, true, 0, 0, new BitmapAjaxCallback() {
				            @Override
				            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				        
				            	// Only HTTP 200 with a decoded bitmap counts as success. Clearing
				            	// uriUploadImage then makes submitPhoto take the URL branch. On
				            	// failure, dismissing the error empties the URL field and resets
				            	// the preview.
				            	if(status.getCode() == 200 && bm != null){
				            		iv.setImageBitmap(bm);
				            		uriUploadImage = null;
				            	}else{
					                showError("", getResources().getString(R.string.upload_error_photoinvalid), new DialogInterface.OnCancelListener() { 
					                    @Override
					                    public void onCancel(DialogInterface dialog) {
					                    	etUploadFromUrl.setText("");
					                    	aqLoadImage.image(R.drawable.rounded_grey_background);
					                    	dialog.dismiss();
					                    }
					                });
				            	}
				            }
				        });
					} else {
						showError("", getResources().getString(R.string.upload_error_photoinvalid), new DialogInterface.OnCancelListener() { 
		                    @Override
		                    public void onCancel(DialogInterface dialog) {
		                    	dialog.dismiss();
		                    }
		                });
					}
				}
			}
		});

		llCategoryList = (LinearLayout) findViewById(R.id.llCategoryList);
		etCharacher = (EditText) findViewById(R.id.etCharacher);
		etSourceName = (EditText) findViewById(R.id.etSourceName);
		llTagList = (LinearLayout) findViewById(R.id.llTagList);

		llTagNatureList = (LinearLayout) findViewById(R.id.llTagNatureList);

		btnSubmit = findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "onClick submit");
				submitPhoto();
			}
		});

		ivPreview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	
	/**
	 * Shows a loading dialog and starts both list requests together. Whichever success arrives
	 * second finds both isCalled flags set and builds the form. A failure sets no flag: it closes
	 * the loading dialog and shows a message, chosen by exception type, whose dismissal closes the
	 * activity.
	 */
	@Override
	protected void initData(){
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources()
						.getString(R.string.loading_msg_downloadserver),
				null);

		isCalling[0] = rat.getPublichCategoryListTaker().getData(
				new BasicCallBack<CategoryListResponse>() {

					@Override
					public void recivedData(CategoryListResponse response) {
						catListResponse = response;
						isCalling[0] = false;
						isCalled[0] = true;
						checkCompleted();
					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"Publish cat list fail", ex);
						String strMessage = getResources().getString(
								R.string.error_unknown);
						// Timeouts and other socket errors map to the timeout text and an unknown
						// host to the no-network text. Anything not matched keeps the generic
						// unknown-error text.
						if (ex instanceof SocketTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (ex instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						}
						
						dismissLoading();
						showError("", strMessage, new DialogInterface.OnCancelListener() { 
		                    @Override
		                    public void onCancel(DialogInterface dialog) {
		                        finish();
		                    }
		                });
						
					}

				});
		
		// Same pattern as the category request, with slot 1 of the flags and the tag nature
		// response.
		isCalling[1] = rat.getPublishTagNatureListTaker().getData(
				new BasicCallBack<TagNatureListResponse>() {

					@Override
					public void recivedData(TagNatureListResponse response) {
						tagNatureListResponse = response;
						isCalling[1] = false;
						isCalled[1] = true;
						checkCompleted();
					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),
									"Publish TagNature list fail", ex);
						String strMessage = getResources().getString(
								R.string.error_unknown);
						if (ex instanceof SocketTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (ex instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						}
						
						dismissLoading();
						showError("", strMessage, new DialogInterface.OnCancelListener() { 
		                    @Override
		                    public void onCancel(DialogInterface dialog) {
		                        finish();
		                    }
		                });
					}

				});
	
	}
	
	/**
	 * Does nothing until both responses have arrived. It posts twice to _Handler: the first
	 * runnable closes the loading dialog, and the nested one builds the form or shows an error.
	 * When both statuses are OK, the rows are rebuilt. Otherwise, if both responses exist, the
	 * category reason is shown, or the nature reason when the category reason is empty. Next comes
	 * a non-empty category reason alone, then a nature reason alone, and last the generic unknown
	 * error. Every error dialog closes the activity when dismissed.
	 */
	@Override
	protected void checkCompleted(){
		if (isCalled[0] && isCalled[1]) {
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					dismissLoading();
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							if (catListResponse != null && catListResponse.getReturnStatus().equals("OK")
									&& tagNatureListResponse != null
									&& tagNatureListResponse.getReturnStatus().equals("OK")) {

								// Starts the tag field list from the fields already inside
								// llTagList, dropping any fields collected before.
								ltTagTextView = getTagTextView(llTagList);

								// Removes children from the last index down, so removals never
								// shift the indexes still to be visited.
								for (int i = llCategoryList.getChildCount() - 1; i >= 0; i--) {
									llCategoryList.removeViewAt(i);
								}

								for (int i = llTagNatureList.getChildCount() - 1; i >= 0; i--) {
									llTagNatureList.removeViewAt(i);
								}
		
								if (catListResponse != null
										&& catListResponse.categoryList != null
										&& catListResponse.categoryList.size() > 0) {

									// Fills rows of five slots. When a sixth item arrives, index
									// is 5, so the full row is added and a fresh one is inflated.
									// For example, 12 categories give rows of 5, 5 and 2, and the
									// last row's slots 2 to 4 are made INVISIBLE. Each category's
									// id is stored as the button tag as a string, which
									// submitPhoto sends as the category id.
									int index = 0;
									View vwCatRow = inflater.inflate(R.layout.listitem_uploadform_catlist, null);
									Button[] btnCatButtons = getButtonView(vwCatRow);
									Button btnView;
									for (CategoryBean catBean : catListResponse.categoryList) {
										
										if(index == 5){
											for(int i=0; i<5; i++){
												if(btnCatButtons[i].getVisibility() == View.VISIBLE){
													ltCatButton.add(btnCatButtons[i]);
												}
											}
											llCategoryList.addView(vwCatRow);
											vwCatRow = inflater.inflate(R.layout.listitem_uploadform_catlist, null);
											btnCatButtons = getButtonView(vwCatRow);
											index = 0;
										}
										
										btnView = btnCatButtons[index];
										
										btnView.setText(catBean.name);
										btnView.setTag(String.valueOf(catBean.id));
										btnView.setOnClickListener(catButtonListener);
										index++;
									}

									// Hides the unused slots of the last row and keeps them
									// INVISIBLE rather than GONE, so the filled buttons keep their
									// column widths. Only visible buttons go into ltCatButton.
									for (; index < 5; index++) {
										btnCatButtons[index].setVisibility(View.INVISIBLE);
									}
									
									for(int i=0; i<5; i++){
										if(btnCatButtons[i].getVisibility() == View.VISIBLE){
											ltCatButton.add(btnCatButtons[i]);
										}
									}
									llCategoryList.addView(vwCatRow);
								}
								if (tagNatureListResponse != null &&
										tagNatureListResponse.natureList != null
										&& tagNatureListResponse.natureList.size() > 0) {
		
									// Uses the same five-per-row layout for natures. These buttons
									// are not collected in a list, because the single selection is
									// tracked through btnCurrentTagNature.
									int index = 0;
									View vwTagNatureRow = inflater.inflate(R.layout.listitem_uploadform_tagnaturelist, null);
									Button[] btnTagNatureButtons = getTagNatureButtonView(vwTagNatureRow);
									Button btnView;

									for (TagNatureBean bean : tagNatureListResponse.natureList) {
										if(index == 5){
											llTagNatureList.addView(vwTagNatureRow);
											vwTagNatureRow = inflater.inflate(R.layout.listitem_uploadform_tagnaturelist, null);
											btnTagNatureButtons = getTagNatureButtonView(vwTagNatureRow);
											index = 0;
										}
										
										btnView = btnTagNatureButtons[index];
										
										btnView.setText(bean.name);
										btnView.setTag(String.valueOf(bean.id));
										btnView.setOnClickListener(tagNatureButtonListener);
										index++;
									}
									for (; index < 5; index++) {
										btnTagNatureButtons[index].setVisibility(View.INVISIBLE);
									}
									llTagNatureList.addView(vwTagNatureRow);
								}
								
								// Opens the picker right away for a normal launch. A shared image
								// already fills the preview.
								if(!handleIncomeSendIntent)
									getContentImage();
								
							}else if(tagNatureListResponse != null && catListResponse != null) {
								//both responses received but not both OK
								String strReson;
								if(!TextUtils.isEmpty(catListResponse.getReason())){
									strReson = catListResponse.getReason();
								}else{
									strReson = tagNatureListResponse.getReason();
								}
								showError("", strReson, new DialogInterface.OnCancelListener() { 
				                    @Override
				                    public void onCancel(DialogInterface dialog) {
				                        finish();
				                    }
				                });

							}else if(catListResponse != null && !TextUtils.isEmpty(catListResponse.getReason())){
								//cat response fail only

								String strReson;
								strReson = catListResponse.getReason();
								showError("", strReson, new DialogInterface.OnCancelListener() { 
				                    @Override
				                    public void onCancel(DialogInterface dialog) {
				                        finish();
				                    }
				                });
								
							}else if(tagNatureListResponse != null && !TextUtils.isEmpty(tagNatureListResponse.getReason())){
								//tagNatureResponse fail only
								String strReson;
								strReson = tagNatureListResponse.getReason();
								showError("", strReson, new DialogInterface.OnCancelListener() { 
				                    @Override
				                    public void onCancel(DialogInterface dialog) {
				                        finish();
				                    }
				                });

							}else{
								//unknown
								String strReson;
								strReson = getResources().getString(
											R.string.error_unknown);
								showError("", strReson, new DialogInterface.OnCancelListener() { 
				                    @Override
				                    public void onCancel(DialogInterface dialog) {
				                        finish();
				                    }
				                });								
							}
						}
					});
				}
			});
		}
	}
	
	private void getContentImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				Consts.REQUESTCODE_PICKIMAGE);
	}

	/**
	 * Posted to _Handler so that it runs on the UI thread. It adds at most three rows. Each new
	 * row's tag fields join ltTagTextView so that submitPhoto reads them, and the row's own add
	 * button calls this method again until the cap is reached.
	 */
	private void addTagRow() {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				if (ltTagRow.size() < 3) {
					View tagRow = inflater.inflate(
							R.layout.listitem_uploadform_taglist,
							llTagList, false);
					List<TextView> ltTagView = getTagTextView(tagRow);

					ltTagTextView.addAll(ltTagView);

					View btnAddTagRow = tagRow.findViewById(R.id.btnAddTagRow);
					btnAddTagRow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if ( _AbstractResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "click add row");
							addTagRow();
						}
					});
					
					ltTagRow.add(tagRow);
					llTagList.addView(tagRow, llTagList.getChildCount());
				}
			}
		});
	}

	public String getRealPathFromURI(Uri contentUri) {
		String result = null;

		if (contentUri != null) {

			String strScheme = contentUri.getScheme();

			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "getRealPathFromURI Scheme: "
						+ strScheme);

			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(),
						"contentUri: " + contentUri.getPath());

			if (ContentResolver.SCHEME_CONTENT.equals(strScheme)) {
				String[] proj = { MediaStore.Images.Media.DATA };
				CursorLoader cursorLoader = new CursorLoader(this, contentUri,
						proj, null, null, null);
				Cursor cursor = cursorLoader.loadInBackground();

				if (cursor != null) {
					int column_index = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					String path = null;
					if (column_index >= 0 && cursor.moveToFirst()) {
						path = cursor.getString(column_index);
					}

					if (path != null) {
						result = path;
					} else {
						result = contentUri.getPath();
					}
				} else {
					result = contentUri.getPath();
				}

			} else if (ContentResolver.SCHEME_FILE.equals(strScheme)) {
				result = contentUri.getPath();

			}
		}
		// Rejects paths that resolve into the app's private data directory, so a picker or share
		// cannot make the form preview or upload the app's own files. Callers treat null as "no
		// image".
		if (result != null && isInsideAppDataDir(result)) {
			result = null;
		}
		return result;
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The separator
	 * is appended so that "/x/app2/f" does not match data dir "/x/app", while "/x/app/f" does. If
	 * either path cannot be resolved, it returns true, which makes the caller reject the path.
	 */
	private boolean isInsideAppDataDir(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir)
					|| target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Returns null when the query gives no cursor. getColumnIndexOrThrow throws
	 * IllegalArgumentException when the DATA column is missing.
	 */
	public String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;

		CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj,
				null, null, null);
		Cursor cursor = cursorLoader.loadInBackground();

		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		}
		return result;
	}

	/**
	 * Handles document Uris. For external storage documents the id has the form "type:relative
	 * path", and only type "primary" is mapped: "primary:DCIM/a.jpg" becomes the external storage
	 * directory plus "/DCIM/a.jpg". Other documents use the part after the colon as a media-store
	 * image _ID. It returns "" rather than null when nothing matches.
	 */
	@SuppressLint("NewApi")
	public String getRealPathFromURI_API19(Context context, Uri uri) {
		String filePath = "";
		if (isExternalStorageDocument(uri)) {
			String docId = DocumentsContract.getDocumentId(uri);

			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "docId: " + docId);

			String[] split = docId.split(":");
			String type = split[0];

			if ("primary".equalsIgnoreCase(type)) {
				filePath = Environment.getExternalStorageDirectory() + "/"
						+ split[1];
			}

		} else {

			String wholeID = DocumentsContract.getDocumentId(uri);

			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];

			String[] column = { MediaStore.Images.Media.DATA };

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
					new String[] { id }, null);

			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return filePath;
	}

	/**
	 * Compares the Uri authority with the system external storage documents provider's authority.
	 */
	public boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri
				.getAuthority());
	}

	/**
	 * Collects whichever of etTag1, etTag2 and etTag3 exist under parent, in that order. Missing
	 * ones are skipped, so the list holds zero to three fields.
	 */
	public List<TextView> getTagTextView(View parent) {
		List<TextView> ltTagView = new ArrayList<TextView>();

		if (parent.findViewById(R.id.etTag1) != null)
			ltTagView.add((TextView) parent.findViewById(R.id.etTag1));

		if (parent.findViewById(R.id.etTag2) != null)
			ltTagView.add((TextView) parent.findViewById(R.id.etTag2));

		if (parent.findViewById(R.id.etTag3) != null)
			ltTagView.add((TextView) parent.findViewById(R.id.etTag3));

		return ltTagView;
	}

	/**
	 * Returns the five category slots of one row in column order. checkCompleted fills them by
	 * index 0 to 4.
	 */
	public Button[] getButtonView(View parent) {
		List<Button> ltCatButton = new ArrayList<Button>();
		Button[] arrayButton = { 
								  (Button) parent.findViewById(R.id.btn_cat1),
								  (Button) parent.findViewById(R.id.btn_cat2),
								  (Button) parent.findViewById(R.id.btn_cat3),
								  (Button) parent.findViewById(R.id.btn_cat4),
								  (Button) parent.findViewById(R.id.btn_cat5)
								};

		return arrayButton;
	}

	/**
	 * Same as getButtonView for the five nature slots of a row.
	 */
	public Button[] getTagNatureButtonView(View parent) {
		Button[] arrayButton = { 
				  (Button) parent.findViewById(R.id.btn_tag1),
				  (Button) parent.findViewById(R.id.btn_tag2),
				  (Button) parent.findViewById(R.id.btn_tag3),
				  (Button) parent.findViewById(R.id.btn_tag4),
				  (Button) parent.findViewById(R.id.btn_tag5)
				};
		return arrayButton;
	}


	/**
	 * Counts the selected category buttons and allows another selection only while fewer than
	 * three are selected.
	 */
	private boolean allowClick() {
		int count = 0;
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "Cat button size(): "
					+ ltCatButton.size());
		for (Button btn : ltCatButton) {

			if (btn.isSelected())
				count++;
		}

		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "Cat clicked button count: " + count);

		return count < 3;
	}

	/**
	 * The URL text only has to be non-blank. Whether it was actually loaded is checked later, when
	 * submitPhoto looks up the cached file.
	 */
	private boolean checkPhoto() {
		String imageurl = etUploadFromUrl.getText().toString().trim();
		return imageurl.length() > 0 || uriUploadImage != null;
	}

	/**
	 * True when the no-caption toggle is selected or the caption has non-blank text.
	 */
	private boolean checkCaption() {
		return cbNoCaption.isSelected()
				|| etDialog.getText().toString().trim().length() > 0;
	}

	private boolean checkCategory() {

		int intCount = 0;
		for (Button btn : ltCatButton) {
			if (btn.isSelected())
				intCount++;
		}
		return intCount > 0;

	}

	private boolean checkActor() {

		return false;
	}

	/**
	 * True once any nature button has been selected.
	 */
	private boolean checkNature() {

		return btnCurrentTagNature != null;
	}

	private boolean checkTitle() {

		return false;
	}

	private boolean checkTag() {

		return false;
	}

	private boolean checkTNC() {

		return btnReadTNC.isChecked();
	}

	/**
	 * Checks the form in a fixed order: photo, category, nature, terms. The first check that fails
	 * shows its message and stops the submission. Then it finds the image file, collects the other
	 * fields and hands them to a BasicSubmitCallBack. If no file can be found, it shows the
	 * upload-failed dialog instead.
	 */
	private void submitPhoto() {
		FlurryAgent.logEvent("Action - upload image");
		if (!checkPhoto()) {
			showError("", getResources().getString(R.string.upload_error_emptyphoto), new DialogInterface.OnCancelListener() { 
                @Override
                public void onCancel(DialogInterface dialog) {
                	dialog.dismiss();
                }
            });
			return;
		}

		if (!checkCategory()) {
			showError("", getResources().getString(R.string.upload_error_emptycategory), new DialogInterface.OnCancelListener() { 
                @Override
                public void onCancel(DialogInterface dialog) {
                	dialog.dismiss();
                }
            });
			return;
		}

		if (!checkNature()) {

			showError("", getResources().getString(R.string.upload_error_emptynature), new DialogInterface.OnCancelListener() { 
                @Override
                public void onCancel(DialogInterface dialog) {
                	dialog.dismiss();
                }
            });
			return;
		}

		if (!checkTNC()) {

			showError("", getResources().getString(R.string.upload_error_agreetnc), new DialogInterface.OnCancelListener() { 
                @Override
                public void onCancel(DialogInterface dialog) {
                	dialog.dismiss();
                }
            });
			return;
		}

		String strCaption = etDialog.getText().toString().trim();

		File flPhoto = null;

		// A device image wins whenever uriUploadImage is set. A successful URL load clears it, so
		// the field that was set last decides the source.
		if (uriUploadImage != null) {
			String filePath = getRealPathFromURI(uriUploadImage);
			if (filePath != null) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "filePath: " + filePath);
				flPhoto = new File(filePath);
			}

		} else {
			// The null and exists check below also catches a URL that was typed but never loaded
			// into the cache.
			flPhoto = aqLoadImage.getCachedFile(etUploadFromUrl.getText().toString().trim());
		}
		
		if(flPhoto != null && flPhoto.exists()){
			// The ids are the string tags that checkCompleted put on the category buttons.
			List<String> ltSelectedCatIds = new ArrayList<String>();
			for (Button btn : ltCatButton) {
				if (btn.isSelected()) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "selected cat id: "
								+ btn.getTag().toString());
					ltSelectedCatIds.add(btn.getTag().toString());
				}
			}
	
			String strActor = etCharacher.getText().toString().trim();
			List<String> ltActor = new ArrayList<String>();
	
			// Splits on ASCII commas, then splits each piece on the localized comma from resources
			// (which String.split treats as a regular expression), trimming pieces and dropping
			// blanks. With no localized comma present, "Amy, Bob,,Cy" gives Amy, Bob and Cy.
			if (!TextUtils.isEmpty(strActor)) {
				String[] strActors = strActor.split(",");
				String strComma = getResources().getString(R.string.uploadform_comma);
				for (int i = 0; i < strActors.length; i++) {			
					String[] strActors2 = strActors[i].split(strComma);
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "strActors2: "
								+ strActors2.toString());
		
					for (int j = 0; j < strActors2.length; j++)
						if (!TextUtils.isEmpty(strActors2[j].trim()))
							ltActor.add(strActors2[j].trim());
				}
			}
		
			
			// Replaced by the selected nature's id tag. checkNature has already required a
			// selection by this point.
			String strNatureId = "1";
	
			if(btnCurrentTagNature != null){ 
				strNatureId = btnCurrentTagNature.getTag().toString();
			}
			
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "selected nature id: " + strNatureId);
			
			String strTitle = etSourceName.getText().toString().trim();
			boolean bnIsAdult = false;
			List<String> ltTagName = new ArrayList<String>();
	
			for (TextView tagView : ltTagTextView) {
				String strTag = ((TextView)tagView).getText().toString().trim();
				if (!TextUtils.isEmpty(strTag))
					ltTagName.add(strTag);
			}
			
			// Final so that the dialog listeners below can call it once the user has answered.
			final BasicSubmitCallBack submitCB;
			
			// The server response comes back here and is shown on the UI thread. An OK status
			// shows the server's message, and confirming closes the activity. Any other status
			// shows the reason, and confirming returns to the form. The dialog is not cancelable,
			// so it can only be closed with the button.
			submitCB = new BasicSubmitCallBack(strCaption, ltActor, ltSelectedCatIds, ltTagName, strTitle, strNatureId, bnIsAdult, flPhoto, new BasicCallBack<BasicResponse>() {
	
				@Override
				public void recivedData(final BasicResponse response) {
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							Builder ab = new Builder(_self);
							if (response.getReturnStatus().equals("OK")) {
								ab.setMessage(response.getMessage());
							} else {
								ab.setMessage(response.getReason());
							}
							
							ab.setPositiveButton(R.string.btnConfirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											if (response.getReturnStatus().equals(
													"OK")) {
												finish();
											} else {
												dialog.dismiss();
											}
										}
									});
							ab.setCancelable(false);
							ab.create().show();
						}
					});
				}
	
				@Override
				public void onFail(final Exception ex) {
					// Closes the loading dialog before posting, then shows a message chosen by
					// exception type, with the generic upload-failed text as the fallback.
					dismissLoading();
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							if (_AbstractResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "upload fail", ex);
		
							String strMessage = getResources().getString(
									R.string.upload_fail);
		
							if (ex instanceof SocketTimeoutException) {
								strMessage = getResources().getString(
										R.string.error_network_timeout);
							} else if (ex instanceof UnknownHostException) {
								strMessage = getResources().getString(
										R.string.error_no_network);
							} else if (ex instanceof SocketException) {
								strMessage = getResources().getString(
										R.string.error_network_timeout);
							} else if (ex instanceof HttpHostConnectException) {
								strMessage = getResources().getString(
										R.string.error_server_maintain);
							}
		
							Builder ab = new Builder(_self);
							ab.setMessage(strMessage);
							ab.setPositiveButton(R.string.btnConfirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							ab.setCancelable(false);
							ab.create().show();
						}
					});
				}
			});
			
			// Selecting category id "33" asks whether the user made the work before uploading.
			// "Yes" asks for a title, "no" uploads normally. Every other case starts the upload at
			// once through the else branch.
			if(ltSelectedCatIds.contains("33")){
				_Handler.post(new Runnable() {
					@Override
					public void run() {
		
						Builder ab = new Builder(_self);
						ab.setMessage(R.string.upload_secondcreation_isyour);
		                ab.setPositiveButton(R.string.upload_secondcreation_isyour_yes,
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(
		                                    DialogInterface dialog,
		                                    int which) {
		                            	dialog.dismiss();
		                            	
		                            	Builder ab = new Builder(_self);
		                                final EditText etv = new EditText(_self);
		                                
		                                ab.setTitle(R.string.upload_secondcreation_title);
		            					ab.setView(etv);
		            					// The positive button gets a null listener here and is
		            					// rewired in onShow, because a builder-set button closes
		            					// the dialog on every click. The replacement keeps the
		            					// dialog open when the title is empty.
		            					ab.setPositiveButton(R.string.upload_secondcreation_submit, null);
		            					final AlertDialog d = ab.create();
		            					
		            					d.setOnShowListener(new DialogInterface.OnShowListener() {
		            					    
		            					    @Override
		            					    public void onShow(DialogInterface dialog) {

		            					        // getButton returns the button only once the dialog
		            					        // is shown, so the lookup has to happen in onShow.
		            					        Button submit = d.getButton(AlertDialog.BUTTON_POSITIVE);
		            					        submit.setOnClickListener(new View.OnClickListener() {
		            					            @Override
		            					            public void onClick(View v) {
		    		                            	String strTitle = etv.getText().toString();
		            					                if(!TextUtils.isEmpty(strTitle)){
		        		                            	d.dismiss();
		        		                            	SecondCreationData secondCreationData = new SecondCreationData(true, strTitle);
		        		                            	submitCB.recivedData(secondCreationData);
		            					                }else{
		        		                                showError("", getResources().getString(R.string.upload_error_secondcreation), new DialogInterface.OnCancelListener() { 
		        		                                    @Override
		        		                                    public void onCancel(DialogInterface dialog) {
		        		                                    	dialog.dismiss();
		        		                                    }
		        		                                });
		            					                }
		            					             }
		            					        });
		            					    }
		            					});

		            					d.show();
		                            }
		                       });
		                ab.setNegativeButton(R.string.upload_secondcreation_isyour_no,
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(
		                                    DialogInterface dialog,
		                                    int which) {
		                                dialog.dismiss();
		                            	SecondCreationData secondCreationData = new SecondCreationData(false, null);
		                            	submitCB.recivedData(secondCreationData);
		                            }
		                        });
		                // Not cancelable, so the user must answer yes or no. Otherwise submitCB
		                // would never be called and nothing would upload.
		                ab.setCancelable(false);
						ab.show();
					}
				});
			} else {
				SecondCreationData secondCreationData = new SecondCreationData(false, null);
            	submitCB.recivedData(secondCreationData);
			}
		}else{
			// Reached when no existing file backs the chosen image, for example a rejected device
			// path or a URL missing from the cache.
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					Builder ab = new Builder(_self);
					ab.setMessage(R.string.upload_fail);
					
					ab.setPositiveButton(R.string.btnConfirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
								}
							});
					ab.setCancelable(false);
					ab.create().show();
				} 
			});
		}
	}
	
	/**
	 * Carries the answer to the "33" question: whether the user is the creator, and the title
	 * given, or null when they are not.
	 */
	private class SecondCreationData{
		boolean isCreator = false;
		String strSecondCreationTitle;
		
		SecondCreationData(boolean isCreator, String strTitle){
			this.isCreator = isCreator;
			strSecondCreationTitle = strTitle;
		}
	}

	/**
	 * Holds the form values captured by submitPhoto until the "33" question is answered. Its
	 * recivedData starts the upload through rat.getRTPlug(), and bc receives the server's
	 * response.
	 */
	private class BasicSubmitCallBack implements BasicCallBack<SecondCreationData>{
		
		String strCaption;
		List<String> ltActor; 
		List<String> ltCatId;
		List<String> ltTagName;
		String strTitle;
		String strNature; 
		boolean bnIsAdult;
		File flPhoto;
		BasicCallBack<BasicResponse> bc;
			
		BasicSubmitCallBack(String strCaption, List<String> ltActor, List<String> ltCatId,
				List<String> ltTagName, String strTitle, String strNature,
				boolean bnIsAdult, File flPhoto, BasicCallBack<BasicResponse> bc){
			
			this.strCaption = strCaption;
			this.ltActor = ltActor;
			this.ltCatId = ltCatId;
			this.ltTagName = ltTagName;
			this.strTitle = strTitle;
			this.strNature = strNature;
			this.bnIsAdult = bnIsAdult;
			this.flPhoto = flPhoto;
			this.bc = bc;
		}
		
		/**
		 * Shows the upload loading dialog first. bc's callbacks close it when the server answers.
		 * The second-creation call is used only when the user said yes and gave a non-empty title.
		 * An exception thrown while starting either call shows the upload-failed dialog.
		 */
		public void recivedData(SecondCreationData data) {
			try{
				showLoading("", getResources().getString(R.string.loading_msg_upload), null);
				
				if(data.isCreator && !TextUtils.isEmpty(data.strSecondCreationTitle)){
					rat.getRTPlug().submitSecondCreationPhoto(strCaption, ltActor, ltCatId, ltTagName, strTitle,
							strNature, bnIsAdult, flPhoto, data.strSecondCreationTitle, bc);
				}else{
					rat.getRTPlug().submitPhoto(strCaption, ltActor, ltCatId, ltTagName, strTitle,
							strNature, bnIsAdult, flPhoto, bc);
				}
			}catch(Exception ex){ 
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						Builder ab = new Builder(_self);
						ab.setMessage(R.string.upload_fail);
						
						ab.setPositiveButton(R.string.btnConfirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
									}
								});
						ab.setCancelable(false);
						ab.create().show();
					} 
				});
			}
		}

		public void onFail(Exception ex){}

	}
	
}
