package com.solsatra.android.wrapper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Debug;

import com.solsatra.android.GAND.GloftMPL3.Start;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static holder for the application Context shared by the wrapper; setContext must run before any
 * method that dereferences it.
 */
public class AndroidWrapper {
	private static Context context = null;
	public static boolean debugLogging = true;
	
	public static Context getContext() {
		return AndroidWrapper.context;
	}

	/**
	 * Opens a game resource by path, first as a drawable resource, then from the assets folder;
	 * returns null when neither exists.
	 */
	public static final InputStream openResource(String name) {
	  	if (name.startsWith("/")) name = name.substring(1);
	  	// Example: "/img/Logo.PNG" gives the base name "logo", so the drawable looked up is
	  	// "img/res_logo".
	  	String onlyName = name.substring(name.lastIndexOf('/') + 1).toLowerCase();
	  	int index = onlyName.indexOf('.');
	    if (index != -1) onlyName = onlyName.substring(0, index);
	    // resource name: directory part, "res_" prefix and the lower-case base name without extension
	    String filename = name.substring(0, name.lastIndexOf('/') + 1) + "res_" + onlyName;
	    // getIdentifier returns 0 when no resource matches, which sends the lookup on to the
	    // assets folder.
	    int resource = AndroidWrapper.context.getResources().getIdentifier(filename, "drawable", AndroidWrapper.context.getPackageName());
	    if (resource != 0) {
	      	InputStream is = null;
	      	is = AndroidWrapper.context.getResources().openRawResource(resource);
	      	if (is != null) return is;
	    }
	    // fall back to the assets folder of the current resolution
	    AssetManager assetManager = AndroidWrapper.context.getAssets();
	    InputStream istr = null;
	    try {
	      	// Assets are looked up under the current resolution folder, e.g.
	      	// "<resolutionText>/img/Logo.PNG", with the original case kept.
	      	istr = assetManager.open(Start.resolutionText + "/" + name);
	    }
	    catch (IOException e) {
	      	istr = null;
	    }
	    return istr;
	}

	/**
	 * The first context of the process marks the app's start, which TrackingTask reports once, off
	 * the main thread.
	 */
	public static void setContext(Context context) {
		if (AndroidWrapper.context == null)
			new Thread(new TrackingTask()).start();
		AndroidWrapper.context = context;
	}

	/**
	 * Writes a method trace named after the package; stopTracing ends it.
	 */
	public static final void startTracing() {
		Debug.startMethodTracing(AndroidWrapper.context.getPackageName());
	}

	public static final void stopTracing() {
		Debug.stopMethodTracing();
	}
}
