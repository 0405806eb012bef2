package com.renrelix.TY_awty_4022L;

/**
 * Address of the version check.
 */
public final class TextDecoder {

	private TextDecoder() {
	}

	/**
	 * The update URL of the settings file; without one, the encoded address s as
	 * Session.decodeString reads it.
	 */
	static String decode(String s) {
		String url = GameConfig.get("update");
		return url != null ? url : Session.decodeString(s);
	}
}
