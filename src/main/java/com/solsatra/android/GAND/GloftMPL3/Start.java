package com.solsatra.android.GAND.GloftMPL3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.solsatra.android.GAND.GloftMPL3.installer.GameInstaller;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.wrapper.GameCanvas;
import javax.microedition.wrapper.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Launcher: unpacks assets, sets the wrapper flags, picks the activity whose resolution best fits
 * the screen, starts it and finishes itself.
 */
public class Start extends Activity
{
	static Start instance;
	static float tolerance = 0.01F;

	/**
	 * Bucket limits as percentages of extra scale; getScaleIndex divides them by 100 (0, 0.25,
	 * 0.5).
	 */
	public static float[] scaleSteps = new float[]{ 0, 25, 50 };
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static String pathPrefix = "";
	public static String resolutionText = "";
	public static int selectedIndex = 0;
	/**
	 * Filled once by loadActivities; later calls return early while the list is non-empty.
	 */
	public static ArrayList screenConfigs = new ArrayList();
	
	// Unpacks the "data" asset archive into /data/data/<package>/, skipping existing files.
	private void extractAssets()
	{
		// Files that already exist are never overwritten, so changed asset contents reach a device
		// only after the old copy is deleted.
		int BUFFER = 2048;
		String slash = "/";
		String assetDir = "data";
		String packageName = getPackageName();
		AssetManager assets = getAssets();
		
		// Gives "/data/data/<package>/" for the entry paths.
		String logDir = new StringBuilder(String.valueOf(slash)).append(assetDir).append(slash).append(assetDir).append(slash).append(packageName).append(slash).toString();

		try
		{
			InputStream input = assets.open(assetDir);
			ZipInputStream zipInput = new ZipInputStream(input);
			
			while (true)
			{
				ZipEntry entry = zipInput.getNextEntry();
				
				if (entry == null)
				{
					zipInput.close();
					return;
				}
				
				File file = new File(new StringBuilder(String.valueOf(logDir)).append(entry.getName()).toString());
				
				if (file.exists() == false)
				{
					if (entry.isDirectory())
					{
						if (!file.exists())
							file.mkdirs();
					}
					else
					{
						byte[] buffer = new byte[BUFFER];
						
						FileOutputStream fileOut = new FileOutputStream(file);
						
						BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut, BUFFER);
						
						while (true)
						{
							int count = zipInput.read(buffer, 0, BUFFER);
							
							if (count == -1)
							{
								bufferedOut.flush();
								bufferedOut.close();
								break;
							}
							bufferedOut.write(buffer, 0, count);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * First pass allows scaling up to fill the screen; if no config falls into a bucket, a second
	 * pass tries unscaled configs. Returns -1 when none fits.
	 */
	public static int findBestConfig(int width, int height)
	{
		int i;
		
		for (i = 0; i < screenConfigs.size(); i++)
		{
			((ScreenConfig)screenConfigs.get(i)).computeScale(width, height, true);
		}
		
		i = findScaleIndex(width, height);
		
		if (i > -1)
			return i;
			
		for (int j = 0; j < screenConfigs.size(); j++)
		{
			((ScreenConfig)screenConfigs.get(j)).computeScale(width, height, false);
	    }
			
		i = findScaleIndex(width, height);
		
		if (i > -1)
			return i;

		return -1;
	}
	
	/**
	 * Reads the first "<w>x<h>" group of a name with a positive number for the requested side, or
	 * returns -1.
	 */
	public static int parseDimension(String text, boolean useWidth)
	{
		String[] parts = text.split("[^[0-9][x][0-9]]");
		
		for (int i=0; i < parts.length; i++)
		{
			String[] tmpArray = parts[i].split("x");
			
			if (tmpArray.length == 2)
			{
				int j = useWidth ? 0 : 1;
				
				try
				{
					j = Integer.parseInt(tmpArray[j]);
					
					if (j > 0)
						return j;
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return -1;
	}
	
	private String getBasePath()
	{
		return "/sdcard/studio/games/GloftMPL3";
	}

	/**
	 * Returns the text from the package name up to the next space, with the short form
	 * "package/.Class" that newer Android prints turned into the class name; a match at index 0 is
	 * treated as not found.
	 */
	public static String extractActivityName(String text)
	{
		int i = text.indexOf("com.solsatra.android.GAND.GloftMPL3");
		
	    if (i > 0)
	    {
	        int j = text.indexOf(" ", i);
	        return text.substring(i, j > 0 ? j : text.length()).replace("/.", ".");
	    }
	    
	    return null;
	}
	
	public static void loadActivities(PackageManager pm)
	{
		try
		{
			// Runs once per process, because the list is static.
			if (screenConfigs.size() > 0)
				return;
				
			ApplicationInfo ai = pm.getApplicationInfo("com.solsatra.android.GAND.GloftMPL3", 0);
			
			Intent qIntent = new Intent();
			
			qIntent.setPackage(ai.packageName);
			
			List activities = pm.queryIntentActivities(qIntent, 0);
	        Iterator iterator = activities.iterator();

	        while (iterator.hasNext())
	        {
	            ResolveInfo ri = (ResolveInfo) iterator.next();
	            
	            String activityName = extractActivityName(ri.toString());
	            
	            int width = parseDimension(activityName, true);
	            int height = parseDimension(activityName, false);
	            
	            if ((width != -1) && (height != -1))
	            	screenConfigs.add(new ScreenConfig(activityName, width, height));
	        }
	        
	        for (int i = 0; i < screenConfigs.size(); i++)
	        {
	        }
		}
		catch (Exception e)
		{
		}
	}
	
	public static void initGame(PackageManager pm, Display d)
	{
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		loadActivities(pm);
		// With -1 nothing is launched, and onCreate still finishes Start.
		selectedIndex = findBestConfig(screenWidth, screenHeight);
		
		ScreenConfig config = null;
		if (selectedIndex != -1)
			config = (ScreenConfig)screenConfigs.get(selectedIndex);
		if (config != null)
			launchGame(config);
	}
	
	public static void launchGame(ScreenConfig config)
	{
		if (instance != null)
		{
			// The installer runs first; the game activity is started only after it has set
			// sbStarted.
			if (!GameInstaller.sbStarted)
			{
				Intent installerIntent = new Intent();
				installerIntent.setClassName(instance.getPackageName(), "com.solsatra.android.GAND.GloftMPL3.installer.GameInstaller");
				instance.startActivity(installerIntent);
				instance.finish();
			}
			else
			{
				resolutionText = ((ScreenConfig)config).width + "x" + ((ScreenConfig)config).height;
				
				if (pathPrefix.length() > 0)
					pathPrefix += "/";
					
				GameCanvas.setScale(config.scaleX, config.scaleY);
				
				// Both axes must differ from 1 for this flag to be set.
				if ((config.scaleX != 1) && (config.scaleY != 1))
					GameCanvas.setScaled(true);
					
				GameCanvas.setViewport(config.offsetX, config.offsetY, config.width, config.height);
				
				Intent gameIntent = new Intent();
				gameIntent.setClassName(instance.getPackageName(), ((ScreenConfig)config).activityName);
				gameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// The target activity receives an orientation that matches the config's shape.
				if (config.width > config.height)
					gameIntent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					gameIntent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
				instance.startActivity(gameIntent);
			}
		}
	}
	
	// Within the first scale bucket that has candidates, picks the config leaving the least unused screen area.
	public static int findScaleIndex(int width, int height)
	{
		for (int idx = 0; idx < scaleSteps.length; idx++)
	    {
	        // Leftover area equals screen area minus scaled config area; smaller wins. Example:
	        // 480x800 with a 240x400 config at scale 2 leaves 0.
	        int tmp = width * height;
	        int bestIndex = -1;
	        
	        for (int i = 0; i < screenConfigs.size(); i++)
	        {
	            if(idx != ((ScreenConfig)screenConfigs.get(i)).getScaleIndex())
	                continue;
	            if ((bestIndex != -1) && (
	                (tmp <= width * height - (int)(((ScreenConfig)screenConfigs.get(i)).width * ((ScreenConfig)screenConfigs.get(i)).scaleX * ((ScreenConfig)screenConfigs.get(i)).height * ((ScreenConfig)screenConfigs.get(i)).scaleY))))
	                continue;
	            tmp = width * height - (int)(((ScreenConfig)screenConfigs.get(i)).width * ((ScreenConfig)screenConfigs.get(i)).scaleX * ((ScreenConfig)screenConfigs.get(i)).height * ((ScreenConfig)screenConfigs.get(i)).scaleY);
	            bestIndex = i;
	        }
	        
	        if (bestIndex > -1)
	            return bestIndex;
	    }
	    
	    return -1;
	}
	
	public void onCreate(Bundle icicle)
	{
        Toast.makeText( this, "示例网独家发布，请登录apps.example", Toast.LENGTH_LONG).show();
        Toast.makeText( this, "示例网独家发布，请登录apps.example", Toast.LENGTH_LONG).show();
        Toast.makeText( this, "示例网独家发布，请登录apps.example", Toast.LENGTH_LONG).show();
        Toast.makeText( this, "示例网独家发布，请登录apps.example", Toast.LENGTH_LONG).show();
        Toast.makeText( this, "示例网独家发布，请登录apps.example", Toast.LENGTH_LONG).show();
		// Runs on the UI thread before anything else, so startup waits until the archive has been
		// unpacked.
		extractAssets();
		super.onCreate(icicle);
		instance = this;
		Image.recycleOnEquals = true;
		GameCanvas.aD = false;
		GameCanvas.setScaled(false);
		GameCanvas.setHandleOtherKeys(true);
		GameCanvas.setBackKey(-7);
		
		MIDlet.d = false;
		MIDlet.g = false;
		MIDlet.h_2 = false;
		MIDlet.i = true;
		MIDlet.j_2 = false;
		MIDlet.o = false;
		MIDlet.q = true;
		MIDlet.k_2 = true;
		MIDlet.l = "GAND";
		MIDlet.m = "MPL3";
		MIDlet.n = "116";

		// 1152 is FLAG_FULLSCREEN (1024) plus FLAG_KEEP_SCREEN_ON (128).
		getWindow().setFlags(1152, 1152);
		
		initGame(getPackageManager(), ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
		finish();
	}
}
