/*
 * The single Activity that hosts the game. Its static fields make the current activity, layout and
 * dialog state reachable from the game loop thread. onCreate runs one-time setup, guarded by the
 * static initialized flag: it builds GameLoop, loads resources and creates GameView. It may
 * install a downloaded package instead of carrying on, and otherwise starts a background download
 * whose result goes to VersionCheckCallback. onResume builds a fresh layout around the same
 * GameView, and onPause pauses the loop and the music. The dialog and symbol-grid helpers switch
 * GameState.screenMode, toggle GameLoop.drawEnabled, and call notifyAll on GameLoop.instance so a
 * waiting loop resumes.
 */
package com.renrelix.TY_awty_4022L;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;

public class GameMidlet extends Activity {

	/**
	 * Set in each onCreate. The static helpers reach the UI through it, so none of them may run
	 * before the first onCreate.
	 */
	protected static GameMidlet activity;
	protected static boolean initialized;
	protected static String versionTag;
	protected static String version;
	static RelativeLayout layout;
	protected static DialogController dialog;
	static GridMenu symbolGrid;
	public static GameHandler dialogHandler;

	static {
		// Created when the class loads, before any activity exists.
		GameMidlet.dialogHandler = new GameHandler();
	}

	/**
	 * Stops drawing and drops the pending key first, so the loop does not act on the key that
	 * opened the dialog. Views may only be built on the UI thread, so GameStarter is posted there.
	 * If this step fails, GameState is reset.
	 */
	protected static void openDialog(byte type, String[] data) {
		try {
			GameLoop.drawEnabled = false;
			GameMidlet.dialog = null;
			GameLoop.pendingKey = 0;
			activity.runOnUiThread(new GameStarter(type, data));
		} catch (Exception e) {
			e.printStackTrace();
			GameState.reset();
		}
	}

	/**
	 * Restores the mode saved by openSymbolGrid. A space is never passed to insertSymbol.
	 */
	protected static void handleChar(char ch) {
		GameLoop.drawEnabled = false;

		if (dialog != null && ch != ' ') {
			DialogController.insertSymbol(ch);
		}
		GameState.screenMode = GameState.previousMode;

		// A view that openSymbolGrid hid is just shown again. Otherwise the view is detached from
		// its parent before it is re-added, because addView throws for a view that already has a
		// parent.
		if (DialogController.dialogView != null && !DialogController.dialogView.isShown()) {
			DialogController.dialogView.setVisibility(View.VISIBLE);
		} else if (DialogController.dialogView != null) {
			if (DialogController.dialogView.getParent() != null)
				layout.removeView(DialogController.dialogView);
			layout.addView(DialogController.dialogView);
		}
	}

	/**
	 * Does nothing for a null or missing file. Otherwise ApkInstaller runs on its own thread.
	 */
	public static void installApk(Activity activity, File outputFile) {
		if (outputFile == null || !outputFile.exists()) {
			return;
		}
		Thread installer = new Thread(new ApkInstaller(outputFile, activity));
		installer.start();
	}

	public static void clearState() {
	}

