package com.solsatra.android.GAND.GloftMPL3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.solsatra.android.GAND.GloftMPL3.util.ContextHolder;
import com.solsatra.android.GAND.GloftMPL3.util.DeviceIdProvider;
import com.solsatra.android.GAND.GloftMPL3.util.UdidEncoder;

import java.util.Locale;

/**
 * Full-screen web page opened from the game; most state is static so Start, the key handlers and
 * CallStateListener can read it without an instance.
 */
public class IGPActivity extends Activity
{
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the listener only receives call
	 * states while this activity exists.
	 */
	private PhoneStateListener phoneListener = new CallStateListener(this);

	public static WebView webView;
	public static RelativeLayout gameLayout;

	public static boolean initialized = false;
	/**
	 * While false, Back leaves this screen through returnToStart instead of stepping back in the
	 * web history.
	 */
	public static boolean canGoBack = false;
	/**
	 * Index into languageCodes; onCreate uses it when the launching intent carries no extras, and
	 * loadAd overwrites it.
	 */
	public static int languageIndex = 0;
	/**
	 * Set by loadAd and onWindowFocusChanged; CallStateListener copies it into wasRinging when a
	 * call rings.
	 */
	public static boolean hasFocus = false;
	public static TelephonyManager telephonyManager = null;
	private Display display;
	/**
	 * Defaults used until onCreate reads the real display size; screenHeight also fills the
	 * DEVICE_HEIGHT placeholder in the ad URL.
	 */
	static int screenWidth = 480;
	static int screenHeight = 800;

    /**
     * Each upper-case token is swapped by loadAd with String.replace, so a token must not occur
     * inside another token or inside a value substituted before it.
     */
    public static String adUrlTemplate = "http://ads.example/redir/android/index.php?from=GAME_CODE&lg=LANGUAGE&udid=UDIDPHONE&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&ver=GAME_VERSION&country=COUNTRY_DETECTED&height=DEVICE_HEIGHT";
	public static String adUrl = "";
	public static String signalUrl = "http://callback.example";
	public static String infoUrl = "http://ads.example/redir/android/index.php?page=gameinformation";
	public static String redirectUrl = "http://ads.example/redir/?from=";

    /**
     * Indexed by language in the same order as languageCodes, so both arrays must keep the same
     * length and order.
     */
    public static int[] loadingStringIds = new int[]{ 
    	R.string.IGP_LOADING_EN, 
    	R.string.IGP_LOADING_FR, 
    	R.string.IGP_LOADING_DE, 
    	R.string.IGP_LOADING_IT, 
    	R.string.IGP_LOADING_SP, 
    	R.string.IGP_LOADING_JP, 
    	R.string.IGP_LOADING_KR, 
    	R.string.IGP_LOADING_CN, 
    	R.string.IGP_LOADING_BR };
    
    /**
     * Valid language indexes are 0 to 8; onCreate maps anything outside that range to 0 ("EN").
     */
    public static String[] languageCodes = new String[]{ "EN", "FR", "DE", "IT", "SP", "JP", "KR", "CN", "BR" };
	
	public IGPActivity()
	{
		// Registers the activity from the constructor, before onCreate has run.
		ContextHolder.setContext(this);
	}
	
