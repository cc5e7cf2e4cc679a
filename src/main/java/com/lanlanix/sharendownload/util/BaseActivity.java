/*
 * Provides the shared activity base: a static message table filled with English defaults,
 * optionally overlaid by translations kept in shared preferences, then overwritten by key/value
 * pairs fetched from the server. onCreate reads any saved server host, then initMessages fills the
 * defaults, lets subclasses add their own through onDefaultsSet and applies translations.
 * loadMessages later fetches server values and acts on the special keys IP, m, i, otm and hl. The
 * options menu offers a radio choice between an internal and an external storage root, persisted
 * under the __STORAGE_PATH__ preference, while subclasses supply getVersionName and may override
 * the empty hooks.
 */
package com.lanlanix.sharendownload.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanlanix.sharendownload.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Base activity: server messages, preferences, storage selection and options menu.
 */
public abstract class BaseActivity extends android.support.v7.app.c {
	/**
	 * Static, so every activity built on this class reads and writes the same table; onBackPressed
	 * empties it and initMessages refills it in the next onCreate.
	 */
	public static Dictionary<String, String> messages = new Hashtable<String, String>();
	/**
	 * Used to build the URLs in loadMessages and loadLanguage; onCreate replaces it with the IP
	 * preference when one was saved.
	 */
	String serverHost = "203.0.113.10";
	/**
	 * Handed out by nextMenuGroupId starting at 0 and not reset by anything here, so each menu
	 * build gets new group ids.
	 */
	int menuGroupCounter = 0;
	int spareCounter = 0;
	/**
	 * Starts at 1 so items placed through nextMenuOrder sort after the storage items, which use
	 * order 0.
	 */
	int menuOrderCounter = 1;
	/**
	 * These final fields with constant initializers are compile-time constants, which lets
	 * onOptionsItemSelected use them as switch case labels.
	 */
	final int internalStorageItemId = 10000;
	final int externalStorageItemId = 10001;
	final int versionItemId = 10002;
	final int defaultGroupId = 1;
	/**
	 * Set by selectStorage and written to the storage preference when the matching menu item is
	 * chosen.
	 */
	public static String internalStoragePath = null;
	public static String externalStoragePath = null;

	public abstract String getVersionName();

	public void onMessagesFetched() {
	}

	public void handleServerError(String errMessage) {
	}

	public void onConfigLoaded() {
	}

	public void onRetry() {
	}

	/**
	 * Persists the server-supplied IP so that the next onCreate points serverHost at it; the
	 * running instance keeps the host it already has.
	 */
	public boolean applyServerIp() {
		boolean isSet = false;
		String ip = BaseActivity.messages.get("IP");
		if (ip != null) {
			isSet = true;
			savePreference("IP", ip);
		}
		return isSet;
	}

	/**
	 * Key m carries a message shown on every load; the offline branch of loadMessages also writes
	 * the connect hint under it.
	 */
	public boolean showMessage() {
		boolean isSet = false;
		String message = BaseActivity.messages.get("m");
		if (message != null) {
			isSet = true;
			ConfirmDialog.showMessage(this, messages.get("dlg_title_info"),
					message);
		}
		return isSet;
	}

	public void showInfo() {
		String message = BaseActivity.messages.get("i");
		if (message != null) {
			ConfirmDialog.showMessage(this, messages.get("dlg_title_info"),
					message);
		}
	}

