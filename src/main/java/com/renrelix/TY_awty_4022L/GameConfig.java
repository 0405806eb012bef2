package com.renrelix.TY_awty_4022L;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The app's settings file, res/raw/config.properties (UTF-8): ver (the game's version string),
 * server (host:port of the game server, several separated by '|') and update (the version-check
 * URL).
 */
public final class GameConfig {
	/**
	 * The symbol grid's sheet ("menu32"); the grid (GridMenu, mode 31) opens only when it loaded.
	 */
	static Bitmap symbolSheet;
	private static Properties settings;

	private GameConfig() {
	}

	private static synchronized Properties settings() {
		if (settings == null) {
			settings = new Properties();
			InputStream in = null;
			try {
				Resources res = GameMidlet.activity.getResources();
				in = res.openRawResource(res.getIdentifier("config", "raw",
						GameMidlet.activity.getPackageName()));
				settings.load(new InputStreamReader(in, "UTF-8"));
			} catch (Exception e) {
				DialogController.logError("config err:", e);
			} finally {
				if (in != null) {
					try { in.close(); } catch (Exception ignored) { }
				}
			}
		}
		return settings;
	}

	/**
	 * The setting called key, or null when the file does not have it.
	 */
	static String get(String key) {
		return settings().getProperty(key);
	}

	/**
	 * Reads the settings file if not yet read, and the symbol grid's sheet.
	 */
	static void load() {
		settings();
		symbolSheet = GameDisplay.menu32Image;
	}
}