    /**
     * Shared with CallStateListener; callState holds the last state it saw, and 0 equals
     * CALL_STATE_IDLE.
     */
    static boolean wasRinging = false;
    static int callState = 0;
    
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// With no live Start activity, the launch goes back through Start instead of building this
		// screen.
		if (Start.instance == null)
		{
			returnToStart();
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			
			telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// Call-state listening starts here so an incoming call can push this screen to the
			// background.
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
						
			display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
            
			gameLayout = new RelativeLayout(this);
            webView = new WebView(this);
            		
        	webView.getSettings().setJavaScriptEnabled(true);
        	webView.getSettings().setAppCacheEnabled(false);
        	webView.getSettings().setSupportZoom(false);
        	webView.getSettings().setDefaultTextEncodingName("utf-8");
        	webView.getSettings().setLightTouchEnabled(true);
        	webView.getSettings().setLoadsImagesAutomatically(true);
        
            webView.setWebViewClient(new IGPWebViewClient(this));
            webView.setVerticalScrollBarEnabled(false);
            setContentView(gameLayout);
    		
        	Intent intent = getIntent();
        	int i;
        	// An intent with extras but no "language" key yields 0 from getInt, which selects
        	// "EN".
        	if (intent.getExtras() != null)
        	{
        		i = intent.getExtras().getInt("language");
        	}
        	else
        	{
        		i = languageIndex;
        	}

        	if (i < 0 || i >= languageCodes.length)
        	{
        		i = 0;
        	}
        			
    		loadAd(i, "MPL3");
    		// Set only after loadAd has built and attached the web view.
    		initialized = true;
		}
	}
	
	public static native void nativeInit();

	// Tries each device id source in turn until one yields a value.
	public String resolveDeviceId()
	{
		String phoneId = getDeviceId2();
		
		if (phoneId == null)
		{
			phoneId = getFallbackId();
			
			if (phoneId == null)
			{			
				phoneId = getSystemSerial();
				
				if(phoneId == null)
				{			
					phoneId = getMacId();
					
					if (phoneId == null)
					{
						phoneId = getAndroidId();
					}
				}
			}
		}
		return phoneId;
	}
	
	/**
	 * Builds the ad URL, loads it and attaches webView to gameLayout. It must run once per layout,
	 * because adding the same view twice throws.
	 */
	void loadAd(int language, String gameCode)
	{
		hasFocus = true;
		languageIndex = language;
		
		TelephonyManager phoneManager = (TelephonyManager)getSystemService("phone");
		
		String deviceId = DeviceIdProvider.getDeviceId();
		
		// Without an id, a fixed placeholder is encoded so the UDIDPHONE token is still replaced.
		if (deviceId == null)
			deviceId = "DEVICE_EMU_001";
		String country = Locale.getDefault().getCountry();
		String device = Build.MANUFACTURER + "_" + Build.MODEL;
		String firmware = Build.VERSION.RELEASE;
		String udid = UdidEncoder.encode(deviceId);
		
		// The setting "igp.server.url" points the page at another server than the template's.
		adUrl = adUrlTemplate.replace("http://ads.example", System.getProperty("igp.server.url", "http://ads.example"));
		adUrl = adUrl.replace("LANGUAGE", languageCodes[languageIndex]);
		adUrl = adUrl.replace("GAME_CODE", gameCode);
		adUrl = adUrl.replace("COUNTRY_DETECTED", country);
		adUrl = adUrl.replace("UDIDPHONE", udid);
		adUrl = adUrl.replace("DEVICE_ANDROID", device);
		adUrl = adUrl.replace("FIRMWARE_ANDROID", firmware);
		// Must stay in step with MIDlet.n ("116") set in Start.onCreate.
		adUrl = adUrl.replace("GAME_VERSION", "1.1.6");
		adUrl = adUrl.replace("DEVICE_HEIGHT", "" + screenHeight);
		// Removes every space, including spaces inside the manufacturer or model name; replaceAll
		// takes a regex, and a single space matches literally.
		adUrl = adUrl.replaceAll(" ", "");
		adUrl = adUrl + "&enc=1";
		webView.loadUrl(adUrl);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		gameLayout.addView(webView, layoutParams);
		webView.requestFocus();
	}	

	
	//资源恢复时
    protected void onResume()
    {
        // If a call is off-hook, this screen is sent straight back behind it.
        super.onResume();
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK)
        {
            moveTaskToBack(true);
        }
    }

    //资源暂停时
	protected void onPause()
	{
		super.onPause();
	}

	//窗体状态变化时
	public void onWindowFocusChanged(boolean focused)
	{
		// While a call is off-hook, gaining focus sends the task back and hasFocus is left
		// unchanged.
		if ((focused) && (callState == TelephonyManager.CALL_STATE_OFFHOOK))
			moveTaskToBack(true);
		else
			hasFocus = focused;
	}
	
	public String getDeviceId2()
	{
		try
		{
			TelephonyManager manager = (TelephonyManager)getApplicationContext().getSystemService("phone");
			String deviceId = manager.getDeviceId();
			// Returns null for an empty id; a null id throws, which the catch also turns into
			// null.
			if (deviceId.length() > 0)
				return deviceId;
			return null;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public String getFallbackId()
	{
		return null;
	}

	public String getSystemSerial()
	{
		String serial;
		try
		{
			Class propsClass = Class.forName("android.os.SystemProperties");
			// android.os.SystemProperties is reached through reflection because it is not part of
			// the public SDK; "unknown" is treated the same as no serial.
			serial = (String) propsClass.getMethod("get", new Class[] { String.class }).invoke(propsClass, new Object[] { "ro.serialno" });
			if ((serial.length() > 0) && !"unknown".equals(serial))
				return serial;
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}


	public String getAndroidId()
	{
		String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id");
		if (androidId.length() > 0)
			return androidId;
		return null;
	}

	public String getMacId()
	{
		try
		{
			String macAddress = ((WifiManager)getApplicationContext().getSystemService("wifi")).getConnectionInfo().getMacAddress();
			
			if ((macAddress != null) && (macAddress.length() > 0))
				return ((String)macAddress).replaceAll(":", "");
				
			return null;	
			
		}
		catch (Exception e)
		{
		}
		return null;
	}

	// Falls back to the YouTube web page when no app handles the link.
	final void openVideoLink(String url)
	{
		Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		// 65536 is PackageManager.MATCH_DEFAULT_ONLY.
		boolean noHandler = getPackageManager().queryIntentActivities(viewIntent, 65536).size() == 0;
		Intent target = null;
		if (noHandler)
			target = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=" + url.replace("vnd.youtube:", "")));
		else
			target = viewIntent;
		startActivity(target);
	}

	public void returnToStart()
	{
		try
		{
			initialized = false;
			startActivity(new Intent(this, Start.class));
			finish();
			// Called from onCreate before gameLayout exists as well, so the catch also covers that
			// path.
			gameLayout.removeView(webView);
		}
		catch (Exception e)
		{
		}
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (telephonyManager != null)
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			telephonyManager = null;
		}
		catch (Exception e)
		{
		}
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (canGoBack)
                webView.goBack();
            else
				returnToStart();
            // Returning false after handling Back is kept as is; any other key reports true.
            return false;
		}
		return true;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return false;

		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Tracking the Menu press lets onKeyLongPress be called for it.
			event.startTracking();
			return true;
		}
		
		return false;
	}
}
