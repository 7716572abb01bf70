/*
 * Hosts the libGDX poker game inside an Android activity and implements the GameHost bridge that
 * the game calls for platform services: picking and caching images, Google sign-in, Play Integrity
 * tokens, purchase message wiring, rewarded ads, sharing, dialogs and screen orientation. Work
 * that touches Android views is moved onto the UI thread with runOnUiThread, and work that touches
 * game objects is posted to the libGDX thread with Gdx.app.postRunnable. Image flows share state
 * through fields: a pick records its size, target and message id, may detour through a permission
 * request that replays it, and then returns through onActivityResult to be resized, Base64-encoded
 * and sent to the server. Rewarded-video purchases run consent, then an AdMob ad, then Unity Ads
 * or a direct buy_points request, with save() dismissing the shared progress spinner between
 * steps. Cached avatars are CIM files in a "poker" folder under the app's external files
 * directory.
 */
package com.pelmelin.poker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.TimeUtils;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.pelmelin.MainGame;
import com.pelmelin.net.ServerConfig;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.PlayerMetaData;

import app.ui.GameHost;

import app.net.MessageHandler;

import billing.PurchaseManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import app.ui2.ConfirmCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the only references the static helpers need: game and activity are static so callbacks
 * such as sendIntegrityToken, which are static method references, can still reach the connection.
 */
public class StartActivity extends AndroidApplication implements GameHost, IUnityAdsInitializationListener {
	/**
	 * Created once in onCreate and read by almost every bridge method, so calls that arrive before
	 * onCreate has finished would find it null.
	 */
	static MainGame game;
	/**
	 * Set from the launching intent's NOTIFY_ID extra in onCreate, handed to the MainGame
	 * constructor, and put back to -1 at the end of onCreate so that it only describes the launch
	 * that created the game.
	 */
	public static int launchMode = -1;
	/**
	 * Application context captured in onCreate; onResume relies on it to reach the notification
	 * service, which works because onCreate always runs before the first onResume.
	 */
	public static Context appContext;

	private static Activity activity;

	/**
	 * Filled in onCreate from the display size (real metrics on tablets); onResize refreshes only
	 * the height.
	 */
	int screenHeight;
	int screenWidth;

	/**
	 * Stored by sendIntegrityRequest when the prepare step succeeds; onRequestHash prepares a
	 * fresh provider each time it is called.
	 */
	private StandardIntegrityManager.StandardIntegrityTokenProvider integrityTokenProvider;
	private StandardIntegrityManager integrityManager;

	private GoogleSignInClient signInClient;
	private ConsentInformation consentInformation;
	private RewardedAd rewardedAd;
	/**
	 * Ad unit id passed to RewardedAd.load in loadRewardedAd.
	 */
	static String rewardedAdUnitId = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";

	private Uri imageUri;
	/**
	 * FileProvider URI handed to camera apps as EXTRA_OUTPUT; onActivityResult reads the picture
	 * back from it when the result looks like a camera capture.
	 */
	private Uri captureUri;
	File avatarFile;
	File chatImageFile;
	/**
	 * Working image shared by onActivityResult, processAvatar and encodeBitmapBase64; each step
	 * replaces it with a rotated, cropped or scaled copy.
	 */
	Bitmap bitmap = null;
	private Uri cropUri;
	/**
	 * Pixmap built by processAvatar and read later on the libGDX thread, so a second pick before
	 * that runnable runs would replace it.
	 */
	Pixmap avatarPixmap = null;
	/**
	 * Chooses what processAvatar does with the result: true sends update_avatar to the server,
	 * false installs the texture locally and stores the Base64 on the connection.
	 */
	boolean isSettingsAvatar = false;
	boolean isTablet = false;
	PurchaseManager purchaseManager;
	/**
	 * Payload from the last purchase() call; payloadListener hands it to the purchase manager and
	 * clears it when the server sends developer_payload.
	 */
	String pendingPayload = null;
	/**
	 * Only ever cleared, in update().
	 */
	private final ArrayList<String> pendingIds = new ArrayList<>();
	/**
	 * Tracks whether alertDialog is on screen so showConfirm and the settings prompt can dismiss
	 * the previous dialog before building a new one.
	 */
	boolean dialogShowing = false;
	boolean languageDialogShowing = false;
	boolean authorizing = false;
	String rewardedAdsPrefix = "RSTGAMESADS";

	ProgressDialog progressDialog;
	BroadcastReceiver networkReceiver;
	WebView webView;
	AlertDialog alertDialog;
	AlertDialog languageDialog;
	Dialog resumeDialog;

	RelativeLayout rootLayout;
	private String unityGameId = "YOUR_UNITY_GAME_ID";
	private String unityPlacementId = "Rewarded_Android";
	private boolean unityTestMode = false;
	private boolean unityInitialized = false;

	/**
	 * Empty until showRewardedVideo records the product id; buyPoints sends nothing while it is
	 * empty.
	 */
	private String pendingPurchaseId = "";

	boolean unusedFlag = false;
	int networkType = -1;

	/**
	 * Side of the square that processAvatar scales every avatar to; pickAvatarFromCamera
	 * overwrites the default of 200.
	 */
	int maxImageSize = 200;

	/**
	 * Bounding-box size for chat images, also replayed by the permission retries so a pick resumes
	 * with the size first requested.
	 */
	int requestSize;
	boolean extraFlag = false;

	Image avatarImage;
	/**
	 * Holds whether the system wanted a permission rationale shown at request time, not whether
	 * access is granted; onRequestPermissionsResult shows the settings prompt only when this is
	 * false.
	 */
	boolean hasStoragePermission = true;

	// Chat image permission
	long pendingMessageId;

	// Gallery save permission
	String pendingImageName;

	/**
	 * Image waiting for gallery-save permission, paired with pendingImageName and consumed by
	 * request code 203.
	 */
	Pixmap pendingPixmap;

	void logError(Exception ex) {
	}

	/**
	 * Handles the server's purchase-id list. shop_ids are passed on only while the coins shop is
	 * the visible screen. The "ids" array always goes to purchaseManager, so this listener must
	 * only be registered after loadProducts has created the manager.
	 */
	MessageHandler shopIdsListener = new MessageHandler() {
		@Override
		public void handle(String messageId, JSONObject payload) {
			if(payload.has("shop_ids")){
				if(game != null && game.getScreen() != null && game.getScreen().equals(game.coinsShopScreen)){
					game.coinsShopScreen.setLinks(payload.optJSONArray("shop_ids"));
				}
			}
			JSONArray purchaseIds = payload.optJSONArray("ids");
			purchaseManager.setPurchaseIds(purchaseIds);
		}
	};

	/**
	 * When the developer payload arrives, any payload stored by purchase is handed to the
	 * purchase manager exactly once and then cleared.
	 */
	MessageHandler payloadListener = new MessageHandler() {
		@Override
		public void handle(String messageId, JSONObject payload) {
			payload.optString("dp");
			if(pendingPayload != null && purchaseManager != null) {
				purchaseManager.processPayload(pendingPayload);
				pendingPayload = null;
			}
		}
	};

