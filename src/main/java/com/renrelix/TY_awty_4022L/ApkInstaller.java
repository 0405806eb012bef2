/*
 * Sets the APK file to mode 644 with chmod so other apps can read it, waits 400 ms, then starts a
 * view intent typed as a package archive for the given activity. It runs as a Runnable, so the
 * thread that runs it blocks on chmod and the sleep.
 */
package com.renrelix.TY_awty_4022L;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

final class ApkInstaller implements Runnable {

    private final File	        apkFile;
    private final Activity		activity;
    
    ApkInstaller(File file, Activity activity) {
    	this.apkFile  = file;
    	this.activity = activity;
    }
    
	public final void run() {
	    try {
			// chmod is waited for before the installer reads the file; destroy closes its pipes.
			Process chmod = Runtime.getRuntime().exec("chmod 644 "+apkFile.getAbsolutePath());
			chmod.waitFor();
			chmod.destroy();
		} catch (Exception e) {
			// A failed chmod is only logged; the install intent is still sent afterwards.
			e.printStackTrace();
		}

		try {
			Thread.sleep(400);
		} catch (Exception e) {
					
		}
			
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    
        Uri uri = Uri.fromFile(apkFile);
        // NEW_TASK lets the intent start even if the activity is not in the foreground.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
            
        activity.startActivity(intent);

	}


}