	/**
	 * The otm notice is shown once per distinct text: the last shown text is kept in the otm
	 * preference, so an unchanged value is skipped, and when the server stops sending otm the
	 * preference is removed so a later reappearance shows again.
	 */
	public void showOtmNotice() {
		final String message = BaseActivity.messages.get("otm");
		if (message != null) {
			if (getPreference("otm") == null
					|| !getPreference("otm").equals(message)) {
				savePreference("otm", message);
				// With an otmlink, the dialog's positive action opens that link in a viewing app;
				// without one, a plain message dialog is shown.
				if (BaseActivity.messages.get("otmlink") != null) {
					new ConfirmDialog(this, messages.get("dlg_title_info"),
							message) {

						@Override
						public void onPositive(DialogInterface dialog,
								int which) {
							try {
								BaseActivity.this.startActivity(new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(BaseActivity.messages
														.get("otmlink"))));
							} catch (ActivityNotFoundException e) {
								// When no app can handle the link, the exception text is toasted
								// instead of letting the exception escape the dialog callback.
								BaseActivity.this.showToast(e.getMessage());
							}
						}
					};
				} else {
					ConfirmDialog.showMessage(this,
							messages.get("dlg_title_info"), message);
				}
			}
		} else {
			if (getPreference("otm") != null) {
				savePreference("otm", null);
			}
		}
	}

	/**
	 * Runs only for non-English display languages. A new hl value from the server, or a first run
	 * with none, updates the hl preference and calls loadLanguage; storing the literal hl when the
	 * server sends nothing keeps later calls from fetching again.
	 */
	public void checkLanguage() {
		if (!Locale.getDefault().getDisplayLanguage().equals("English")) {
			String hl = BaseActivity.messages.get("hl");
			if (hl != null) {
				if (getPreference("hl") == null
						|| !getPreference("hl").equals(hl)) {
					savePreference("hl", hl);
					loadLanguage();
				}
			} else {
				if (getPreference("hl") == null) {
					savePreference("hl", "hl");
					loadLanguage();
				}
			}
		}
	}

	public void onDefaultsSet() {
	}

	/**
	 * Defaults go in first, then subclasses add keys in onDefaultsSet, then translateMessages
	 * overlays saved translations; the order matters because translation only replaces keys
	 * already present.
	 */
	public final void initMessages() {
		messages.put("msg_connected",
				"Please open Share & Download while connected to network!");
		messages.put("textview_caption",
				"Type or Share URL from other App:");
		messages.put("button_caption", "Show Links");
		messages.put("textview_links", "* Available Videos to download *");
		messages.put("processing", "Please wait while processing!");
		messages.put("msg_loading",
				"Please wait while loading application!");
		messages.put("msg_provide_url", "Please provide URL!");
		messages.put("msg_not_supported",
				"Currently not supported for the link!");
		messages.put("msg_wrong_link", "Wrong Link!");
		messages.put("msg_server_error", "Server error!");
		messages.put("msg_not_connected", "You are NOT conncted");
		messages.put("msg_no_video", "* No video available! *");
		messages.put("msg_click_to_download",
				"Click on list iteam to download!");
		messages.put("msg_problem_save",
				"Having problem to Save Video!");
		messages.put("msg_dont_have_access",
				"Do not have access to Storage!");
		messages.put("msg_required_access",
				"Required storage access to Save the Video!");
		messages.put(
				"msg_download_started",
				"Download has started.\nFind video in ShareNDownload directory!");
		messages.put("msg_rateus", "Unable to find market app");
		messages.put("msg_demo_unavailable",
				"Currently video demo not available!");
		messages.put("msg_bf_like",
				"Please query in our Facebook page and get news update!");
		messages.put("msg_update", "Please update Share & Download to version ");
		messages.put("txt_action_demo", "Video Demo");
		messages.put("txt_action_rateus", "Rate us");
		messages.put("txt_action_update", "Update");
		messages.put("txt_action_supports", "Supports");
		messages.put("dlg_title_info", "Info");
		messages.put("dlg_title_filename", "Filename");
		messages.put("dlg_title_likeus", "Like Us");
		messages.put("dlg_title_update", "Update Available");
		messages.put("btn_txt_ok", "OK");
		messages.put("btn_txt_cancel", "Cancel");
		messages.put("txt_action_filesize", "Display File Size");
		messages.put("txt_action_org", "Organization");
		messages.put("txt_action_timeout", "Set Timeout");
		messages.put("msg_filesize",
				"This may take little more time!");
		messages.put("msg_need_permission", "You need to allow permission");
		messages.put("txt_action_report_error", "Report Error");
		onDefaultsSet();
		translateMessages();
	}

	/**
	 * Overlays saved translations only when the hl preference differs from the current locale
	 * string; loadLanguage stores that locale string when no usable translation arrived, so hl
	 * equal to fr_FR on a fr_FR device keeps the English defaults.
	 */
	public void translateMessages() {
		if (!Locale.getDefault().getDisplayLanguage().equals("English")) {
			if (getPreference("hl") != null) {
				if (!getPreference("hl").equals(
						Locale.getDefault().toString())) {
					// Replace defaults with translations stored in preferences
					Enumeration<String> e = messages.keys();
					// Only keys already in the table are looked up, so preferences such as IP or
					// otm are copied in only if a key of that name already exists.
					while (e.hasMoreElements()) {
						String key = e.nextElement();
						String msg = getPreference(key);
						if (msg != null) {
							messages.put(key, msg);
						}
					}
				}
			}
		}
	}

	/**
	 * getActiveNetworkInfo returns null when no network is active, which counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public String getStoragePath() {
		return getPreference("__STORAGE_PATH__");
	}

	/**
	 * Finds candidate removable roots by cutting each app-specific external files directory at
	 * /Android, so /storage/1A2B-3C4D/Android/data/pkg/files becomes /storage/1A2B-3C4D. Below
	 * KitKat nothing is collected and an empty array is returned.
	 */
	public String[] getExternalStorageRoots() {
		List<String> roots = new ArrayList<String>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			for (File file : getExternalFilesDirs(null)) {
				String desiredPath = file.getPath().split("/Android")[0];

				boolean isRemovable;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					isRemovable = Environment.isExternalStorageRemovable(file);
				}
				else {
					// On this branch a directory passes when the state equals MEDIA_MOUNTED, so
					// primary storage can pass too and is left to the name filter below.
					String state = android.support.v4.e.a.a(file);
					isRemovable = Environment.MEDIA_MOUNTED.equals(state);
				}

				if (isRemovable) {
					roots.add(desiredPath);
				}
			}
		}
		// From Marshmallow, only paths ending in four hex digits, a dash and four hex digits are
		// kept, so /storage/1a2b-3c4d stays and /storage/emulated/0 is dropped; earlier releases
		// keep paths containing ext or sdcard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < roots.size(); i++) {
				if (!roots.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
					// Stepping i back after a removal rechecks the element that shifted into this
					// index.
					roots.remove(i);
					i--;
				}
			}
		} else {
			for (int i = 0; i < roots.size(); i++) {
				if (!(roots.get(i).toLowerCase().contains("ext") || roots
						.get(i).toLowerCase().contains("sdcard"))) {
					roots.remove(i);
					i--;
				}
			}
		}
		String[] paths = new String[roots.size()];
		for (int i = 0; i < roots.size(); i++) {
			paths[i] = roots.get(i);
		}
		return paths;
	}

    /**
     * Post-increment: the first call returns 0, the next 1, and so on.
     */
    public int nextMenuGroupId() {
		return menuGroupCounter++;
	}

	public int nextMenuOrder() {
		return menuOrderCounter++;
	}

	/**
	 * Returns true below Marshmallow or when already granted. Otherwise it returns false at once,
	 * and the outcome arrives later in onRequestPermissionsResult under request code 1, where a
	 * grant calls onRetry, so callers should stop and wait for that hook.
	 */
	public boolean hasStoragePermission() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (android.support.v4.b.a.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

				// Should we show an explanation?
				if (android.support.v4.a.a.a(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					showToast(messages.get("msg_required_access"));

				}

				// With or without the explanation, the permission is requested.

				android.support.v4.a.a.a(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Each item gets its own new group and the next order value, so items added here follow the
	 * order-0 storage items in call order.
	 */
	public MenuItem addMenuItem(Menu menu, int itemId, String itemText) {
		return menu.add(nextMenuGroupId(), itemId,
				nextMenuOrder(), itemText);
	}

	/**
	 * Picks the internal root and resets the stored path to it when the path is missing or no
	 * longer exists. It then takes the first external root or hides that item, and checks
	 * whichever item matches the stored path. Any exception saves the internal root, checks
	 * internal and hides external.
	 */
	public void selectStorage(MenuItem menuInternalStorage,
                              MenuItem menuExternalStorage) {
		String newInternalStoragePath = null;
		// Only to find out if external storage is available or not
        try {
		if (android.os.Environment.getExternalStorageState() == null) {
			newInternalStoragePath = android.os.Environment
					.getDataDirectory().getAbsolutePath();
		} else if (android.os.Environment.getExternalStorageState() != null) {
			newInternalStoragePath = android.os.Environment
					.getExternalStorageDirectory().getAbsolutePath();
		}
		if (newInternalStoragePath != null) {
			internalStoragePath = newInternalStoragePath;
			if (getPreference("__STORAGE_PATH__") == null) {
				savePreference("__STORAGE_PATH__",
						internalStoragePath);
				menuInternalStorage.setChecked(true);
			} else {
				File pathFile = new File(
						getPreference("__STORAGE_PATH__"));
				if (!pathFile.exists()) {
					savePreference("__STORAGE_PATH__",
							internalStoragePath);
					menuInternalStorage.setChecked(true);
				}
			}
		}
		String[] extStorageRoots = getExternalStorageRoots();
		if (extStorageRoots != null && extStorageRoots.length > 0) {
			externalStoragePath = extStorageRoots[0];
		} else {
			menuExternalStorage.setVisible(false);
		}
		// A stored path equal to neither root leaves both items unchecked.
		if (getPreference("__STORAGE_PATH__").equals(
				internalStoragePath)) {
			menuInternalStorage.setChecked(true);
		} else if (getPreference("__STORAGE_PATH__").equals(
				externalStoragePath)) {
			menuExternalStorage.setChecked(true);
		}
        } catch (Exception ex){
            savePreference("__STORAGE_PATH__",
                    newInternalStoragePath);
            menuInternalStorage.setChecked(true);
            menuExternalStorage.setVisible(false);
        }
	}

	/**
	 * The request runs asynchronously, so onMessagesFetched fires right after it starts, before
	 * any server values exist; code needing them belongs in onConfigLoaded, which runs after the
	 * special keys are handled.
	 */
	public void loadMessages() {
		if (isOnline()) {
			String hl = Locale.getDefault().toString();
			// The random v value makes each request URL different.
			String uri = "http://" + serverHost + "/snd/neindia/index.7.php?hl="
					+ hl + "&ne=" + MainActivity.appId + "&v="
					+ new Random().nextInt();
			new TextFetchTask() {

				@Override
				public void onError(Exception ex) {
					handleServerError(ex.toString());
				}

				@Override
				public void onResult(String str) {
					// Response holds "key==value" entries separated by ';'
					String[] entries = str.split(";");
					for (String entry : entries) {
						// Entries without exactly two parts are skipped: a==b is stored, a== gives
						// one part because split drops trailing empty strings, and a==b==c gives
						// three.
						String[] strings = entry.split("==");
						if (strings.length == 2) {
							messages.put(strings[0], strings[1]);
						}
					}
					// The IP is saved and the message, info and once-only notice are handled
					// before the language check and onConfigLoaded.
					applyServerIp();
					showMessage();
					showInfo();
					showOtmNotice();
					checkLanguage();
					onConfigLoaded();
				}
			}.execute(uri);
			onMessagesFetched();
		} else {
			// Offline, the connect hint is stored under m so that a later showMessage call
			// displays it.
			messages.put("m", messages.get("msg_connected"));
			showToast(messages.get("msg_not_connected"));
			DownloadUtil.appendLog("msgFromServer: " + messages
					.get("msg_not_connected"), true);
		}
	}

	/**
	 * Saves each translation as a preference under its message key; translations reach the table
	 * only when translateMessages runs again in a later initMessages.
	 */
	public void loadLanguage() {
		if (isOnline()) {
			String hl = Locale.getDefault().toString();
			String uri = "http://" + serverHost + "/snd/languages/index.php?hl="
					+ hl + "&ne=" + MainActivity.appId + "&v="
					+ new Random().nextInt();
			new TextFetchTask() {

				@Override
				public void onError(Exception ex) {
					showToast(ex.toString());
					DownloadUtil.appendLog("loadLanguage: " + ex.toString(), true);
				}

				@Override
				public void onResult(String str) {
					String[] entries = str.split(";");
					boolean hlloaded = false;
					for (String entry : entries) {
						String[] strings = entry.split("==");
						// Only translations of known messages are saved, never other settings
						if (strings.length == 2 && messages.get(strings[0]) != null) {
							savePreference(strings[0], strings[1]);
							hlloaded = true;
						}
					}
					// When nothing usable arrived, the hl preference becomes the locale string,
					// which makes translateMessages skip the overlay.
					if (!hlloaded) {
						savePreference("hl", Locale.getDefault().toString());
					}
				}
			}.execute(uri);
		} else {
			showToast(messages.get("msg_not_connected"));
			DownloadUtil.appendLog("loadLanguage: " + messages
					.get("msg_not_connected"), true);
		}
	}

	public void showToast(String msg) {
		if (getApplicationContext() != null) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * commit writes synchronously; a null value removes the key, which showOtmNotice relies on to
	 * forget the last notice.
	 */
	public void savePreference(String key, String value) {
		SharedPreferences prefs = getSharedPreferences("SNDGitaInc",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * null means the key was never saved or was removed.
	 */
	public String getPreference(String key) {
		SharedPreferences prefs = getSharedPreferences("SNDGitaInc",
				Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both storage items share one group made exclusively checkable, so checking one unchecks
		// the other.
		int groupId = nextMenuGroupId();
		menu.add(groupId, internalStorageItemId,
				0, "Internal Storage");
		menu.add(groupId, externalStorageItemId,
				0, "External Storage");
		menu.setGroupCheckable(groupId, true, true);

		// add version at end
		menu.add(nextMenuGroupId(), versionItemId,
				nextMenuOrder(), "Version " + getVersionName());

		// selectStorage runs after both items exist and again each time the menu is created.
		selectStorage(menu.findItem(internalStorageItemId),
				menu.findItem(externalStorageItemId));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Both paths come from the last selectStorage call; the external item is hidden when no
		// external root was found.
		case internalStorageItemId:
			savePreference("__STORAGE_PATH__", internalStoragePath);
			item.setChecked(true);
			break;
		case externalStorageItemId:
			savePreference("__STORAGE_PATH__", externalStoragePath);
			item.setChecked(true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved host replaces the built-in one before any request builds a URL.
		if (getPreference("IP") != null) {
			serverHost = getPreference("IP");
		}
		initMessages();
	}

	/**
	 * Empties the shared table on leaving; only initMessages in a later onCreate refills it.
	 */
	@Override
	public void onBackPressed() {
		((Hashtable<String, String>) BaseActivity.messages).clear();
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Only the first result is checked, matching the single permission that
		// hasStoragePermission asks for.
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {

				onRetry();

			} else {

				showToast(messages.get("msg_dont_have_access"));
			}
			return;
		}
		}
	}
}