	/**
	 * Handles verify_purchase_success by passing order_id (an empty string when absent, as
	 * optString returns) to the purchase manager on the UI thread; nothing happens if the manager
	 * has been disposed by update().
	 */
	MessageHandler purchaseListener = new MessageHandler() {
		@Override
		public void handle(String messageId, final JSONObject payload) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String orderId = payload.optString("order_id");

					if (purchaseManager != null) {
						purchaseManager.verifyOrder(orderId);
					}
				}
			});
		}
	};

	String unusedText = "";
	Timer timer = new Timer();

	/**
	 * Decides between replaying the pick and asking the system: when a rationale should be shown,
	 * the stored request code is replayed through PermissionRetry instead of opening the
	 * permission prompt; otherwise the prompt opens and onRequestPermissionsResult continues with
	 * the same code. On API 33 and above only READ_MEDIA_IMAGES is involved; below that read and
	 * write storage are requested together.
	 */
	private void requestImagePermission(int requestCode) {
		boolean perm;
		if (Build.VERSION.SDK_INT >= 33) {
			perm = ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.READ_MEDIA_IMAGES);
		} else {
			perm = ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.READ_EXTERNAL_STORAGE)
				|| ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Recorded before any prompt so that the later result handler can tell whether the
		// rationale state changed across the request.
		hasStoragePermission = perm;
		if (perm) {
			runOnUiThread(new PermissionRetry(requestCode));
		} else {
			if (Build.VERSION.SDK_INT >= 33) {
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, requestCode);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{
						android.Manifest.permission.READ_EXTERNAL_STORAGE,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Maps a permission request code back to the action that was waiting: 201 avatar pick, 202
	 * chat-image pick, 203 gallery save. Each case reads the arguments stashed in fields before
	 * the request; any other code does nothing.
	 */
	private class PermissionRetry implements Runnable {
		private final int requestCode;

		PermissionRetry(int code) { this.requestCode = code; }

		@Override
		public void run() {
			switch (requestCode) {
				case 201:
					pickAvatarFromCamera(avatarImage, isSettingsAvatar, requestSize);
					break;
				case 202:
					pickChatImageFromCamera(requestSize, pendingMessageId);
					break;
				case 203:
					savePixmapToGallery(pendingImageName, pendingPixmap);
					break;
			}
		}
	}

	/**
	 * Uses the account's ID token as the credential for the game server; when a token is present
	 * it is stored on the connection, authorization starts and a spinner is shown, otherwise the
	 * interactive sign-in flow starts again.
	 */
	private void handleSignInAccount(GoogleSignInAccount account) {
		String authCode = account.getIdToken();
		if (authCode!=""&&authCode!=null) {
			game.getConnection().googleIdToken = authCode;
			game.getConnection().authorize(true);
			showProgress(game.getLocalizer().translate("Authorization"));
		} else {
			startSignIn();
		}
	}

	/**
	 * Loads and immediately shows one AdMob rewarded ad. The spinner opens on the UI thread before
	 * loading; load success and load failure both dismiss it. The server-side verification user id
	 * is the game connection's userId, and a failed load or failed show falls back to
	 * proceedAfterAd. Dismissal only clears the ad reference, and the reward callback changes no
	 * state here.
	 */
	private void loadRewardedAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(game.getLocalizer().translate("Loading"));
				RewardedAd.load(StartActivity.this, rewardedAdUnitId, adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd ad) {
						save();
						rewardedAd = ad;
						// Attached before show() so the verification callback carries the current
						// player id.
						ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
							.setUserId(String.valueOf(game.getConnection().userId)).build();
						rewardedAd.setServerSideVerificationOptions(options);
						rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override public void onAdFailedToShowFullScreenContent(AdError adError) {
								rewardedAd = null;
								proceedAfterAd();
							}
							@Override public void onAdClicked() {}
							// A dismissed ad is not reused; the next purchase loads a new one.
							@Override public void onAdDismissedFullScreenContent() { rewardedAd = null; }
							@Override public void onAdImpression() {}
							@Override public void onAdShowedFullScreenContent() {}
						});
						rewardedAd.show(StartActivity.this, new OnUserEarnedRewardListener() {
							@Override public void onUserEarnedReward(RewardItem rewardItem) { rewardItem.getAmount(); rewardItem.getType(); }
						});
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						save();
						rewardedAd = null;
						proceedAfterAd();
					}
				});
			}
		});
	}

	/**
	 * Builds the same path that putAvatar writes: for isApple the hash is the file name, otherwise
	 * its Java hashCode in decimal, so "abc" becomes 96354.cim. Only existence is checked, not
	 * readability.
	 */
	@Override
	public boolean hasAvatar(String hash, boolean isApple) {
		String path = isApple ? getExternalFilesDir(null) + File.separator + "poker" + File.separator + hash + ".cim" : getExternalFilesDir(null) + File.separator + "poker" + File.separator + String.valueOf(hash.hashCode()) + ".cim";
		File saveDir = new File(path);
		return saveDir.exists();
	}

	/**
	 * Writes an avatar pixmap as CIM into the poker cache, or for chat images saves it to the
	 * public gallery. isRequest names the file after filename itself, otherwise after
	 * filename.hashCode(), which is the form loadPixmap reads back. When the external files dir is
	 * unavailable nothing is written, and write errors are passed to logError.
	 */
	@Override
	public void putAvatar(String filename, Pixmap avatar, boolean isRequest, boolean isChat) {
		if(!isChat) {
			if(getExternalFilesDir(null)!=null) {
				if (isRequest) {
					try {
						File file = new File(getExternalFilesDir(null) + File.separator + "poker" + File.separator + filename + ".cim");
						file.setWritable(true, false);
						// An existing file is removed first so createNewFile and writeCIM start
						// from an empty file.
						if (file.exists()) {
							deleteRecursively(file);
						}
						// Skips writing when the path is still a directory or hidden entry after
						// the delete attempt.
						if (file.isDirectory() || file.isHidden()) {
							return;
						}
						file.getParentFile().mkdirs();
						file.createNewFile();
						try {
							PixmapIO.writeCIM(new FileHandle(file), avatar);
						} catch (GdxRuntimeException ex) {
							logError(ex);
						}
					} catch (Exception ex) {
						logError(ex);
					}
				} else {
					try {
						File file = new File(getExternalFilesDir(null) + File.separator + "poker" + File.separator + String.valueOf(filename.hashCode()) + ".cim");
						file.setWritable(true, false);
						if (file.exists()) {
							deleteRecursively(file);
						}
						if (file.isDirectory() || file.isHidden()) {
							return;
						}
						file.getParentFile().mkdirs();
						file.createNewFile();
						try {
							PixmapIO.writeCIM(new FileHandle(file), avatar);
						} catch (GdxRuntimeException ex) {
							logError(ex);
						}
					} catch (Exception ex) {
						logError(ex);
					}
				}
			}
		} else {
			// Without media permission the name and pixmap are parked in fields and request code
			// 203 replays the save once access is granted.
			if (hasImagePermission()) {
				savePixmapToGallery(filename, avatar);
			} else {
				pendingImageName = filename;
				pendingPixmap = avatar;
				requestImagePermission(203);
			}
		}
	}

	/**
	 * Dismisses any spinner, then asks the server to credit the purchase. Nothing is sent while no
	 * id has been chosen through showRewardedVideo().
	 */
	void buyPoints() {
		save();
		// The request body is {"id": pendingPurchaseId}; a JSONException here is only printed, so
		// nothing is sent for that attempt.
		if (!pendingPurchaseId.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", pendingPurchaseId);
				game.getConnection().send("buy_points", jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports false when there is no active network, otherwise the active network's connected
	 * state.
	 */
	@Override
	public boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = false;
		if (activeNetworkInfo != null) {
			isConnected = activeNetworkInfo.isConnected();
		}
		return isConnected;
	}


	/**
	 * Hands the payload straight to the purchase manager when one exists; pendingPayload stays
	 * set, so payloadListener will pass whatever is still stored when developer_payload arrives.
	 */
	@Override
	public void purchase(String pd) {
		pendingPayload = pd;
		if (pendingPayload != null && purchaseManager != null) {
			purchaseManager.processPayload(pendingPayload);
		}
	}

	/**
	 * Turns the current bitmap into the avatar: a maxImageSize square RGBA pixmap, then either
	 * uploaded (settings) or installed as the player's texture (start screen), after which the
	 * temporary camera files are deleted. Does nothing when bitmap is null.
	 */
	void processAvatar() {
		if (bitmap != null) {
			// Scales both sides to maxImageSize, so callers must crop to a square first or the
			// picture is stretched; size below therefore always equals maxImageSize.
			bitmap = Bitmap.createScaledBitmap(bitmap, maxImageSize, maxImageSize, true);

			int size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();

			avatarPixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);

			int[] packedPixels = new int[size * size];
			bitmap.getPixels(packedPixels, 0, size, 0, 0, size, size);
			// ARGB -> RGBA
			for (int i = 0; i < packedPixels.length; i++) {
				// Moves alpha from the top byte to the bottom byte. The shift is arithmetic, so
				// the mask is needed: 0xFF102030 gives a = 0xFFFFFFFF, masked to 0xFF, and the
				// result is 0x102030FF.
				int a = packedPixels[i] >> 24;
				packedPixels[i] = (packedPixels[i] << 8) | (a & 0xFF);
			}

			avatarPixmap.getPixels().asIntBuffer().put(packedPixels);

			String zero = "poker";
			File dir = new File(getExternalFilesDir(null) + File.separator + zero + File.separator);
			// This CIM file is written only when the directory had to be created during this call;
			// an existing directory gets no file here.
			if (!dir.exists()) {
				boolean created = dir.mkdirs();
				if (created) {
					File file = new File(dir, -404431355 + ".cim");
					PixmapIO.writeCIM(new FileHandle(file), avatarPixmap);
				}
			}


			if (isSettingsAvatar) {
				// Send avatar.
				String base64 = encodeBitmapBase64();
				JSONObject json = new JSONObject();
				try {
					json.put("base64", base64);
				} catch (JSONException e){
					e.printStackTrace();
				}
				game.getConnection().send("update_avatar", json);
				game.backgroundWait = false;
				isSettingsAvatar = false;
			} else {
				// Texture creation needs the libGDX GL thread, so it is posted; the runnable reads
				// avatarPixmap and bitmap when it runs, not when it was posted.
				game.getAppController().avatarUploadPending = true;
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						Texture avatarTexture = new Texture(avatarPixmap, true);
						avatarTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
						if (avatarImage != null) {
							avatarImage.setDrawable(new TextureRegionDrawable(new TextureRegion(avatarTexture)));
						}
						game.getAppController().setAvatarTexture(avatarTexture);
						game.getAppController().setAvatarLoaded(true);

						game.getConnection().avatarBase64 = encodeBitmapBase64();
						game.backgroundWait = false;
					}
				});
			}
			// dir1 and dir2 are the same folder as dir above; deleting dir1 recursively removes
			// the whole cache folder with any .cim files in it, so the second block only acts if
			// that delete left something behind.
			String zero1 = "poker";
			File dir1 = new File(getExternalFilesDir(null) + File.separator + zero1 + File.separator);
			File fileObject = new File(dir1,"my_avatar.jpg");
			if(fileObject.exists()) {
				deleteRecursively(fileObject);
			}
			if (dir1.exists()) {
				deleteRecursively(dir1);
			}
			String zero2 = "poker";
			File dir2 = new File(getExternalFilesDir(null) + File.separator + zero2 + File.separator);
			File fileObject2 = new File(dir2,"my_avatar_crop.jpg");
			if(fileObject2.exists()) {
				deleteRecursively(fileObject2);
			}
			if (dir2.exists()) {
				deleteRecursively(dir2);
			}
		}
	}


	/**
	 * Depth-first delete: children go before their directory because File.delete fails on a
	 * non-empty directory. Any exception, including iterating a null listing, is printed and stops
	 * the walk, leaving the remaining files in place.
	 */
	static void deleteRecursively(File mFile) {
		try {
			if (mFile.exists()) {
				if (mFile.isDirectory()) {
					for (File child : mFile.listFiles()) {
						deleteRecursively(child);
					}
				}
				mFile.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes a PNG into a poker folder under the public Pictures directory and broadcasts a
	 * media-scanner request so gallery apps pick it up. The file name comes from
	 * System.currentTimeMillis() plus .png. A libGDX write failure shows the "No memory card"
	 * toast instead of the success toast.
	 */
	public void savePixmapToGallery(String filename, Pixmap pixmap) {
		File imagesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "poker");
		if (!imagesDir.exists()) {
			imagesDir.mkdirs();
		}
		File imageFile = new File(imagesDir, System.currentTimeMillis() + ".png");
		try {
			PixmapIO.writePNG(new FileHandle(imageFile), pixmap);
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(imageFile);
			scanIntent.setData(contentUri);
			sendBroadcast(scanIntent);
			showToast(game.getLocalizer().translate("Image saved"), false);
		} catch (GdxRuntimeException ex) {
			showToast(game.getLocalizer().translate("No memory card"), false);
		}
	}

	/**
	 * Returns the clockwise rotation needed to display the image upright: 90, 180 or 270 for the
	 * matching EXIF orientations, 0 for any other value, for a missing tag, or when the file
	 * cannot be opened (including a null path).
	 */
	public static int getExifRotation(String imgPath) {
		ExifInterface ei = null;
		int result = 0;
		try {
			ei = new ExifInterface(imgPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ei != null) {
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						result = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						result = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						result = 270;
						break;
					default:
						result = 0;
						break;
				}

			}
		}
		return result;
	}

	/**
	 * Opens a chooser that offers gallery picking plus every installed camera app, with camera
	 * output going to my_avatar.jpg in the poker folder through the app's FileProvider. The result
	 * returns to onActivityResult under code 101. Arguments are kept in fields because the result
	 * arrives in a separate callback; a failure to launch is logged as FAIL_CHOOSE_AVATAR.
	 */
	public void pickAvatarFromCamera(Image targetImage, boolean isSettings, int maxImageSize) {
		this.requestSize = maxImageSize;
		if (targetImage != null) {
			avatarImage = targetImage;
		}
		this.maxImageSize = maxImageSize;
		this.isSettingsAvatar = isSettings;
		String zero = "poker";
		File dir = new File(getApplicationContext().getExternalFilesDir(null) + File.separator + zero + File.separator);
		dir.mkdirs();
		String filename = "my_avatar.jpg";
		avatarFile = new File(dir, filename);
		captureUri = FileProvider.getUriForFile(getContext(), "com.pelmelin.poker.provider",avatarFile);

		List<Intent> otherIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> listCam =  getPackageManager().queryIntentActivities(captureIntent,0);
		// One explicit intent per camera activity, each with EXTRA_OUTPUT set, so whichever camera
		// is chosen writes the full-size photo to captureUri rather than returning a thumbnail.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

			otherIntents.add(intent);
		}

		Intent mainIntent = new Intent();
		mainIntent.setType("image/*");
		mainIntent.setAction(Intent.ACTION_PICK);
		Intent mainChooser = Intent.createChooser(mainIntent, getResources().getText(R.string.select_source));
		// Camera intents go in as initial intents so they appear alongside the gallery pickers in
		// one chooser.
		mainChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherIntents.toArray(new Parcelable[]{}));
		try {
			startActivityForResult(mainChooser, 101);
		} catch (Exception e) {
			LinkedHashMap<String, String> map = new LinkedHashMap<>();
			map.put("error", e.getMessage());
			game.getDialogs().logEvent("FAIL_CHOOSE_AVATAR", map);
			logError(e);
		}
	}


	/**
	 * Clears cached avatar files from the poker folder while leaving any subdirectories; a missing
	 * folder makes listFiles return null, and the resulting exception is passed to logError.
	 */
	@Override
	public void refreshWeekly() {
		if(getExternalFilesDir(null)!=null) {
			try {
				String zero = "poker";
				File dir = new File(getExternalFilesDir(null) + File.separator + zero + File.separator);
				File[] files = dir.listFiles();
				for (File file : files) {
					if (file.exists() && !file.isDirectory()) {
						deleteRecursively(file);
					}
				}
			} catch (Exception ex) {
				logError(ex);
			}
		}
	}


	/**
	 * Same chooser as the avatar pick, but the camera writes filename.jpg and the result returns
	 * under code 103, where the image is sent as a chat message with the id stored in
	 * pendingMessageId.
	 */
	public void pickChatImageFromCamera(int maxImageSize, long cachedId) {
		this.requestSize = maxImageSize;
		pendingMessageId = cachedId;
		String zero = "poker";
		File dir = new File(getApplicationContext().getExternalFilesDir(null) + File.separator + zero + File.separator);
		dir.mkdirs();
		String filename = "filename.jpg";
		chatImageFile = new File(dir, filename);
		captureUri = FileProvider.getUriForFile(getContext(), "com.pelmelin.poker.provider",chatImageFile);

		List<Intent> otherIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> listCam =  getPackageManager().queryIntentActivities(captureIntent,0);
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

			otherIntents.add(intent);
		}

		Intent mainIntent = new Intent();
		mainIntent.setType("image/*");
		mainIntent.setAction(Intent.ACTION_PICK);
		Intent mainChooser = Intent.createChooser(mainIntent, getResources().getText(R.string.select_source));
		mainChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherIntents.toArray(new Parcelable[]{}));
		try {
			startActivityForResult(mainChooser, 103);
		} catch (Exception e) {
			LinkedHashMap<String, String> map = new LinkedHashMap<>();
			map.put("error", e.getMessage());
			game.getDialogs().logEvent("FAIL_PICK_IMAGE_FOR_CHAT", map);
			logError(e);
		}
	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column so EXIF can be
	 * read; returns null when the row or column is missing or the query fails.
	 */
	public String getImagePath(Uri uri) {
		String path = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);
			}
			cursor.close();
		} catch (Exception ex) {
			logError(ex);
		}
		return path;
	}

	/**
	 * The argument is a package name: an installed package is launched through its launch intent,
	 * otherwise the store page for that id is opened in a browser or store app.
	 */
	@Override
	public void openScreen(final String openAppList) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				PackageInfo info = null;
				try {
					info = getPackageManager().getPackageInfo(openAppList, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (info != null) {
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
						openAppList);
					startActivity(launchIntent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + openAppList));
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean isTablet() {
		return isTablet;
	}

	/**
	 * Answers from the raw rotation and the device's natural orientation: a naturally landscape
	 * device is landscape at 0 or 180 degrees, a naturally portrait one at 90 or 270. For example
	 * a phone turned to 90 degrees returns true.
	 */
	@Override
	public boolean isLandscape() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		if( getOrientationMode() == Configuration.ORIENTATION_LANDSCAPE) {
			return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		} else {
			return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		}
	}

	/**
	 * Reads the CIM written by putAvatar with isRequest false, whose name is filename.hashCode()
	 * in decimal.
	 */
	@Override
	public Pixmap loadPixmap(String filename) {
		String zero = "poker";
		File dir = new File(getExternalFilesDir(null) + File.separator + zero + File.separator);
		File file = new File(dir,String.valueOf(filename.hashCode()) + ".cim");
		return PixmapIO.readCIM(new FileHandle(file));
	}

	/**
	 * With Visible true the current Google account is signed out and revoked first, so the user is
	 * sent to the sign-in UI; otherwise a previously signed-in account is reused. extendedPause is
	 * set before the sign-in activity takes focus. Offline, only a message is shown.
	 */
	@Override
	public void showLogin(boolean Visible) {
		if (isConnected()) {
			game.extendedPause = true;
			if (Visible) {
				signInClient.signOut();
				signInClient.revokeAccess();
			}

			GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);

			if (acct == null) {
				startSignIn();
			} else {
				handleSignInAccount(acct);
			}
		} else {
			showMessage(game.getLocalizer().translate("Unable to connect"), null, false, false, "");
		}
	}

	/**
	 * Routes results by request code: 9003 Google sign-in, 103 chat image, 101 avatar, 102 crop
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		if (requestCode == 9003) {
			handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(imageReturnedIntent));
		} else if (requestCode == 103) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					Matrix matrix = new Matrix();

					boolean isCamera = false;

					// A null result intent or an ACTION_IMAGE_CAPTURE action means a camera app
					// answered and wrote to captureUri; otherwise the picked image's URI is in the
					// intent data.
					if (imageReturnedIntent == null) {
						isCamera = true;
					} else {
						final String action = imageReturnedIntent.getAction();
						if (action == null) {
							isCamera = false;
						} else {
							isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
						}
					}

					int rotation = 0;
					if (isCamera) {
						imageUri = captureUri;
						if (chatImageFile != null) {
							rotation = getExifRotation(chatImageFile.getPath());
						}
					} else {
						imageUri = imageReturnedIntent == null ? null : imageReturnedIntent.getData();
						rotation = getExifRotation(getImagePath(imageUri));
					}

					if (imageUri != null) {
						bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

						if (rotation != 0) {
							matrix.postRotate(rotation);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}

						float resizeWidth;
						float resizeHeight;

						// Fits the image inside a requestSize square while keeping its aspect
						// ratio. With requestSize 800, a 4000x3000 photo becomes 800x600; a
						// 3000x4000 photo first becomes 800x1066.7, then the height check gives
						// 600x800.
						if (bitmap.getWidth() > requestSize) {
							resizeHeight = bitmap.getHeight() * (requestSize / (float) bitmap.getWidth());
							resizeWidth = requestSize;
						} else {
							resizeHeight = bitmap.getHeight();
							resizeWidth = bitmap.getWidth();
						}

						if (resizeHeight > requestSize) {
							resizeWidth = resizeWidth * (requestSize / resizeHeight);
							resizeHeight = requestSize;
						}

						// Very thin images could round a side down to 0, which createScaledBitmap
						// rejects, so both sides are kept at least 1.
						if (resizeWidth < 1) {
							resizeWidth = 1;
						}

						if (resizeHeight < 1) {
							resizeHeight = 1;
						}

						bitmap = Bitmap.createScaledBitmap(bitmap, (int) (resizeWidth),
							(int) (resizeHeight), true);

						String base64 = encodeBitmapBase64();
						JSONObject json = new JSONObject();
						try {
							// The chat image goes to the server as img_msg with {"id":
							// pendingMessageId, "payload": JPEG Base64}.
							json.put("id", pendingMessageId);
							json.put("payload", base64);
						} catch (JSONException e) {
							logError(e);
						}

						if (game.chatScreen != null && game.chatScreen.sendingOverlay != null) {
							game.chatScreen.sendingOverlay.setVisible(true);
						}
						if (game.getConnection() != null) {
							game.getConnection().send("img_msg", json);
						}
						game.backgroundWait = false;
						// The temporary camera file is removed once its content has been encoded.
						if (chatImageFile != null && chatImageFile.exists()) {
							deleteRecursively(chatImageFile);
						}
					}
				} catch (FileNotFoundException fileEx) {
					logError(fileEx);
				} catch (IOException ioEx) {
					logError(ioEx);
				}
			} else {
				// A cancelled chat pick still releases the game's wait state.
				game.backgroundWait = false;
			}
		} else if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				Matrix matrix = new Matrix();

				boolean isCamera = false;

				if (imageReturnedIntent == null) {
					isCamera = true;
				} else {
					String action = imageReturnedIntent.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				int rotation = 0;
				if (isCamera) {
					imageUri = captureUri;
					if (avatarFile != null) {
						rotation = getExifRotation(avatarFile.getPath());
					}
					// Logs CHOOSE_AVATAR with the source (camera or gallery) and whether the pick
					// came from settings or the start screen.
					if (isSettingsAvatar) {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("type", "camera and settings");
						game.getDialogs().logEvent("CHOOSE_AVATAR", map);
					} else {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("type", "camera and startScreen");
						game.getDialogs().logEvent("CHOOSE_AVATAR", map);
					}
				} else {
					imageUri = imageReturnedIntent == null ? null : imageReturnedIntent.getData();
					rotation = getExifRotation(getImagePath(imageUri));
					if (isSettingsAvatar) {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("type", "gallery and settings");
						game.getDialogs().logEvent("CHOOSE_AVATAR", map);
					} else {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("type", "gallery and startScreen");
						game.getDialogs().logEvent("CHOOSE_AVATAR", map);
					}
				}
				try {
					// A missing URI or an undecodable stream ends the avatar flow here without
					// changing game state.
					bitmap = imageUri == null ? null : BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
					if (bitmap == null) {
						return;
					}

					if (rotation != 0) {
						matrix.postRotate(rotation);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}

					// Cropping to a square before processAvatar keeps its square scaling from
					// distorting the face.
					bitmap = cropToSquare(bitmap);
					processAvatar();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
			bitmap = null;
			// Prefers the inline "data" bitmap from the crop result and falls back to decoding
			// cropUri.
			Bundle extras = imageReturnedIntent.getExtras();
			if (extras != null)
				bitmap = extras.getParcelable("data");
			if (bitmap == null) {
				try {
					bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(cropUri));
				} catch (Exception ex) {
					logError(ex);
				}
			}
			processAvatar();
		}

	}

	/**
	 * Continues the flow that requestImagePermission started. For codes 201 to 203, a grant
	 * replays the stashed action after 100 ms on a Timer thread. Otherwise, if the system no
	 * longer wants a rationale and did not want one at request time, the user is offered the app's
	 * settings page. For 301, a notification denial is remembered so onShown stops asking.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 201:
			case 202:
			case 203:
				if (grantResults.length > 0 && hasImagePermission()) {
					// Retry after delay
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							if (requestCode == 201) {
								pickAvatarFromCamera(avatarImage, isSettingsAvatar, requestSize);
							} else if (requestCode == 202) {
								pickChatImageFromCamera(requestSize, pendingMessageId);
							} else if (requestCode == 203) {
								savePixmapToGallery(pendingImageName, pendingPixmap);
							}
						}
					}, 100);
				} else {
					boolean should;
					if (Build.VERSION.SDK_INT >= 33) {
						// should is true when no rationale is wanted any more, which together with
						// hasStoragePermission false means the request did not change the
						// rationale state.
						should = !ActivityCompat.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.READ_MEDIA_IMAGES);
					} else {
						should = !(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
							|| ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
					}
					if (should && !hasStoragePermission) {
						if (dialogShowing) {
							// Only one prompt is kept: the previous alertDialog is dismissed
							// before a new one is built.
							alertDialog.dismiss();
						}
						runOnUiThread(new Runnable() {
							public void run() {
								alertDialog = new AlertDialog.Builder(StartActivity.this)
									.setMessage(game.getLocalizer().translate("Go to application settings"))
									.setPositiveButton(game.getLocalizer().translate("Yes"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											dialogShowing = false;
											Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												Uri.fromParts("package", getPackageName(), null));
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									})
									.setNegativeButton(game.getLocalizer().translate("No"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											dialogShowing = false;
										}
									})
									.setCancelable(true)
									.create();
								alertDialog.show();
								dialogShowing = true;
							}
						});
					}
				}
				break;
			case 301:
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// Notification permission denied: do not ask again
					Gdx.app.getPreferences("PELMELIN").putBoolean("NOTIFICATION_ASKED", true).flush();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Centre-crops to the largest square: the side is the shorter dimension and the offset is half
	 * the difference on the longer axis. For 400x300 the side is 300, cropW is 50 and cropH is
	 * clamped from -50 to 0.
	 */
	Bitmap cropToSquare(Bitmap bitmap) {
		int width  = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = (height > width) ? width : height;
		int newHeight = (height > width)? height - ( height - width) : height;
		int cropW = (width - height) / 2;
		cropW = (cropW < 0)? 0: cropW;
		int cropH = (height - width) / 2;
		cropH = (cropH < 0)? 0: cropH;
		Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
		return cropImg;
	}

	/**
	 * Below API 33 both read and write storage permissions must be granted; from API 33 only
	 * READ_MEDIA_IMAGES counts.
	 */
	boolean hasImagePermission() {
		if (Build.VERSION.SDK_INT >= 33) {
			return ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.READ_MEDIA_IMAGES)
				== PackageManager.PERMISSION_GRANTED;
		} else {
			return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED);
		}
	}

	/**
	 * Without permission the size, target image and settings flag are stashed so the code-201
	 * retry calls pickAvatarFromCamera with the same values.
	 */
	@Override
	public void pickAvatar(Image targetImage, boolean isSettings, int maxImageSize) {
		if (hasImagePermission()) {
			pickAvatarFromCamera(targetImage, isSettings, maxImageSize);
		} else {
			this.requestSize = maxImageSize;
			if (targetImage != null) {
				avatarImage = targetImage;
			}
			isSettingsAvatar = isSettings;
			requestImagePermission(201);
		}
	}

	/**
	 * Without permission the size and message id are stashed so the code-202 retry reopens the
	 * chat-image chooser.
	 */
	@Override
	public void showSelectDialog(int maxImageSize, long cachedId) {
		if (hasImagePermission()) {
			pickChatImageFromCamera(maxImageSize, cachedId);
		} else {
			this.requestSize = maxImageSize;
			pendingMessageId = cachedId;
			requestImagePermission(202);
		}
	}

	/**
	 * Encodes the current bitmap as quality-100 JPEG in Base64; Base64.DEFAULT wraps lines every
	 * 76 characters, so the newlines are stripped to give one JSON-friendly string. The bitmap
	 * must be non-null.
	 */
	public String encodeBitmapBase64() {
		Bitmap bm = bitmap;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArrayImage = baos.toByteArray();
		String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
		return encodedImage.replace("\n", "");
	}

	/**
	 * Returns the system navigation_bar_height dimension in pixels, or 0 when the platform defines
	 * no such resource.
	 */
	@Override
	public float getTopInset() {
		// Find the dimensions of the navigation bar
		Resources resources = getResources();
		int resourceId =resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	@Override
	public boolean hasTopInset() {
		return getTopInset() > 0;
	}

	/**
	 * On success the account is extracted and authorized. On failure, and only while the loading
	 * or users screen is showing, the player chooses between retrying with a forced account choice
	 * and quitting the app.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		if (completedTask.isSuccessful()) {
			try {
				handleSignInAccount(completedTask.getResult(ApiException.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (game.loadingScreen!=null&&(game.getScreen().equals(game.loadingScreen)||game.getScreen().equals(game.usersScreen))) {
				showConfirm(new ConfirmCallback() {
					@Override
					public void onConfirm() {
						game.extendedPause = true;
						game.needsUsersRefresh = true;
						showLogin(true);
					}

					@Override
					public void onCancel() {
						Gdx.app.exit();
					}
				}, game.getLocalizer().translate("Canceling auth"), game.getLocalizer().translate("Authorize"), game.getLocalizer().translate("Quit"), false);
			}
		}
	}

	/**
	 * Next step after AdMob is skipped or fails: with Unity Ads enabled, a spinner is shown and
	 * Unity initialisation continues the flow in its listener callbacks, otherwise buyPoints is
	 * called straight away.
	 */
	public void proceedAfterAd() {
		if (!game.isUnityAdsEnabled()) {
			buyPoints();
		} else {
			showProgress(game.getLocalizer().translate("Loading"));
			initUnityAds();
		}
	}

	private static void onIntegrityTokenError(Exception e) {

	}

	/**
	 * Sends the token as play_integrity {"it": token}; a JSON failure is rethrown unchecked on the
	 * callback thread.
	 */
	private static void sendIntegrityToken(StandardIntegrityManager.StandardIntegrityToken integrityToken) {
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("it", integrityToken.token());
			game.getConnection().send("play_integrity", jsonObject);
		} catch (JSONException e){
			throw new RuntimeException(e);
		}
	}

	private static void onIntegrityPrepareError(Exception e) {

	}

	/**
	 * Second step of the integrity flow: the provider from onRequestHash requests a token bound to
	 * the server-supplied payload as the request hash, and success hands it to sendIntegrityToken.
	 */
	private void sendIntegrityRequest(
		String payload, StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
		integrityTokenProvider = provider;
		provider
			.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
				.setRequestHash(payload)
				.build())
			.addOnSuccessListener(StartActivity::sendIntegrityToken)
			.addOnFailureListener(StartActivity::onIntegrityTokenError);
	}

	/**
	 * The result comes back to onActivityResult under 9003.
	 */
	public void startSignIn() {
		Intent signInIntent = signInClient.getSignInIntent();
		startActivityForResult(signInIntent, 9003);
	}

	@Override
	public void signOut() {
		signInClient.signOut();
	}

	/**
	 * First step of the integrity flow: parses the cloud project number resource as a base-10 long
	 * and prepares a token provider; the payload is only used once that succeeds. A resource that
	 * is not a number throws NumberFormatException here.
	 */
	@Override
	public void onRequestHash(String payload) {
		long cloudProjectNumber = Long.parseLong(
			getResources().getString(R.string.cloud_project_number), 10);
		StartActivity self = this;
		integrityManager
			.prepareIntegrityToken(
				StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
					.setCloudProjectNumber(cloudProjectNumber)
					.build())
			.addOnSuccessListener(tokenProvider -> {
				self.sendIntegrityRequest(payload, tokenProvider);
			})
			.addOnFailureListener(StartActivity::onIntegrityPrepareError);
	}

	@Override
	public boolean isDialogOpen() {
		return dialogShowing;
	}

	/**
	 * Replaces any showing alertDialog with a new one built on the UI thread. Each button runs its
	 * callback before cancelling the dialog and clearing dialogShowing. The dismiss of the
	 * previous dialog runs on the caller's thread.
	 */
	@Override
	public void showConfirm(final ConfirmCallback callback, final String title, final String btn1, final String btn2, final boolean cancellable) {
		if(dialogShowing) {
			alertDialog.dismiss();
		}
		runOnUiThread(new Runnable () {
			public void run() {
				alertDialog = new AlertDialog.Builder(StartActivity.this)
					.setTitle("")
					.setMessage(title)
					.setPositiveButton(btn1, new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.onConfirm();
							dialog.cancel();
							dialogShowing = false;
						}
					})
					.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.onCancel();
							dialog.cancel();
							dialogShowing = false;
						}
					})
					.setCancelable(cancellable)
					.create();
				alertDialog.show();
				dialogShowing = true;
			}
		});
	}

	@Override
	public void updatePlayerList(final HashMap<String, ServerConfig> servers, final Actor iv) {
		runOnUiThread(new PlayerListUpdate(this, servers, iv));
	}

	/**
	 * Updates only the stored height, from the default display.
	 */
	@Override
	public void onResize() {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenHeight = display.getHeight();
	}

	/**
	 * Height of the window area not covered by system windows such as the status bar or the
	 * keyboard.
	 */
	@Override
	public int getVisibleHeight() {
		final Rect nav = new Rect();
		rootLayout.getWindowVisibleDisplayFrame(nav);
		return nav.height();
	}

	/**
	 * Formats the device's default-zone offset as "+HH:MM": SimpleDateFormat uses its own default
	 * zone, not the calendar's GMT, so "+0530" becomes "+05:30". The substrings assume the
	 * five-character "Z" form.
	 */
	@Override
	public String getTimeZone() {
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
			Locale.getDefault());
		final SimpleDateFormat format = new SimpleDateFormat("Z",
			getResources().getConfiguration().locale);
		final String zone = format.format(cal.getTime());
		final String result = zone.substring(0, 3) + ":" + zone.substring(3, 5);
		return result;
	}

	/**
	 * Locks the requested orientation to whatever the screen shows now. For a naturally portrait
	 * device, rotation 90 maps to LANDSCAPE and 270 to REVERSE_LANDSCAPE; for a naturally
	 * landscape one, 90 maps to REVERSE_PORTRAIT and 270 to PORTRAIT.
	 */
	public void resetGame() {

		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		if( getOrientationMode() == Configuration.ORIENTATION_LANDSCAPE) {
			switch (rotation) {
				case Surface.ROTATION_0:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_90:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_180:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case Surface.ROTATION_270:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				default:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
			}
		} else {
			switch (rotation) {
				case Surface.ROTATION_0:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Surface.ROTATION_90:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_270:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				default:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
			}
		}
	}

	/**
	 * Phones return to portrait; tablets keep their current orientation.
	 */
	@Override
	public void onLeftTable() {
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Only dismisses the progress spinner, which is why the ad and consent callbacks call it
	 * before each next step.
	 */
	@Override
	public void save() {
		if(this.progressDialog!=null) {
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Re-adds the existing webView with new dimensions; showWebView must have run first so webView
	 * is set.
	 */
	@Override
	public void resizeWebView(final int height, final int width, final float y) {
		runOnUiThread(new Runnable () {
			public void run() {
				rootLayout.removeView(webView);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				webView.setMinimumWidth(width);
				webView.setY(y);
				webView.setMinimumHeight(height);
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);
				webView.setLayoutParams(params);
				rootLayout.addView(webView);
				webView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Creates a new WebView and adds it to rootLayout on every call. A millisecond query value
	 * makes every load a new URL; any URL containing '#' is replaced by the localized help page
	 * with a #premium anchor.
	 */
	@Override
	public void showWebView(final String url, final int height, final float y) {
		final StartActivity self = this;
		runOnUiThread(new Runnable () {
			public void run() {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)game.getAppController().getScreenWidth(), height);
				webView = new WebView(self);
				webView.setMinimumWidth((int)game.getAppController().getScreenWidth());
				webView.setY(y);
				webView.setMinimumHeight(height);
				webView.setBackgroundColor(Color.TRANSPARENT);
				if (url.contains("#")) {
					webView.loadUrl(game.getNetworkClient().servers.getHelpUrl(game.getLocalizer().getLanguage()) + "?" + TimeUtils.millis() + "#premium");
				} else {
					webView.loadUrl(url + "?" + TimeUtils.millis());
				}
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);
				webView.setLayoutParams(params);
				webView.setVisibility(View.VISIBLE);
				rootLayout.addView(webView);
			}
		});
	}

	/**
	 * Creates the purchase manager before registering the handlers, because shopIdsListener calls
	 * it unconditionally, then asks the server for the purchase ids. update() undoes these steps.
	 */
	@Override
	public void loadProducts() {
		purchaseManager = new PurchaseManager(this);
		game.getConnection().setGdxHandler("android_purchase_ids", shopIdsListener);
		game.getConnection().setGdxHandler("developer_payload", payloadListener);
		game.getConnection().setGdxHandler("verify_purchase_success", purchaseListener);
		game.getConnection().sendCommand("get_android_purchase_ids");
	}

	@Override
	public void openEmail() {
		runOnUiThread(new Runnable () {
			public void run() {
				// The recipient address is a localized string, so each language can point to its
				// own support mailbox.
				String[] TO = {game.getLocalizer().translate("email address")};

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PokerOnline android " + game.getConnection().rid);
				emailIntent.putExtra(Intent.EXTRA_TEXT, game.getLocalizer().translate("User: ") + game.getConnection().userName + "\n" +
					"RID: " + game.getConnection().rid + "\n" +
					game.getLocalizer().translate("Device: ") + "android" + "\n" +
					game.getLocalizer().translate("Model Identifier: ") + getDeviceModel() + "\n" +
					game.getLocalizer().translate("Android: ") + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")" + "\n"
					+ game.getLocalizer().translate("App version: ") + getVersionName() + "\n"
					+ game.getLocalizer().translate("Lang: ") + game.getLocalizer().getLanguage() + "\n\n");
				try {
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(StartActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					logError(ex);
				}
			}
		});
	}

	/**
	 * Picks the first share target whose activity name contains "facebook" and sends it the site's
	 * index URL with ref=fb. A missing target shows the app_not_installed toast; a launch error is
	 * logged as FAILED_SHARE.
	 */
	@Override
	public void shareFacebook() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, game.getNetworkClient().servers.getIndexUrl(game.getLocalizer().getLanguage()) + "?ref=fb");
				boolean found = false;
				List<ResolveInfo> resInfo = getContext().getPackageManager().queryIntentActivities(sharingIntent, 0);

				for (ResolveInfo info : resInfo) {
					if (info.activityInfo.name.contains("facebook")) {
						sharingIntent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
						try {
							getContext().startActivity(sharingIntent);
						} catch (Exception ex) {
							LinkedHashMap<String, String> map = new LinkedHashMap<>();
							map.put("appName", "facebook");
							map.put("error", ex.getMessage());
							game.getDialogs().logEvent("FAILED_SHARE", map);
							logError(ex);
						}
						found = true;
						break;
					}
				}
				if (!found) {
					showToast(game.getLocalizer().translate("app_not_installed"), false);
				}
			}
		});
	}

	/**
	 * Pins the share intent to one package and checks it resolves before launching, so an absent
	 * app gives the toast rather than an exception. The referral tag is appended after the URL.
	 */
	@Override
	public void shareTwitter() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shareBody = game.getLocalizer().translate("Share text") + "\n" + game.getNetworkClient().servers.getIndexUrl(game.getLocalizer().getLanguage());

				intent.putExtra(Intent.EXTRA_TEXT, shareBody + "?ref=tw");
				intent.setPackage("com.twitter.android");
				if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					try {
						startActivity(intent);
					} catch (Exception ex) {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("appName", "twitter");
						map.put("error", ex.getMessage());
						game.getDialogs().logEvent("FAILED_SHARE", map);
						logError(ex);
					}
				} else {
					showToast(game.getLocalizer().translate("app_not_installed"), false);
				}
			}
		});
	}

	/**
	 * Same pinned-package share flow as shareTwitter, with this app's package and referral tag.
	 */
	@Override
	public void shareTelegram() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shareBody = game.getLocalizer().translate("Share text") + "\n" + game.getNetworkClient().servers.getIndexUrl(game.getLocalizer().getLanguage());

				intent.putExtra(Intent.EXTRA_TEXT, shareBody + "?ref=wa");
				intent.setPackage("org.telegram.messenger");
				if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					try {
						startActivity(intent);
					} catch (Exception ex) {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("appName", "telegram");
						map.put("error", ex.getMessage());
						game.getDialogs().logEvent("FAILED_SHARE", map);
						logError(ex);
					}
				} else {
					showToast(game.getLocalizer().translate("app_not_installed"), false);
				}
			}
		});
	}

	/**
	 * Same pinned-package share flow, with the Viber package and the viber referral tag.
	 */
	@Override
	public void shareViber() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shareBody = game.getLocalizer().translate("Share text") + "\n" + game.getNetworkClient().servers.getIndexUrl(game.getLocalizer().getLanguage());

				intent.putExtra(Intent.EXTRA_TEXT, shareBody + "?ref=viber");
				intent.setPackage("com.viber.voip");
				if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					try {
						startActivity(intent);
					} catch (Exception ex) {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("appName", "viber");
						map.put("error", ex.getMessage());
						game.getDialogs().logEvent("FAILED_SHARE", map);
						logError(ex);
					}
				} else {
					showToast(game.getLocalizer().translate("app_not_installed"), false);
				}
			}
		});
	}

	/**
	 * Completion and failure are delivered to this activity's IUnityAdsInitializationListener
	 * methods.
	 */
	public void initUnityAds() {
		UnityAds.initialize(this, unityGameId, unityTestMode, this);
	}

	/**
	 * Loads and shows one Unity rewarded placement. The player metadata server id carries
	 * {"user_id", "unit"} as JSON so the ad network's callback can identify the player. Load
	 * failure or show failure falls back to buyPoints; a completed show calls nothing further
	 * here.
	 */
	@Override
	public void onInitializationComplete() {
		unityInitialized = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityAds.load(unityPlacementId, new IUnityAdsLoadListener() {
					@Override
					public void onUnityAdsAdLoaded(String placementId) {
						save();
						JSONObject data = new JSONObject();
						try {
							data.put("user_id", game.getConnection().userId);
							data.put("unit", unityPlacementId);
						} catch (JSONException e) { }
						PlayerMetaData playerMetaData = new PlayerMetaData(StartActivity.this);
						playerMetaData.setServerId(data.toString());
						playerMetaData.commit();

						UnityAds.show(StartActivity.this, unityPlacementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
							@Override public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
								buyPoints();
							}
							@Override public void onUnityAdsShowStart(String placementId) {}
							@Override public void onUnityAdsShowClick(String placementId) {}
							@Override public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
								state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED);
							}
						});
					}
					@Override
					public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
						save();
						buyPoints();
					}
				});
			}
		});
	}

	/**
	 * Initialisation failure still sends the purchase request.
	 */
	@Override
	public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
		unityInitialized = false;
		save();
		buyPoints();
	}

	/**
	 * Returns the poker cache folder path, ending in a separator, for every key.
	 */
	@Override
	public String getCacheDir(String key) {
		String zero = "poker";

		return getExternalFilesDir(null) + File.separator + zero + File.separator;
	}

	@Override
	public String getLanguage() {
		return game.getLocalizer().getLanguage();
	}

	/**
	 * Entry point of the rewarded-video purchase: the product id is stored first because every
	 * later branch ends in buyPoints, which reads it.
	 */
	@Override
	public void showRewardedVideo(final String id) {
		pendingPurchaseId = id;
		if (game.isAdMobEnabled()) {
			requestConsent();
		} else {
			proceedAfterAd();
		}
	}

	/**
	 * Refreshes consent state through the Google User Messaging Platform. OBTAINED or NOT_REQUIRED
	 * goes straight to the ad; otherwise a consent form is shown if one exists, and every other
	 * outcome, including a refresh failure, falls back to proceedAfterAd.
	 */
	void requestConsent() {
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
			.setTagForUnderAgeOfConsent(false)
			.build();
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		showProgress(game.getLocalizer().translate("Loading"));
		consentInformation.requestConsentInfoUpdate(
			this,
			params,
			new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
				@Override
				public void onConsentInfoUpdateSuccess() {
					if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED ||
						consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
						save();
						loadRewardedAd();
					} else {
						if (consentInformation.isConsentFormAvailable()) {
							showConsentForm();
						} else {
							save();
							proceedAfterAd();
						}
					}
				}
			},
			new ConsentInformation.OnConsentInfoUpdateFailureListener() {
				@Override
				public void onConsentInfoUpdateFailure(FormError formError) {
					save();
					proceedAfterAd();
				}
			});
	}

	/**
	 * Unregisters the connectivity receiver that onResume registered; the two calls must stay
	 * paired or unregisterReceiver throws.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(networkReceiver);
		networkReceiver = null;
		super.onPause();
	}

	/**
	 * Registers a fresh connectivity receiver that reconnects the game only while the loading
	 * screen is showing, reconnecting is allowed, and the connection is closed. Also clears this
	 * app's notifications, and re-authorizes when a resume dialog had been closed while the
	 * connection is still open.
	 */
	@Override
	protected void onResume() {
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isConnected()) {
					if(game!=null&&game.loadingScreen != null && game.getScreen() != null && game.getScreen().equals(game.loadingScreen)) {
						if (!game.noReconnect) {
							if (game.getConnection() != null) {
								if (!game.getConnection().isOpen()) {
									game.getConnection().connect();
								}
							}
						}
					}
				}
			}
		};
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (resumeDialog != null && !resumeDialog.isShowing()) {
			resumeDialog.dismiss();
			resumeDialog = null;
			if (game.getConnection() != null && game.getConnection().isOpen()) {
				game.extendedPause = true;
				game.needsUsersRefresh = true;
				showLogin(false);
			}
		}
		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the game. The order matters: orientation and window flags are set before
	 * setContentView, emulators are finished before any game object exists, and the launching
	 * notification's extras are turned into launchMode plus data before MainGame is constructed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useAccelerometer = false;
		config.useCompass = false;
		config.useImmersiveMode = false;

		try {
			// A missing isTablet resource leaves isTablet false, so the device is treated as a
			// phone.
			isTablet = getResources().getBoolean(R.bool.isTablet);
		} catch (Resources.NotFoundException noResEx) {
			logError(noResEx);
		}

		if (!isTablet) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else resetGame();

		rootLayout = new RelativeLayout(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenHeight = size.y;
		screenWidth = size.x;
		// Real metrics include the system bars, so tablets size the game to the full panel.
		if(isTablet) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			screenHeight = realMetrics.heightPixels;
			screenWidth = realMetrics.widthPixels;
		}

		// Width under 780 pixels marks a small device for MainGame.
		boolean smallDevice = screenWidth < 780;

		if(isEmulator()) {
			finish();
			return;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null) {
			networkType = activeNetworkInfo.getType();
		} else {
			networkType = -1;
		}
		// Notification id 11011 carries a game id, server and optional password; 11013 carries
		// another player's id, name, avatar, score and dtp; 11012 only sets the mode. Any other
		// value leaves launchMode at -1 and data null.
		int action = getIntent().getIntExtra("NOTIFY_ID", -1);
		JSONObject data = null;
		if (action == 11011) {
			launchMode = 3;
			try {
				data = new JSONObject();
				data.put("game_id", getIntent().getLongExtra("GAMEID", -1));
				if (getIntent().hasExtra("PASSWORD")) {
					data.put("password", getIntent().getStringExtra("PASSWORD"));
				}
				data.put("server", getIntent().getStringExtra("SERVER"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (action == 11012) {
			launchMode = 1;
		} else if (action == 11013) {
			launchMode = 2;
			try {
				data = new JSONObject();
				data.put("id", getIntent().getLongExtra("ID", -1));
				data.put("name", getIntent().getStringExtra("NAME"));
				data.put("avatar", getIntent().getStringExtra("AVATAR"));
				data.put("score", getIntent().getLongExtra("SCORE", -1));
				data.put("dtp", getIntent().getStringExtra("DTP"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		game = new MainGame(this, smallDevice, launchMode, data);

		Runnable runnable = new Runnable() {
			public void run() {
				Resources resources = getResources();
				int resourceId =resources.getIdentifier("navigation_bar_height", "dimen", "android");
				if (resourceId > 0) {
					resources.getDimensionPixelSize(resourceId);
				}
			}
		};
		runnable.run();

		integrityManager = IntegrityManagerFactory.createStandard(getApplicationContext());

		String clientId = getString(R.string.server_client_id);

		// Requesting an ID token for the server client id is what makes account.getIdToken()
		// usable in handleSignInAccount.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
			GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestIdToken(clientId)
			.requestEmail()
			.build();

		signInClient = GoogleSignIn.getClient(this, gso);

		View gameView = initializeForView(game, config);
		rootLayout.addView(gameView);
		setContentView(rootLayout);
		appContext = getApplicationContext();
		activity = this;

		// Later recreations of the activity start from -1 unless a new notification intent sets it
		// again.
		launchMode = -1;
	}

	/**
	 * Same pinned-package share flow as shareTwitter, with the WhatsApp package and the wa
	 * referral tag.
	 */
	@Override
	public void shareWhatsApp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shareBody = game.getLocalizer().translate("Share text") + "\n" + game.getNetworkClient().servers.getIndexUrl(game.getLocalizer().getLanguage());

				intent.putExtra(Intent.EXTRA_TEXT, shareBody + "?ref=wa");
				intent.setPackage("com.whatsapp");
				if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					try {
						startActivity(intent);
					} catch (Exception ex) {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("appName", "whatsapp");
						map.put("error", ex.getMessage());
						game.getDialogs().logEvent("FAILED_SHARE", map);
						logError(ex);
					}
				} else {
					showToast(game.getLocalizer().translate("app_not_installed"), false);
				}
			}
		});
	}

	/**
	 * INVISIBLE keeps the view in the layout; only the most recently created webView is hidden.
	 */
	@Override
	public void hideWebView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void setSplashVisible(boolean visible) {
		// The splash is drawn by the game's SplashScreen; this activity shows none of its own.
	}

	/**
	 * Matches only Build.PRODUCT against known names and substrings; for example
	 * "sdk_gphone64_x86_64" contains "sdk_" and returns true.
	 */
	public boolean isEmulator() {
		String buildModel = Build.MODEL;
		String buildHost = Build.BRAND;
		String buildProduct = Build.PRODUCT;
		return (buildProduct != null && (buildProduct.equals("windroye") || buildProduct.equals("arc") || buildProduct.equals("sdk") || buildProduct.contains("_sdk") || buildProduct
			.contains("sdk_")));
	}

	/**
	 * Does not call super, so Back never closes the activity; instead, on the libGDX thread, the
	 * about screen leads back to the menu, or to the captcha screen when the game is still on the
	 * about screen after that check.
	 */
	@Override
	public void onBackPressed() {
		try {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					if (game != null && game.getScreen() != null) {
						if (game.aboutScreen != null && game.menuScreen != null) {
							if (game.getScreen().equals(game.aboutScreen)) {
								game.setScreen(game.menuScreen);
							}
						}
						if (game.captchaScreen != null && game.aboutScreen != null) {
							if (game.getScreen().equals(game.aboutScreen)) {
								game.setScreen(game.captchaScreen);
							}
						}
					}
				}
			});
		} catch (Exception ex) {
			logError(ex);
		}
	}

	@Override
	public int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns "brand device", e.g. a brand of "acme" and device "x1" gives "acme x1".
	 */
	@Override
	public String getDeviceModel() {
		try {
			String device = Build.DEVICE;
			String brand = Build.BRAND;
			return brand + " " + device;
		} catch(Exception ex) {
			logError(ex);
			return null;
		}

	}

	@Override
	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			logError(ex);
			return null;
		}
	}

	/**
	 * Loads the consent form and shows it only while consent is REQUIRED. After dismissal,
	 * OBTAINED continues to the ad and any other status loads the form again, so the player stays
	 * in the consent loop until consent is given; a load failure falls back to proceedAfterAd.
	 */
	public void showConsentForm() {
		UserMessagingPlatform.loadConsentForm(
			this,
			new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
				@Override
				public void onConsentFormLoadSuccess(ConsentForm consentForm) {
					save();
					if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
						consentForm.show(StartActivity.this,
							new ConsentForm.OnConsentFormDismissedListener() {
								@Override
								public void onConsentFormDismissed(FormError formError) {
									if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
										loadRewardedAd();
									} else {
										showConsentForm();
									}
								}
							});
					}
				}
			},
			new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
				@Override
				public void onConsentFormLoadFailure(FormError formError) {
					save();
					proceedAfterAd();
				}
			});
	}

	/**
	 * Asks for notification permission on API 33 and above unless an earlier denial set
	 * NOTIFICATION_ASKED; the answer arrives in onRequestPermissionsResult under 301.
	 */
	@Override
	public void onShown() {
		if (!Gdx.app.getPreferences("PELMELIN").getBoolean("NOTIFICATION_ASKED", false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 301);
				}
			}
		}
	}

	@Override
	public void logEvent(String title, HashMap<String, String> properties) {
		FlurryAgent.logEvent(title, properties);
	}

	/**
	 * The Flurry agent is configured with the API key resource before the session opens, on every
	 * start.
	 */
	@Override
	protected void onStart() {
		// Configure Flurry and start the session.
		final FlurryAgent.Builder builder = new FlurryAgent.Builder()
			.withDataSaleOptOut(false)
			.withCaptureUncaughtExceptions(true)
			.withIncludeBackgroundSessionsInMetrics(true)
			.withLogLevel(Log.VERBOSE)
			.withPerformanceMetrics(FlurryPerformance.ALL);
		builder.build(this, getString(R.string.FLURRY_API_KEY));
		FlurryAgent.onStartSession(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * Opens the system share chooser with the localized share text and index URL, without a
	 * referral tag.
	 */
	@Override
	public void showShare() {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		String shareBody = game.getLocalizer().translate("Share text") + "\n" + game.getNetworkClient().servers.getIndexUrl(game.getLocalizer().getLanguage());
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		sharingIntent.setType("text/plain");
		getContext().startActivity(Intent.createChooser(sharingIntent,null));
	}

	/**
	 * Dismisses any current spinner, then shows a non-cancelable one on the UI thread.
	 * progressDialog is assigned only after show, so a save() that runs before that runnable does
	 * not close the new spinner; creation errors are ignored.
	 */
	public void showProgress(String message) {
		save();

		final String s = message;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					ProgressDialog dialog = new ProgressDialog(StartActivity.this);
					dialog.setMessage(s);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setCancelable(false);
					dialog.show();
					progressDialog = dialog;
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * An empty URL opens this app's own store listing through the market: scheme.
	 */
	@Override
	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(url.equals("")) {
			intent.setData(Uri.parse("market://details?id=com.pelmelin.poker"));
		} else {
			intent.setData(Uri.parse(url));
		}
		startActivity(intent);
	}

	/**
	 * Changes the resource locale for Android-side strings only; game text is switched separately
	 * through the localizer.
	 */
	public void setLocale(String lang) {
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(lang);
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Shows a language list and, on a tap, maps the tapped label to a language code (defaulting to
	 * "en"), updates Android resources and, on the libGDX thread, the skin, saved preference,
	 * localizer and visible UI. The list offers two entries while the mapping knows more labels.
	 */
	@Override
	public void onLogoClick() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] tableKey = { "English", "Русский" };
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				View dialogView = getLayoutInflater().inflate(R.layout.custom, rootLayout, false);
				builder.setView(dialogView);
				builder.setTitle(game.getLocalizer().translate("Choose language"));
				ListView listView = dialogView.findViewById(R.id.listView1);

				ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
					android.R.layout.simple_list_item_1, tableKey);
				listView.setAdapter(adapter);

				if (languageDialogShowing) {
					languageDialog.dismiss();
				}

				languageDialog = builder.create();
				languageDialogShowing = true;

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
						String keyName = ((TextView) itemClicked).getText().toString();
						String language = "en";
						if (keyName.equals("English")) {
							language = "en";
						} else if (keyName.equals("Русский")) {
							language = "ru";
						} else if (keyName.equals("Українська")) {
							language = "uk";
						} else if (keyName.equals("Türkçe")) {
							language = "tr";
						} else if (keyName.equals("Italiano")) {
							language = "it";
						} else if (keyName.equals("Հայերեն")) {
							language = "hy";
						} else if (keyName.equals("עברית")) {
							language = "he";
						} else if (keyName.equals("Français")) {
							language = "fr";
						} else if (keyName.equals("Español")) {
							language = "es";
						} else if (keyName.equals("Deutsch")) {
							language = "de";
						} else if (keyName.equals("Azərbaycanca")) {
							language = "az";
						}

						// Ukrainian text in the game uses the "uk" code, but Android resources are
						// switched to Russian.
						if (language.equals("uk")) {
							setLocale("ru");
						} else {
							setLocale(language);
						}

						final String fLang = language;
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								// Hebrew needs the right-to-left label styles, so they are rebuilt
								// before the localizer changes.
								game.getAppController().initLabelStyles(fLang.equals("he"));
								game.getSkin().setLanguage(fLang);
								game.getAppController().getPreferences().putString("language", fLang);
								game.getAppController().getPreferences().flush();

								game.getLocalizer().setLanguage(fLang);
								// Hiding and showing the options screen rebuilds its labels in the
								// new language.
								game.optionsScreen.hide();
								game.optionsScreen.show();
								if (game.layoutListener != null) {
									game.layoutListener.refreshText();
								}
								game.getAppController().getTopPanel().showSettings();
								game.getAppController().getBottomBar().updateLabels();
							}
						});

						languageDialog.dismiss();
						languageDialogShowing = false;
					}
				});

				languageDialog.show();
			}
		});
	}

	/**
	 * Same pinned-package share flow as shareTwitter, with the VK package and the vk referral tag.
	 */
	@Override
	public void shareVk() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shareBody = game.getLocalizer().translate("Share text") + "\n" + game.getNetworkClient().servers.getIndexUrl(game.getLocalizer().getLanguage());

				intent.putExtra(Intent.EXTRA_TEXT, shareBody + "?ref=vk");
				intent.setPackage("com.vkontakte.android");
				if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					try {
						startActivity(intent);
					} catch (Exception ex) {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("appName", "vkontakte");
						map.put("error", ex.getMessage());
						game.getDialogs().logEvent("FAILED_SHARE", map);
						logError(ex);
					}
				} else {
					showToast(game.getLocalizer().translate("app_not_installed"), false);
				}
			}
		});
	}

	/**
	 * true keeps the screen from sleeping while in play; false lets the normal timeout apply
	 * again.
	 */
	@Override
	public void setInGame(final boolean insistent) {
		runOnUiThread(new Runnable (){
			public void run() {
				if (insistent) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});

	}

	@Override
	public void copyToClipboard(final String status) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text", status);
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	/**
	 * Unlocks orientation when the flag is set or on tablets; otherwise the current lock stays.
	 */
	@Override
	public void setTableVisible(boolean vibrator) {
		if (vibrator || isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Same pinned-package share flow as shareTwitter, with the OK package and the ok referral tag;
	 * the launcher icon resource id is also attached as an extra.
	 */
	@Override
	public void shareOk() {

		runOnUiThread(new Runnable() {
			public void run() {
				Intent appIntent = new Intent(Intent.ACTION_SEND);
				appIntent.setType("text/plain");
				appIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, R.drawable.ic_launcher);
				String shareBody = game.getLocalizer().translate("Share text") + "\n" + game.getNetworkClient().servers.getIndexUrl(game.getLocalizer().getLanguage());
				appIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "?ref=ok");
				appIntent.setPackage("ru.ok.android");

				if (getPackageManager().resolveActivity(appIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					try {
						startActivity(appIntent);
					} catch (Exception ex) {
						LinkedHashMap<String, String> map = new LinkedHashMap<>();
						map.put("appName", "odnoklassniki");
						map.put("error", ex.getMessage());
						game.getDialogs().logEvent("FAILED_SHARE", map);
						logError(ex);
					}
				} else {
					showToast(game.getLocalizer().translate("app_not_installed"), false);
				}
			}
		});
	}

	/**
	 * scheduler selects the long duration; the toast is centred on screen.
	 */
	@Override
	public void showToast(String arg, boolean scheduler) {
		final String mArg = arg;
		final boolean mScheduler = scheduler;
		runOnUiThread(new Runnable() {
			public void run() {
				int delayStatus = mScheduler ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(getApplicationContext(), mArg, delayStatus);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Asks the player to share or review: confirming opens the share chooser, declining opens the
	 * store listing.
	 */
	public void disconnect() {
		this.showConfirm(new ConfirmCallback() {
			@Override
			public void onConfirm() {
				showShare();
			}

			@Override public void onCancel() {
				openUrl("");
			}
		}, game.getLocalizer().translate("Review or share"), game.getLocalizer().translate("Share"), game.getLocalizer().translate("Review"), true);
	}

	@Override
	public void showMessage(final String controller, Screen activity, boolean vibrator, boolean isIap, final String telegram) {
		this.runOnUiThread(new ChangeScreenTask(this, controller, isIap, activity, vibrator, telegram));
	}

	/**
	 * Undoes loadProducts: handlers are removed before the manager is disposed, so no purchase
	 * message can reach a disposed manager.
	 */
	@Override
	public void update() {
		game.getConnection().setGdxHandler("developer_payload", null);
		game.getConnection().setGdxHandler("verify_purchase_success", null);
		game.getConnection().setGdxHandler("android_purchase_ids", null);
		if (purchaseManager != null) {
			purchaseManager.dispose();
			purchaseManager = null;
		}
		pendingIds.clear();
	}

	/**
	 * Saves the last server as lastHost and lastPort; commit writes synchronously on the calling
	 * thread.
	 */
	@Override
	public void addItem(String dialog, int flags) {
		SharedPreferences sharedPrefs = getSharedPreferences("PELMELIN_GAME101", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("lastHost", dialog);
		editor.putInt("lastPort", flags);
		editor.commit();
	}

	/**
	 * Returns the device's natural orientation rather than the current one: landscape when a
	 * landscape configuration is seen at 0 or 180 degrees, or a portrait one at 90 or 270. A phone
	 * held upright at 0 degrees gives PORTRAIT; a tablet whose default is landscape gives
	 * LANDSCAPE.
	 */
	public int getOrientationMode() {
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		if ((((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) &&
			(config.orientation == Configuration.ORIENTATION_LANDSCAPE))
			||(((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) &&
			(config.orientation == Configuration.ORIENTATION_PORTRAIT))) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		return Configuration.ORIENTATION_PORTRAIT;
	}

}
