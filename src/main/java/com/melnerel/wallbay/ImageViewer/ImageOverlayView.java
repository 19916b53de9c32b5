/*
 * Supplies the overlay drawn over a full-screen image viewer, with actions on the image currently
 * shown: set it as wallpaper through a crop dialog, save it to external storage, share it, toggle
 * it as a favorite, open the author's profile, and a load-more button that dismisses the viewer.
 * The host must call setUrls before the user taps set, save, share, favorite or author, since each
 * of those reads mItemModel. Each download runs in a local AsyncTask that decodes the image URL
 * with BitmapFactory in doInBackground and reports back on the main thread in onPostExecute. Save
 * and set-wallpaper also load an interstitial ad, shown when it is ready and the user closes the
 * result dialog. The context is cast to Activity for display metrics and permission requests, so
 * it must be one.
 */
package com.melnerel.wallbay.ImageViewer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melnerel.wallbay.Config;
import com.melnerel.wallbay.FavoriteDB;
import com.melnerel.wallbay.ItemModel;
import com.melnerel.wallbay.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ImageOverlayView extends RelativeLayout
{

	/**
	 * Item for the image currently shown, replaced by setUrls; it is null until then, and the
	 * action listeners read it without a null check.
	 */
	private ItemModel mItemModel;
	private Button btnLoadMore;
	/**
	 * Written by CropThisImage on the background thread and read in its onPostExecute. The field
	 * is shared by every crop dialog, so a later download overwrites it.
	 */
	private Bitmap cropBitmap;
	private Context mContext;
	/**
	 * Wallpaper target picked in the crop dialog: 1 means both screens, 2 home only, 3 lock only.
	 * It is reset to 1 each time the dialog opens and is read when the crop button is tapped.
	 */
	private int setMode = 1;
	private FloatingActionButton favWall;
	/**
	 * Held only while load-more is visible; the load-more click dismisses this viewer, and when it
	 * is null the click does nothing.
	 */
	private ImageViewer.Builder imageViewer;
	private boolean isCanVisible=false;

	/**
	 * Inflates the layout and wires every listener at once; init also requests a banner, whose
	 * sizing casts the context to Activity.
	 */
	public ImageOverlayView(Context context)
	{
		super(context);
		this.mContext = context;

		init();
	}

	/**
	 * Passing false hides the button and also drops any builder stored earlier, so a later click
	 * cannot dismiss it.
	 */
	public void setLoadMore (boolean isVisible, ImageViewer.Builder mImageViewer)
	{
		this.isCanVisible = isVisible;
		this.btnLoadMore.setVisibility((isVisible)?VISIBLE:GONE);
		this.imageViewer = (isVisible)? mImageViewer : null;

	}

	public void setUrls (ItemModel mItemData)
	{
		this.mItemModel = mItemData;
	}

	public void setFavIcon (int img)
	{
		this.favWall.setImageResource(img);
	}

	/**
	 * Builds an adaptive banner sized to the current screen width and adds it to con only once it
	 * has loaded; the container is hidden if loading fails or if adding the view throws.
	 */
	public void loadBnr(final ConstraintLayout con)
	{

		final AdView adView = new AdView(mContext);
		adView.setAdSize(getAdSize());
		adView.setAdUnitId(mContext.getString(R.string.small_banner_id));
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				try{
					// addView throws IllegalStateException when the child already has a parent, so
					// the banner is detached first in case onAdLoaded runs more than once.
					if(adView.getParent() !=null)
					{
						((ViewGroup)adView.getParent()).removeView(adView);
					}
					con.addView(adView);
					con.setVisibility(View.VISIBLE);
				}catch (Exception ignored){con.setVisibility(View.GONE);}

			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				con.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Converts the screen width from pixels to density-independent pixels, the unit the adaptive
	 * size method expects. Example: 1080 px at density 2.75 gives 392.7, truncated to 392 dp.
	 */
	private AdSize getAdSize() {
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Return the optimal size depending on the orientation.
		return AdSize.getCurrentOrientationBannerAdSizeWithWidth(mContext, adWidth);
	}


	private void init ()
	{
		// Inflating with this as the root attaches the layout's views to the overlay itself, so
		// the lookups below search those children.
		View mRootView = inflate(getContext(), R.layout.view_image_overlay, this);
		ConstraintLayout con = mRootView.findViewById(R.id.conAd);
		loadBnr(con);

		/// Кнопка загрузить еще
		btnLoadMore = mRootView.findViewById(R.id.loadmore_id);
		btnLoadMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(imageViewer!=null){
					imageViewer.dismiss();
				}
			}
		});

		final FloatingActionButton aboutButton = mRootView.findViewById(R.id.id_about);
		final FloatingActionButton setWallButton = mRootView.findViewById( R.id.id_setWall);
		final FloatingActionButton saveButton = mRootView.findViewById( R.id.id_save);
		final FloatingActionButton shareButton = mRootView.findViewById( R.id.id_share);
		favWall = mRootView.findViewById( R.id.id_fav);


		/// Установить на рабочий стол
		setWallButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new crop dialog is built on every tap; its CropImageView fills in only after
				// CropImage finishes its download.
				final Dialog builder = new Dialog(mContext, R.style.CustomDStyle);
				builder.setContentView(R.layout.crop_layout);
				builder.setCancelable(true);

				final CropImageView cropImageView = builder.findViewById(R.id.cropImageView);
				CropImage(mItemModel.getImgUrl(),cropImageView);
				FloatingActionButton button = builder.findViewById(R.id.btnTest);
				// Resets the target to both screens so it matches the initial highlight set below,
				// even if an earlier dialog left it at 2 or 3.
				setMode=1;
				button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Bitmap croppedImage = cropImageView.getCroppedImage();
						SetAsWall(croppedImage,builder,setMode);

					}
				});

				final ImageView imageClose = builder.findViewById(R.id.imageClose);
				imageClose.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						builder.dismiss();
					}
				});

				final TextView homeScreen = builder.findViewById(R.id.home_screen);
				final TextView lockScreen = builder.findViewById(R.id.lock_screen);
				final TextView bothScreen = builder.findViewById(R.id.both_screen);
				final TableRow table_row = builder.findViewById(R.id.table_row);

				// The target row is shown only on API 24 and above; below that SetAsWall sets the
				// system wallpaper for every mode, so the choice would have no effect.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					table_row.setVisibility(VISIBLE);
				}
				else
				{
					table_row.setVisibility(GONE);
				}

				// The active mode is marked by the selected color and 16sp text, the others by the
				// unselected color and 14sp; at start this marks both screens to match setMode 1.
				homeScreen.setTextColor(mContext.getResources().getColor(R.color.unselectedMode));
				lockScreen.setTextColor(mContext.getResources().getColor(R.color.unselectedMode));
				bothScreen.setTextColor(mContext.getResources().getColor(R.color.selectedMode));

				homeScreen.setTextSize(14);
				lockScreen.setTextSize(14);
				bothScreen.setTextSize(16);

				homeScreen.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each of the three label handlers stores its mode and repeats the same
						// highlight pattern for its own label.
						setMode = 2;
						homeScreen.setTextColor(mContext.getResources().getColor(R.color.selectedMode));
						lockScreen.setTextColor(mContext.getResources().getColor(R.color.unselectedMode));
						bothScreen.setTextColor(mContext.getResources().getColor(R.color.unselectedMode));

						homeScreen.setTextSize(16);
						lockScreen.setTextSize(14);
						bothScreen.setTextSize(14);
					}
				});

				lockScreen.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setMode = 3;
						homeScreen.setTextColor(mContext.getResources().getColor(R.color.unselectedMode));
						lockScreen.setTextColor(mContext.getResources().getColor(R.color.selectedMode));
						bothScreen.setTextColor(mContext.getResources().getColor(R.color.unselectedMode));

						homeScreen.setTextSize(14);
						lockScreen.setTextSize(16);
						bothScreen.setTextSize(14);
					}
				});

				bothScreen.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setMode = 1;
						homeScreen.setTextColor(mContext.getResources().getColor(R.color.unselectedMode));
						lockScreen.setTextColor(mContext.getResources().getColor(R.color.unselectedMode));
						bothScreen.setTextColor(mContext.getResources().getColor(R.color.selectedMode));

						homeScreen.setTextSize(14);
						lockScreen.setTextSize(14);
						bothScreen.setTextSize(16);
					}
				});


				builder.show();
			}
		});

		//// Сохранить
		saveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				// Below API 22 saving proceeds without a permission check. From API 22 both
				// storage permissions must already be granted; otherwise a dialog explains the
				// need and offers to request them.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
				{
					saveImage(mItemModel.getImgUrl());
				}
				else if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					saveImage(mItemModel.getImgUrl());
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);
					builder.setTitle("Разрешите приложению использовать память");
					builder.setMessage("Без данного разрешения изображения не могут быть сохранены.");
					builder.setCancelable(false);
					builder.setPositiveButton("Разрешить", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface p1, int p2)
						{
							try{
								// The answer arrives in the host activity's permission callback
								// under request code 107; nothing here saves afterwards, so the
								// user has to tap save again once access is granted.
								ActivityCompat.requestPermissions((Activity)mContext,new String[]{
																		  Manifest.permission.READ_EXTERNAL_STORAGE,
																		  Manifest.permission.WRITE_EXTERNAL_STORAGE},107);
							}catch(Exception e){Toast.makeText(mContext, "e", Toast.LENGTH_SHORT).show();}
						}
					});
					builder.setNeutralButton("Отклонить", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface p1, int p2)
						{
							Toast.makeText(mContext, "Ошибка сохранения", Toast.LENGTH_SHORT).show();
						}
					});
					builder.show(); }
			}
		});




		///// Поделиться
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View p1)
			{
				ShareImage(mItemModel.getImgUrl());
			}
		});

		favWall.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				FavoriteDB db = new FavoriteDB(mContext);
				// When NotExists returns true the image is added and the icon shows favorited.
				// Otherwise the row is deleted and the icon is reset.
				if (db.NotExists(mItemModel.getImgUrl()))
				{
					// The stored copy takes the URL, user name and profile link from the current
					// item, with 0 in the other two fields.
					db.addFavorite(new ItemModel(0,mItemModel.getImgUrl(),mItemModel.getUserName(),mItemModel.getPixabayLink(),0));
					favWall.setImageResource(R.drawable.ic_favorited);

				}
				else
				{
					db.DeletePhotos(mItemModel.getImgUrl());
					favWall.setImageResource(R.drawable.ic_favorite);
					// The count is taken after the deletion: with two favorites, removing one
					// leaves 1, which is below 2, so automatic change is switched off and the work
					// tagged Config.AutoTag is cancelled.
					List<ItemModel> allImages = db.getAllImages();
					if(allImages.size()<2){
						// Too few favorites left for automatic wallpaper change
						Config.S_Boolean(Config.AutoChangeWall,false,mContext,Config.PrefSharedKey);
						WorkManager.getInstance(mContext).cancelAllWorkByTag(Config.AutoTag);
					}
				}
			}
		});

		/// Автор
		aboutButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);
				builder.setTitle("Автор фото " + mItemModel.getUserName());
				builder.setMessage("Вы можете посмотреть больше фотографий автора " + mItemModel.getUserName() + " в его Pixabay профиле.");
				builder.setCancelable(true);
				builder.setPositiveButton("Смотреть", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2)
					{
						// Opens the stored profile link with ACTION_VIEW; startActivity throws
						// ActivityNotFoundException when no installed app handles the URI.
						Uri webpage = Uri.parse(mItemModel.getPixabayLink());
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						mContext.startActivity(intent);
					}
				});

				builder.setNeutralButton("Отмена", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2)
					{

					}
				});
				builder.show();
			}
		});
	}



	/**
	 * Downloads the image, re-encodes it as PNG into the external cache directory, then offers it
	 * through an ACTION_SEND chooser with a FileProvider content URI. The non-cancelable progress
	 * dialog stays up until onPostExecute.
	 */
	private void ShareImage(final String ImgUrl)
	{
		final ProgressDialog progressDialog = new ProgressDialog(mContext,R.style.ProgressDialog);
		progressDialog.setMessage("Ожидайте...");
		progressDialog.setCancelable(false);
		class ShareThisImage extends AsyncTask<Void,Void,File>
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected File doInBackground(Void[] p1)
			{
				File shareFile=null;
				try{
					// Any failure here, including a stream BitmapFactory cannot decode (null
					// bitmap, so compress throws), is caught and turns into a null result.
					InputStream in = new URL(ImgUrl).openConnection().getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// The millisecond timestamp gives each share its own file name, so earlier
					// shared files are not overwritten.
					String fileName = "wallpaper_share_"  + System.currentTimeMillis() + ".png";
					shareFile = new File(mContext.getExternalCacheDir(),fileName);
					FileOutputStream outStream = new FileOutputStream(shareFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
					outStream.close();
					shareFile.setReadable(true, false);
				}catch(Exception e){
					Log.e("FATAL","ERROR4: "+e);
					shareFile=null;
				}
				return shareFile;
			}

			@Override
			protected void onPostExecute(File result)
			{
				super.onPostExecute(result);
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				if (result != null)
				{
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// The authority must match a FileProvider declared in the manifest whose paths
					// cover the cache directory, or getUriForFile throws IllegalArgumentException.
					Uri contentUri = FileProvider.getUriForFile(getContext(), "com.melnerel.wallbay.fileprovider", result);
					share.putExtra(Intent.EXTRA_STREAM, contentUri);

					share.setType("image/png");
					mContext.startActivity(Intent.createChooser(share, "Поделиться изображением через"));
				}
				else
				{
					Log.e("FATAL", "ERROR2: FILE IS NULL");
				}
			}
		}
		new ShareThisImage().execute();
	}




	/**
	 * Loads an interstitial, then downloads the image, writes it as JPEG to saved_wallpapers under
	 * external storage and asks the media scanner to index it. The task returns the bare file name
	 * on success or the string "false" on any failure, and onPostExecute picks the dialog from
	 * that.
	 */
	private void saveImage(final String MyUrl)
	{
		final InterstitialAd mInterstitialAd = new InterstitialAd(mContext);
		mInterstitialAd.setAdUnitId(mContext.getString(R.string.interstitial_id));
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
		final ProgressDialog progressDialog = new ProgressDialog(mContext,R.style.ProgressDialog);
		progressDialog.setMessage("Ожидайте... 0%");
		progressDialog.setCancelable(false);
		progressDialog.setTitle("Загрузить изображение");

		class SaveThisImage extends AsyncTask<Void,Void,String>
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.show();
				progressDialog.setMessage("Ожидайте...");
			}

			@Override
			protected String doInBackground(Void[] p1)
			{
				String result="";
				FileOutputStream out = null;
				try{
					File path = Environment.getExternalStorageDirectory();
					result = String.format("wallpaper_%d.jpg", System.currentTimeMillis());
					File dir = new File(path.getAbsolutePath() + "/saved_wallpapers");
					// The result of mkdirs is not checked; if the directory cannot be made,
					// opening the stream throws and the inner catch returns "false".
					dir.mkdirs();
					File file = new File(dir, result);
					try {
						out = new FileOutputStream(file);
						InputStream in = new URL(MyUrl).openConnection().getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						// Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with the file URI lets
						// gallery apps list the new image.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(file);
						mediaScanIntent.setData(contentUri);
						mContext.sendBroadcast(mediaScanIntent);
					} catch (Exception e) {
						result="false";
					} finally {
						try {
							if (out != null) {
								// Closing in finally runs whether or not the download or compress
								// threw, and an error while closing is swallowed so the result
								// already chosen stays.
								out.close();
							}
						} catch (Exception e) {
						}
					}
				}catch (Exception ex){
					result="false";
				}

				return result;
			}

			@Override
			protected void onPostExecute(final String result)
			{
				super.onPostExecute(result);
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				///////// Show the Dialog /////////////
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext,R.style.AlertDialogStyle);
				alert.setCancelable(false);
				// Only a success adds the Open button, which passes the file name to openFile;
				// each of the three buttons shows the interstitial if it has finished loading.
				if(!(result.equalsIgnoreCase("false")))
				{
					alert.setTitle("Готово!");
					alert.setMessage("Изображение сохранено на ваше устройство.");
					alert.setNegativeButton("Открыть", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface p1, int p2)
						{
							if (mInterstitialAd.isLoaded())
							{
								mInterstitialAd.show();
							}
							openFile(result);
						}
					});
				}
				else
				{
					alert.setTitle("Ошибка");
					alert.setMessage("Изображение не сохранено.");
				}
				alert.setPositiveButton("Готово", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface p1, int p2)
					{
						if (mInterstitialAd.isLoaded())
						{
							mInterstitialAd.show();
						}
					}
				});

				alert.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface p1, int p2)
					{
						if (mInterstitialAd.isLoaded())
						{
							mInterstitialAd.show();
						}
					}
				});
				AlertDialog finalAlert = alert.create();
				finalAlert.show();
			}
		}
		new SaveThisImage().execute();
	}


	//OPEN A FILE
	private void openFile(String fileName)
	{
		// Rebuilds the same saved_wallpapers path that SaveThisImage wrote, so fileName must be
		// the bare name it returned. The read grant lets the chosen viewer open the content URI.
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath(), "saved_wallpapers");
		File imageFile = new File(file, fileName);
		Uri path =FileProvider.getUriForFile(getContext(), "com.melnerel.wallbay.fileprovider", imageFile);
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		viewIntent.setDataAndType(path, "image/*");
		mContext.startActivity(viewIntent);
	}




	/**
	 * Downloads the image into cropBitmap off the main thread, then sets the crop view to a fixed
	 * portrait frame and loads the bitmap into it.
	 */
	private void CropImage(final String MyUrl, final CropImageView cropImageView)
	{
		class CropThisImage extends AsyncTask<Void,Void,Void>
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void[] p1)
			{
				try
				{
					URL url = new URL(MyUrl);
					InputStream in = url.openConnection().getInputStream();
					cropBitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
				catch (Exception ignored)
				{
					cropBitmap = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);

				try
				{
					// A failed download leaves cropBitmap null, so getWidth throws here and the
					// ignore-catch leaves the crop view as it was.
					// Example: width 1000 gives a height of 1700, so the crop frame is locked to a
					// 1000:1700 portrait ratio.
					int imageWidth = cropBitmap.getWidth();
					double height_d = imageWidth * 1.7;
					int cropHeight = (int) height_d;
					// Turns off the library's automatic zoom toward the crop window.
					cropImageView.setAutoZoomEnabled(false);
					// imageWidth / 2 is integer division before the widening to double, so an odd
					// width rounds down: 1001 gives 500.
					double width_d = imageWidth / 2;
					int w_size = (int) width_d;
					// The minimum result size is first set to the full image, then lowered after
					// the bitmap is set to half of each dimension: for width 1000 the final
					// minimum is 500 by 850.
					cropImageView.setMinCropResultSize(imageWidth, cropHeight);
					cropImageView.setAspectRatio(imageWidth, cropHeight);
					cropImageView.setFixedAspectRatio(true);
					cropImageView.setImageBitmap(cropBitmap);
					cropImageView.setMinCropResultSize(w_size, (int) (height_d/2));
				}
				catch (Exception ignored)
				{
				}
			}
		}
		new CropThisImage().execute();
	}

	/**
	 * Scales the cropped bitmap to the display's pixel size and applies it to the target in
	 * setModeWall, then closes the crop dialog and reports with an alert whose button shows the
	 * interstitial if it is ready.
	 */
	private void SetAsWall(final Bitmap bitmap, final Dialog dialog, final int setModeWall)
	{
		final InterstitialAd mInterstitialAd = new InterstitialAd(mContext);
		mInterstitialAd.setAdUnitId(mContext.getString(R.string.interstitial_id));
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);

		final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
		progressDialog.setMessage("Ожидайте...");
		progressDialog.setCancelable(false);
		progressDialog.setTitle("Установить на рабочий стол");

		class SetAsWalp extends AsyncTask<Void, Void, Void>
		{
			// Set when the wallpaper could not be applied, so the alert does not report success.
			private boolean failed;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void[] p1)
			{
				try
				{
					//SETTING WALLPAPER
					Activity activity = (Activity) mContext;
					DisplayMetrics displaymetrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

					int width = displaymetrics.widthPixels;
					int height = displaymetrics.heightPixels;
					// Scaling to the exact display size does not keep the crop's ratio: a 1000 by
					// 1700 crop on a 1080 by 2340 screen is stretched to 1080 by 2340, without
					// filtering since the last argument is false.
					Bitmap wallpaper = Bitmap.createScaledBitmap(bitmap, width, height, false);

					WallpaperManager manager = WallpaperManager.getInstance(mContext);
					try
					{
						// Mode 2 sets only the home wallpaper (setBitmap without a flag sets both on
						// API 24 and above). Mode 3 sets only the lock screen on API 24 and above.
						// Any other value, including 3 on older APIs, takes the else branch and
						// sets both.
						if (setModeWall == 2)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
							{
								manager.setBitmap(wallpaper, null, true, WallpaperManager.FLAG_SYSTEM);
							}
							else
							{
								manager.setBitmap(wallpaper);
							}
						}
						else if((setModeWall == 3)&&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N))
						{
							try{
							// On this path the lock image is set through setStream, so the bitmap
							// is first PNG-encoded into memory; an error here marks the attempt as
							// failed.
							final ByteArrayOutputStream baos = new ByteArrayOutputStream();
							wallpaper.compress(Bitmap.CompressFormat.PNG, 100, baos);
							byte[] dataW = baos.toByteArray();
							ByteArrayInputStream cs = new ByteArrayInputStream(dataW);
							// Lock screen wallpaper
							WallpaperManager.getInstance(mContext).setStream(cs, null, true, WallpaperManager.FLAG_LOCK);
						}catch(Exception ignored){failed = true;}
						}
						else
						{
							// For both screens the system image is set first; on API 24 and above
							// the lock image is also written as a PNG stream, and an error there
							// is swallowed without setting failed.
							manager.setBitmap(wallpaper);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
							{
								try{
								final ByteArrayOutputStream baos = new ByteArrayOutputStream();
								wallpaper.compress(Bitmap.CompressFormat.PNG, 100, baos);
								byte[] dataW = baos.toByteArray();
								ByteArrayInputStream cs = new ByteArrayInputStream(dataW);
								// Lock screen wallpaper
								WallpaperManager.getInstance(mContext).setStream(cs, null, true, WallpaperManager.FLAG_LOCK);
							}catch(Exception ignored){}
							}
						}

						// Runs after whichever branch succeeded, asking for a wallpaper sized to
						// the screen.
						manager.suggestDesiredDimensions(width, height);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						failed = true;
					}
					//END WALLPAPER
				}
				catch (Exception ignored)
				{
					// Any other exception, such as a null bitmap passed from the crop view or a
					// context that is not an Activity, also marks failure.
					failed = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);

				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				// The crop dialog is closed only after the work ends, so it stays behind the
				// progress dialog until then.
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}

				// This alert is shown whatever happened in doInBackground; it reports an error when
				// the wallpaper could not be applied.
				AlertDialog.Builder setWallAlert = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);
				setWallAlert.setTitle(failed ? "Ошибка" : "Готово!");
				setWallAlert.setCancelable(false);
				setWallAlert.setMessage(failed ? "Изображение не установлено." : "Изображение уставнолено на рабочий стол");
				setWallAlert.setPositiveButton("Готово", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface p1, int p2)
					{
						if (mInterstitialAd.isLoaded())
						{
							mInterstitialAd.show();
						}
					}
				});
				final AlertDialog setWall = setWallAlert.create();
				setWall.show();
			}
		}

		new SetAsWalp().execute();

	}
}