	protected static void showMessage(String text) {
		AlertDialog alert = new AlertDialog.Builder(activity).create();
		alert.setMessage(text);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new NoOpClickListener());
		alert.show();
		// The alert is shown first, then resized to the game's screen size and attached as an
		// application dialog.
		WindowManager.LayoutParams params = alert.getWindow().getAttributes();
		params.width = GameLoop.screenWidth;
		params.height = GameLoop.screenHeight;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		alert.getWindow().setAttributes(params);
		// Switches the screen mode to 1, but only while GameLoop is in state 3.
		if (GameLoop.state == 3) {
			GameState.screenMode = 1;
		}
	}

	protected static void openSymbolGrid() {
		if (GameConfig.symbolSheet != null) {
			// Hides the dialog view without removing it, so handleChar can make it visible again.
			if (DialogController.dialogView != null && DialogController.dialogView.getParent() != null) {
				DialogController.dialogView.setVisibility(View.INVISIBLE);
			}
			if (symbolGrid == null) {
				symbolGrid = new GridMenu();
			}
			GameLoop.drawEnabled = true;
			// 31 is the pause menu mode; remember the mode to return to
			if (GameState.previousMode != 31) {
				GameState.previousMode = GameState.screenMode;
			}
			GameState.screenMode = 31;
			// notifyAll needs the monitor of GameLoop.instance, and without it throws
			// IllegalMonitorStateException. It wakes the loop if it waits on that object.
			synchronized (GameLoop.instance) {
				GameLoop.instance.notifyAll();
			}
		}
	}

	/**
	 * Undoes openDialog: drawing and menu input resume, the view leaves the layout, and the loop
	 * is woken.
	 */
	protected static void dismissDialog() {
		GameLoop.drawEnabled = true;
		MenuRenderer.inputEnabled = true;
		layout.removeView(DialogController.dialogView);
		dialog = null;
		synchronized (GameLoop.instance) {
			GameLoop.instance.notifyAll();
		}
	}

	/**
	 * Drops the pending key, action and touch, so the key that answered a dialog outside the game
	 * world is not handled again by the loop.
	 */
	protected static void resetFlags() {
		GameLoop.resetTouch();
		GameLoop.pendingKey = 0;
	}

	/**
	 * Only raises flags for the loop to act on. exitApp, by contrast, releases the music, finishes
	 * the activity and ends the process at once.
	 */
	public static void requestExit() {
		initialized = false;
		GameLoop.exitRequested = true;
	}

	public static void exitApp() {
		initialized = false;
		MusicPlayer.release();
		activity.finish();
		System.exit(0);
	}

	/**
	 * Each notify happens only when that thread is WAITING, and always while holding the monitor
	 * of the object being notified.
	 */
	public static void notifyThreads() {
		if (GameLoop.instance != null && GameLoop.loopThread != null
				&& GameLoop.loopThread.getState() == Thread.State.WAITING) {
			synchronized (GameLoop.instance) {
				GameLoop.instance.notifyAll();
			}
		}
		if (GameLoop.connectionA != null && GameLoop.connectionA.getState() == Thread.State.WAITING) {
			synchronized (GameLoop.connectionA) {
				GameLoop.connectionA.notifyAll();
			}
		}
	}

	public GameMidlet() {
	}

	/**
	 * Returns 0 if the package lookup fails, so onCreate then sees any stored version as newer.
	 */
	public final int getVersionCode() {
		int code = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
					0);
			code = info.versionCode;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;

	}

	/**
	 * Failures, such as a malformed URL or no app to handle it, are swallowed silently.
	 */
	public final void openUrl(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {

		}
	}

	@Override
	public void onBackPressed() {
		// The back key opens dialog type 100 instead of finishing the activity.
		openDialog((byte) 100, null);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		GameMidlet.activity = this;
		// initialized is static, so an activity re-created in the same process skips setup and
		// only replaces the static activity reference.
		if (!initialized) {
			DisplayUtil.init();
			initialized = true;
			GameLoop.drawEnabled = true;
			if ((version = GameConfig.get("ver")) == null) {
				version = "0000.1TY0000.GE.CT";
			}
			// Keeps the text before the first '.', so the fallback gives "V0000". version must
			// contain a '.', or substring(0, -1) throws.
			versionTag = "V" + version.substring(0, version.indexOf('.'));
			GameConfig.load();
			// The order matters: GameLoop must exist before resources, state and preloading, and
			// GameView is built last.
			new GameLoop();
			GameLoop.loadResources();
			GameLoop.setState((byte) 1);
			Preloader.run();
			GameLoop.gameView = new GameView();
			// When a newer version is known, install the downloaded package instead of starting
			String latestVersion = DisplayUtil.getSetting(GameMidlet.activity, "v2");
			if (latestVersion != null) {
				int versionCode = GameMidlet.activity.getVersionCode();
				// The stored "v2" setting must be numeric, or parseInt throws out of onCreate.
				int latestCode = Integer.parseInt(latestVersion);
				File file = null;
				String updatePath = DisplayUtil.getSetting(this, "update");
				if (updatePath != null) {
					file = new File(updatePath);
				}
				if (versionCode < latestCode) {
					installApk(GameMidlet.activity, file);
					// Returning here skips the version download, so only the installer runs.
					return;
				}
				// Once the installed version is current, the downloaded package is deleted.
				if (DisplayUtil.getSetting(this, "update") != null && file.exists()) {
					file.delete();
				}
			}
			// The address is decoded at run time and fetched on a new thread. VersionCheckCallback
			// receives the result.
			String address = TextDecoder.decode("336&348&348&344&290&279&279&281&281&289&278&282&289&278&289&289&278&281&283&280&290&288&285&285&285&279&332&343&351&279&348&333&347&348&278&344&336&344&");
			VersionCheckCallback handler = new VersionCheckCallback(this);
			new Thread(new TextDownloader(address, handler)).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GameLoop.pauseGame();
		MusicPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A view can have only one parent, so GameView leaves the old layout before a new one
		// takes it.
		if (GameLoop.gameView.getParent() != null) {
			layout.removeView(GameLoop.gameView);
		}
		layout = new RelativeLayout(this);
		super.setContentView(layout);
		layout.addView(GameLoop.gameView);
		GameLoop.resumeGame();
		MusicPlayer.resume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
