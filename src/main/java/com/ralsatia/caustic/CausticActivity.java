/*
 * Starts the native engine, sends it device facts and puts a GL surface view on screen. The static
 * block loads the engine library, and onCreate extracts a copy from the APK if that load failed.
 * onCreate sends the engine the output sample rate, OS version, storage root, IPv4 address, screen
 * diagonal and a CRC of the device ID, then shows the GL view. The lifecycle callbacks start,
 * pause and stop the audio engine and MIDI listener, and onStop asks for a quick save. The engine
 * asks for platform actions by queuing integer codes, which HandleReturnCode decodes from fixed
 * bits, some with a state value in their lower bits.
 */
package com.ralsatia.caustic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.WindowManager;

import com.ralsatia.OpenSLIO;
import com.ralsatia.caustic.midi.MidiSidekick;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CausticActivity extends Activity 
{
	/**
	 * Each code is one bit, tested from the top of HandleReturnCode down. Codes marked "lower bits
	 * are state" carry a value in the bits below their own bit, read by masking with (code bit -
	 * 1).
	 */
	private static final int RETCODE_ENABLE_RECORDING 	= 1<<14;	// Enable/disable recording, lower bits are state
    private static final int RETCODE_SCAN_EXPORTED_TRACK= 1<<13;    // Call scanner for newly exported tracks
    private static final int RETCODE_WEBSITE 			= 1<<12;	// Go to the website
	private static final int RETCODE_MIDI_MODE			= 1<<11;	// Switch on/off MIDI support, lower bits are state
	private static final int RETCODE_SET_ALLOW_ROTATION = 1<<10;    // Set whether rotation is allowed, lower bits only
	private static final int RETCODE_SET_BACKGROUND_PLAY= 1<< 9;	// Set background play mode
	private static final int RETCODE_SET_LATENCY		= 1<< 8;	// Set internal latency, lower 8 bits
	private static final int RETCODE_SET_SOUND_ENGINE	= 1<<18;	// Set the sound engine API to use, lower bits
	private static final int RETCODE_SET_MIC_INPUT		= 1<<19;	// Force the input to the mic, lower bits are state
	private static final int RETCODE_LAUNCH_VOCALITY    = 1<<21;    // Launch Vocality TTS third party tool
    private static final int RETCODE_LAUNCH_URL			= 1<<20;	// Launch URL if one is set
	private static final int RETCODE_EXIT_APP			= 1<<25;	// Exit the app
	private static final int RETCODE_SHARE				= 1<<26;	// Launch Share
	private static final int RETCODE_GETMORE_SKINS      = 1<<23;    // Go to range of skins
	private static final int RETCODE_SET_IMMERSIVE		= 1<<24;	// Set immersive mode, off if the lower bits are 0
	private static final int RETCODE_GET_MORE			= 1<< 6;    // Launch caustic content pack store
	private static final int RETCODE_LAUNCH_MANUAL		= 1<< 7;	// Launch manual on line
	private static final int RETCODE_LAUNCH_HELP_PAGE	= 1<< 5;	// Launch help page (usually for purchase)
	private static final int RETCODE_LAUNCH_VIDEO		= 1<< 4;    // Launch YouTube video channel
	private static final int RETCODE_FULLVERSION_REQUEST= 1<< 2;	// User wants to download full version
	private static final int RETCODE_REFRESH_STATUS		= 1<< 3;	// Refresh status
	private static final int RETCODE_SET_WAKELOCK		= 1<< 1;	// Turns lock on if bit 0 is set, else off
	
	/**
	 * These are the engine's share method kinds, not share indices. HandleReturnCode passes each
	 * through CausticNative.GetShareIdx before comparing it with the index carried in a share
	 * code.
	 */
	private static final int SHAREMETHOD_MASTERING	    = 0;		// Open in caustic-mastering app
	private static final int SHAREMETHOD_SOUNDCLOUD		= 1;		// Upload to SoundCloud
	private static final int SHAREMETHOD_SHARE	        = 4;		// Generic share
	
	/**
	 * Keys for CausticNative.SetPrefs, each paired with one int value sent during startup or
	 * unlock checks.
	 */
	private static final int PREF_MARKET_RESPONSE		= 1;
	private static final int PREF_SET_ANDROIDID		    = 2;
	private static final int PREF_CHECK_TOKEN			= 3;
	private static final int PREF_ALT_UNLOCK            = 6;
	
	/**
	 * Key of the licence token int in this activity's private preferences; onCreate passes its
	 * value to the engine, with 0 when it is absent.
	 */
	private static final String LICENCE_TOKEN			= "l_token";
	private static final String FILE_PROVIDER			= "com.ralsatia.caustic.fileprovider";	// GenericFileProvider's authority
	
	public static final boolean g_bAmazonMarket = false;
	
	/**
	 * Refreshed from CausticNative.IsUnlocked on every checkAlternateUnlock call, that is in
	 * onCreate, onStart and onResume.
	 */
	private boolean m_bUnlocked;
	/**
	 * Set only by a MIDI mode code; onStart restarts the listener only while this is true.
	 */
	public boolean m_bWantsMIDI;
	public boolean m_bSupportsMIDI;
	/**
	 * Read by every place that rebuilds the system UI flags, so fullscreen, immersive and focus
	 * changes all agree.
	 */
	private boolean m_bWantsImmersive;
	/**
	 * Keeps onResume from reopening the all-files-access settings screen more than once per
	 * activity instance.
	 */
	private boolean m_bAskedForStorage;
	
	FakeKeyGenerator	m_FakeKeyGenerator;
	AudioEngine			m_AudioEngine;
	private MidiSidekick			    m_MIDISidekick;
	private GLSurfaceView			    m_GLView;
	/**
	 * External storage root with a trailing slash; the third-party tool's output folder and
	 * onActivityResult both build paths from it.
	 */
	private String                      m_sRootPath;
	
	/**
	 * Shows a dialog whose only button finishes the activity when external storage is not mounted.
	 * The call returns at once, so callers carry on with their setup while the dialog is up.
	 */
	public void CheckForMountedSDCard()
	{
		String strState = Environment.getExternalStorageState();
		if ( !Environment.MEDIA_MOUNTED.equals(strState))
		{
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.nosdcard).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which){finish();}
		    }).show();
		}
	}
	
	/**
	 * Request code for the all-files-access settings screen; onActivityResult and
	 * onRequestPermissionsResult do not act on it.
	 */
	private static final int    STORAGE_PERMISSION_REQUEST_CODE = 101;  // For requesting full external storage access


	/**
	 * Called from onCreate only when the static loader failed. It reuses a previously extracted
	 * copy in the files dir if there is one, otherwise it extracts one from the APK zip and loads
	 * it.
	 */
	private void AltLoadNativeLib()
	{
		// Fallback: extract libcaustic.so from the APK into the files dir and load it from there.
		PackageManager pm = getPackageManager();
		ApplicationInfo ai;
		try
		{
			ai = pm.getApplicationInfo("com.ralsatia.caustic", 0);
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate Caustic libraries, please uninstall then re-install app.");
		}
		try
		{
			// The extracted copy lives under a different name from the packaged library, so later
			// launches load it directly without rereading the APK.
			File aLib = new File(getFilesDir() + "/libcaustic_alt.so");
			if (aLib.exists())
			{
				System.load(aLib.getPath());
			} else
			{
				FileInputStream fis = new FileInputStream(ai.sourceDir);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
				ZipEntry ze;
				byte[] buffer = new byte[4096];
				// The APK may hold a build for each CPU type: keep the one the device prefers most
				List<String> libs = new ArrayList<String>();
				for (String sAbi : Build.SUPPORTED_ABIS)
					libs.add("lib/" + sAbi + "/libcaustic.so");
				// iBest starts one past the last rank, so any matching entry counts as better.
				// With ABIs [arm64-v8a, armeabi-v7a] it starts at 2: a v7a entry (rank 1) is
				// written, then an arm64 entry (rank 0) overwrites it.
				int iBest = libs.size();
				while ((ze = zis.getNextEntry()) != null)
				{
					String apFilename = ze.getName();
					int iRank = libs.indexOf(apFilename);
					if (iRank >= 0 && iRank < iBest)
					{
						iBest = iRank;
						// A new FileOutputStream truncates the file, so a better-ranked entry
						// replaces rather than appends to an earlier one.
						FileOutputStream fos = new FileOutputStream(aLib.getPath());
						int count;
						while ((count = zis.read(buffer)) != -1)
							fos.write(buffer, 0, count);
						fos.close();
						zis.closeEntry();
					}
				}
				zis.close();
				// Loaded only after the whole zip has been scanned, so the file holds the
				// highest-ranked build found.
				System.load(aLib.getPath());
			}
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}


	@SuppressLint("WrongConstant")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The fallback must run before the first CausticNative call below, since those calls need
		// the library to be loaded.
		if (m_bCouldntLoadLib)
		{
			AltLoadNativeLib();
		}
		
		// Static handle to the running instance, cleared again in onDestroy.
		m_CausticActivity = this;
		m_AudioEngine = new AudioEngine(this);
		
		// Stick our audio routing decisions into the engine
		AudioManager myAudioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		String sampleRate = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		String framesPerBuf = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		Log.d("Caustic","Ideal SR = " + sampleRate + ", Ideal frm = " + framesPerBuf);
		int iFramesPerBuf = Integer.parseInt(framesPerBuf);
		// Resampling is requested only when the device reports exactly "48000" as its output rate.
		// The native buffer size is passed along in both cases.
		if (sampleRate.equals("48000"))
			OpenSLIO.SetWantResample(true, iFramesPerBuf);
		else
			OpenSLIO.SetWantResample(false, iFramesPerBuf);
		
		// Tell the engine the OS version
		CausticNative.SetOSVersion(android.os.Build.VERSION.SDK_INT);
				
		// Go fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// MIDI is supported, but only started when requested
		m_bSupportsMIDI = true;
		// MIDI stays off until a MIDI mode code turns it on; onStart and HandleReturnCode check
		// this flag.
		m_bWantsMIDI = false;
		CausticNative.SetMIDISupported(m_bSupportsMIDI);		
		CausticNative.SetGetMoreSupported(true);
		
		// Locate the APK so we can retrieve assets
		PackageManager pm = getPackageManager();
		ApplicationInfo ai;
		try 
		{
			ai = pm.getApplicationInfo("com.ralsatia.caustic", 0);
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		// Request code 0 here has no handler in onRequestPermissionsResult; onResume reports the
		// storage state to the engine separately.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}

		CausticNative.SetAPKPath(ai.sourceDir);
		CheckForMountedSDCard();
		// Content lives on external storage
		m_sRootPath = Environment.getExternalStorageDirectory().getPath() + "/";
		CausticNative.SetRootPath(m_sRootPath);
		
		// Determine the IP address
		try
		{
			String sIPAddress = "0.0.0.0";
	        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	        while (interfaces.hasMoreElements())
	        {
	        	NetworkInterface iface = interfaces.nextElement();
	        	Enumeration<InetAddress> addrs = iface.getInetAddresses();
	        	while (addrs.hasMoreElements())
	        	{
	        		InetAddress addr = addrs.nextElement();
	        		if (!addr.isLoopbackAddress())
	        		{
	        			if (addr instanceof Inet4Address)
	        				sIPAddress = addr.getHostAddress();
	        		}
	        	}
	        }
	        CausticNative.SetIPAddress(sIPAddress);
		}
		catch (SocketException se){}
			
		// Stick in a CRC of our android id, so we can ascertain if we have a valid token
		String str_android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The CRC32 value is an unsigned 32-bit number held in a long. The int cast keeps those 32
		// bits, so the value sent can be negative.
		byte [] b_android_id = str_android_id.getBytes();		
        CRC32 crc = new CRC32();
        crc.update(b_android_id);
        CausticNative.SetPrefs(PREF_SET_ANDROIDID, (int)crc.getValue());
        
        // And the current state of the license token
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        CausticNative.SetPrefs(PREF_CHECK_TOKEN, prefs.getInt(LICENCE_TOKEN, 0));
        
        // Determine whether the full version key is present
        checkAlternateUnlock();

		// Determine the screen diagonal so we can try and figure out what kind of UI we should show
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Pixels divided by dots per inch gives inches. For 1920x1080 at 400 dpi that is 4.8 by
        // 2.7, a diagonal of about 5.507, which is sent as 5507.
        float hor_size = dm.widthPixels/dm.xdpi;
        float ver_size = dm.heightPixels/dm.ydpi;
        float screen_diagonal = (float)Math.sqrt(hor_size*hor_size + ver_size*ver_size);
        CausticNative.SetScreenSize((int)(screen_diagonal*1000.0f));
		
		// Create engine machines
		CausticNative.CreateMachines();

		// Handle any return codes queued during setup
		m_bWantsImmersive = true;
		// Codes are drained until the engine returns 0. This runs before m_GLView exists, which is
		// why the immersive branch checks it for null.
		int iReturnCode = CausticNative.ConsumeReturnCode();
		while (iReturnCode != 0)
		{
			HandleReturnCode(iReturnCode);
			iReturnCode = CausticNative.ConsumeReturnCode();
		}

		// Restore fullscreen/immersive flags whenever the system bars come back
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
	    		new OnSystemUiVisibilityChangeListener() 
	    		{
					public void onSystemUiVisibilityChange(int flags) 
					{
	    				// The listener acts only when the fullscreen flag has been cleared, so
	    				// setting the flags here does not trigger it again.
	    				if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
	    				{
	    					int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
	    					if (m_bWantsImmersive)
	    					{
	    						uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	    					}
	    					m_GLView.setSystemUiVisibility(uiOptions);
	    				}
					}
				});
		
		// This is part of the life cycle stuff; basically we want a GL view.
		super.onCreate(savedInstanceState);
		// The view is created after super.onCreate; the UI visibility listener and
		// HandleReturnCode's immersive branch depend on it existing by the time they use it.
		m_GLView = new CausticGLSurfaceView(this);
		setContentView(m_GLView);
		
		// Create our Midi listener
	    if (m_bSupportsMIDI)
	    	m_MIDISidekick = new MidiSidekick(this);
		
		// Runs while the window has focus
		m_FakeKeyGenerator = new FakeKeyGenerator();

		// Load a file if we were opened with one
		Intent intent = getIntent();
		// A launch with a data URI opens that file and returns early, so the quick-save check
		// below is skipped.
		if (intent != null) 
		{
			Uri uri = intent.getData();
			if (uri != null)
			{
				CausticNative.SetLaunchFile(uri.getPath());
				return;
			}
		}
		
		// Detect a quick save
		SharedPreferences.Editor edit = prefs.edit();
		boolean bQuickSave = prefs.getBoolean("quicksave_loaded",false);
		edit.putBoolean("quicksave_loaded",false);
		edit.commit();
		if (bQuickSave)
		{
			CausticNative.OnQuickLoad();
		}
		edit.putBoolean("quicksave_loaded",true);
		edit.commit();
	}
	
	// Check for the alternate unlock method, being the key app installed
	private void checkAlternateUnlock()
	{
	    PackageManager pm = getPackageManager();
	    try 
	    {
	        pm.getApplicationInfo("com.ralsatia.caustickey", 0);
	    } 
	    catch (NameNotFoundException e)
	    {
			m_bUnlocked = CausticNative.IsUnlocked();
			return;
	    }
	    
		// Tell the engine the key app is installed
	    CausticNative.SetPrefs(PREF_ALT_UNLOCK, 1);
		m_bUnlocked = CausticNative.IsUnlocked();
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		// Unlike onCreate, a new intent only queues the file for the engine and does not touch the
		// quick-save flag.
		if (intent == null)
			return;
		
		Uri uri = intent.getData();
		if (uri != null)
			CausticNative.SetLaunchFile(uri.getPath());
	}

	@Override
	protected void onStart() 
	{
		// Check for presense of the alternate unlocking method
		checkAlternateUnlock();
		
		// Launch OpenSLES/bittysynth
  		m_AudioEngine.Start();

  		// Start MIDI listener if we need to
		if (m_bSupportsMIDI && m_bWantsMIDI)
		{
			// The listener is created in onCreate only when MIDI is supported. This guard stops a
			// second Start after a restart in which onStop did not stop it.
			if (!m_MIDISidekick.IsStarted())
				m_MIDISidekick.Start();
		}

		CausticNative.OnStart();
		
		super.onStart();
	}

	/**
	 * Request code for the record permission; only this code restarts the audio engine in
	 * onRequestPermissionsResult.
	 */
	private static final int STARTUP_REQUEST_AUDIO = 100;
	@Override
	protected void onResume()
	{
		//Check our external storage rights
		boolean bWriteAccess = Environment.isExternalStorageManager();
		// Asked once per activity, so a refusal does not bring the settings screen straight back
		if (!bWriteAccess && !m_bAskedForStorage) {
			m_bAskedForStorage = true;
			try {
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				Uri uri = Uri.parse("package:" + getPackageName());
				intent.setData(uri);
				startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
			}
			catch(Exception e) {
				// Possible device specific workaround
				Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
			}
		}

		// Reports the state read before any request, so a grant made on the settings screen
		// reaches the engine on the next onResume.
		CausticNative.HasStoragePermission(bWriteAccess);

		// Check for recording permission
		int res = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		boolean bRecordAccess = ( res == PackageManager.PERMISSION_GRANTED);
		CausticNative.HasRecordPermission(bRecordAccess);

		CheckForMountedSDCard();
		checkAlternateUnlock();
		m_AudioEngine.Resume();
		m_GLView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		// Stop the play
		if (!CausticNative.BGAudio())
			m_AudioEngine.Pause();
		m_GLView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		// The quick save is requested before audio stops, and the flag onCreate checks makes the
		// next launch load it.
		CausticNative.OnQuickSave();
		
		if (!CausticNative.BGAudio())
			m_AudioEngine.Stop();
		if (m_bSupportsMIDI && m_MIDISidekick!=null && m_MIDISidekick.IsStarted())
			m_MIDISidekick.Stop();

		CausticNative.ResetNagScreen();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Clears the static handle so it no longer points at a destroyed activity.
		m_CausticActivity = null;
		super.onDestroy();
	}
	
	/**
	 * Exact-value codes are compared with == first, then the bit-flag codes in a fixed order. A
	 * state value must therefore keep the bits of earlier-tested codes clear. For example, a sound
	 * engine index with bit 8 set would be taken as a latency code. Codes that match nothing are
	 * ignored.
	 */
	public void HandleReturnCode(int iReturnCode)
	{
			 if (iReturnCode == RETCODE_LAUNCH_VIDEO)
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/ExampleChannel/videos"));
				 startActivity(intent);
				 return;
			 }
			 else if (iReturnCode == RETCODE_LAUNCH_MANUAL)
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/docs/caustic/v3_1_0/index.html"));
				 startActivity(intent);
				 return;
			 }
			 else if (iReturnCode == RETCODE_LAUNCH_HELP_PAGE)
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://purchase.example/CausticPurchaseHelp.html"));
				 startActivity(intent);
				 return;
			 }
			 else if (iReturnCode == RETCODE_GET_MORE)
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=\"caustic content pack\""));
				 startActivity(intent);
				 return;
			 }
			 else if (iReturnCode == RETCODE_GETMORE_SKINS)
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/caustic/skins"));
				 startActivity(intent);
				 return;
			 }
			 else if (iReturnCode == RETCODE_FULLVERSION_REQUEST)
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralsatia.caustickey"));
				 startActivity(intent);
				 return;
			 }
			 else if (iReturnCode == RETCODE_REFRESH_STATUS)
				 return;
			 else if ((iReturnCode & RETCODE_SHARE) != 0)
			 {
				 // With (1<<26)|1 the method is 1. That number is compared with GetShareIdx
				 // results, not with the SHAREMETHOD constants directly.
				 int iMethod = iReturnCode & (RETCODE_SHARE-1);	// Under share bits, strip out other weirdness
				 int iNumExpt = CausticNative.GetNumExportedTracks();
				 // The mastering handoff needs exactly one exported track, because only path index
				 // 0 is sent. If the app is missing or launching it throws, the market page opens
				 // instead.
				 if (iMethod == CausticNative.GetShareIdx(SHAREMETHOD_MASTERING) && iNumExpt==1)
				 {
				     try {
						 Intent masteringApp = getPackageManager().getLaunchIntentForPackage("com.ralsatia.mastering");
						 if (masteringApp != null){
							 // Hand the exported track to the mastering app
							 byte[] bPath = new byte[1024];
							 // The engine fills a 1024-byte buffer and returns the path length,
							 // which is used to build the String.
							 int iLen = CausticNative.GetExportedTrackPath(0, bPath);
							 String sPath = new String(bPath,0,iLen);

								 Uri.Builder uri = new Uri.Builder();
								 uri.path(sPath);
							 masteringApp.setData(uri.build());
							 startActivityForResult(masteringApp, 0);
							 return;
						 }
				     }
				     catch (Exception e){}
					 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralsatia.mastering"));
					 startActivity(intent);
				 }
				 else if (iMethod == CausticNative.GetShareIdx(SHAREMETHOD_SOUNDCLOUD))
				 {
					 Log.d("Caustic","Share = 1");
				     try {
                         // Throws NameNotFoundException when SoundCloud is not installed. In that
                         // case the user is sent to its store page, by web link or by the market
                         // app when that package exists.
                         getPackageManager().getApplicationInfo("com.soundcloud.android", 0);
				     } catch (NameNotFoundException e) {
				         Log.d("Caustic","Soundcloud not found");
						 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.soundcloud.android"));
						 // Prefer the market app if it is installed
						 try {
						 	 getPackageManager().getPackageInfo("com.android.vending", 0);
						 	 intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soundcloud.android"));
					     }
					     catch (Exception e2)
					     {
					     }
					     startActivity(intent);
				         return;
				     }
				 	 Log.d("Caustic","Soundcloud found");
					 byte[] bPath = new byte[1024];
					 int iLen = CausticNative.GetExportedTrackPath(0, bPath);
					 String sPath = new String(bPath,0,iLen);
					 File file = new File(sPath);
					 // The track goes out as a content URI from the file provider with read
					 // permission granted, using SoundCloud's own share action and a fixed title.
					 Intent intent = new Intent("com.soundcloud.android.SHARE")
                                                .putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(this, FILE_PROVIDER, file))
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                .putExtra("com.soundcloud.android.extra.title", "Demo");
				     startActivityForResult(intent, 0);
				     
				 }
				 else if (iMethod == CausticNative.GetShareIdx(SHAREMETHOD_SHARE))
				 {
					int dotIndex;
					String extension="";
					String sPath = "";			
					Intent shareIntent = null;
					// Share to the chosen targets
					byte[] bPath = new byte[1024];
					int iLen = CausticNative.GetExportedTrackPath(0, bPath);
					sPath = new String(bPath,0,iLen);
					// Without an extension, or with one other than .wav, .ogg or .mid, nothing is
					// shared.
					dotIndex =   sPath.lastIndexOf("." );
					if (dotIndex!=-1)
						extension = sPath.substring(dotIndex);		
					else
						return;
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					if (extension.equalsIgnoreCase(".wav"))
						shareIntent.setType("audio/wav");
					else if (extension.equalsIgnoreCase(".ogg"))
						shareIntent.setType("audio/ogg");
					else if (extension.equalsIgnoreCase(".mid"))
						shareIntent.setType("audio/midi");
					else
						return;
					// A file URI may not leave the app, so the track goes out through the file provider
					shareIntent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(this, FILE_PROVIDER, new File(sPath)));
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(shareIntent, "How do you want to share?"));
				 }
			 }
			 else if ((iReturnCode & RETCODE_SET_IMMERSIVE) != 0)
			 {
				 // Any nonzero lower bits turn immersive mode on; (1<<24) alone turns it off and
				 // keeps only fullscreen.
				 m_bWantsImmersive = (iReturnCode & (RETCODE_SET_IMMERSIVE-1)) != 0;
				 if (m_GLView != null)
				 {
					// The flags are applied on the UI thread, whichever thread delivered the code.
					runOnUiThread(new Runnable() {
						public void run() {
                            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                            if (m_bWantsImmersive) {
                                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                            }
                            m_GLView.setSystemUiVisibility(uiOptions);
                        }
					});
				 }
				 return;
			}
			 else if ((iReturnCode & RETCODE_MIDI_MODE) != 0)
			 {
				 // Start or Stop runs only when the wanted state differs from the listener's
				 // current state, so repeating a code is harmless.
				 m_bWantsMIDI = (iReturnCode & (RETCODE_MIDI_MODE-1)) != 0;
				 if (m_bSupportsMIDI && m_MIDISidekick != null)
				 {
					 if (m_bWantsMIDI && !m_MIDISidekick.IsStarted())
					 {
				    	 m_MIDISidekick.Start();
						 return;
				     }
			    	 if (!m_bWantsMIDI && m_MIDISidekick.IsStarted())
			    	 {
			    		 m_MIDISidekick.Stop();
						 return;
					 }
				 }
			 }
			 else if ((iReturnCode & RETCODE_SET_ALLOW_ROTATION) != 0)
			 {
				 // Zero lower bits lock the screen to landscape; any nonzero value lets the system
				 // choose the orientation again.
				 boolean bAllowRotate = (iReturnCode & (RETCODE_SET_ALLOW_ROTATION-1)) != 0;
				 if (!bAllowRotate)
				 {
					 // Lock to landscape
		    		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				 }
				 else
					 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				 return;
			 }
			 else if ((iReturnCode & RETCODE_SET_BACKGROUND_PLAY) != 0)
			 {
				 // Background play is ignored here
			 }
			 else if ((iReturnCode & RETCODE_SET_LATENCY) != 0)
			 {
				 // The latency is the low 8 bits; (1<<8)|20, that is 276, sets 20.
				 m_AudioEngine.SetInternalLatency(iReturnCode & (RETCODE_SET_LATENCY-1));
				 return;
			 }
		     else if ((iReturnCode & RETCODE_SET_SOUND_ENGINE) != 0)
			 {
		         // The API index is the value below bit 18, passed as is to the audio engine.
		         m_AudioEngine.SetAPI(iReturnCode & (RETCODE_SET_SOUND_ENGINE-1));
		         return;
			 }
			 else if ((iReturnCode & RETCODE_WEBSITE) != 0)
			 {
				 Intent my_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
				 startActivity(my_intent);
				 return;
			 }
		     else if ((iReturnCode & RETCODE_SCAN_EXPORTED_TRACK) != 0)
		     {
                 // Every exported track path is collected and passed to the media scanner in one
                 // call, with no MIME types and no callback. Any exception skips the scan.
                 int iNumExpt = CausticNative.GetNumExportedTracks();
                 try
                 {
                     int iLen;
                     byte[] bPath = new byte[1024];
                     String[] sPaths = new String[iNumExpt];
                     for (int x=0;x<iNumExpt;x++)
                     {
                         iLen = CausticNative.GetExportedTrackPath(x, bPath);
                         sPaths[x] = new String(bPath,0,iLen);
                     }
                     MediaScannerConnection.scanFile(this, sPaths, null, null);
                 }
                 catch (Exception e){}
		         return;
		     }
		     else if ((iReturnCode & RETCODE_ENABLE_RECORDING) != 0)
		     {
				// Ensure recording permission
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, STARTUP_REQUEST_AUDIO);
					return;
				}
				else {
					boolean bEnableRecording = (iReturnCode & (RETCODE_ENABLE_RECORDING-1)) != 0;
					m_AudioEngine.EnableRecording(bEnableRecording);
					return;
				}
		     }
		     else if ((iReturnCode & RETCODE_SET_MIC_INPUT) != 0)
		     {
		         boolean bNewSetting = (iReturnCode & (RETCODE_SET_MIC_INPUT-1)) != 0;
		         m_AudioEngine.SetForceUseMic(bNewSetting);
		         return;
		     }
		     else if (iReturnCode == RETCODE_LAUNCH_URL)
		     {
		    	 // The engine writes a zero-terminated URL into a 256-byte buffer. The scan stops
		    	 // at the first zero or at the buffer's end.
		    	 byte b[] = new byte[256];
		    	 CausticNative.GetSongURL(b);
		    	 int iLen = 0;
		    	 while (iLen < b.length && b[iLen] != 0)
		    		 iLen++;
		    	 String sURL = new String(b, 0, iLen);
		    	 if (!sURL.startsWith("http://") && !sURL.startsWith("HTTP://") && !sURL.startsWith("https://") && !sURL.startsWith("HTTPS://"))
		    		 sURL = "http://" + sURL;
					Intent my_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
					startActivity(my_intent);
					return;
		     }
		     else if (iReturnCode == RETCODE_LAUNCH_VOCALITY)
		     {
		    	 // Launch Vocality
				 runOnUiThread(new Runnable() {
					public void run() 
					{
						try
						{
							// The tool is started through its component with a custom action and
							// an output folder extra. When it is not installed, or the launch
							// throws, its store page is opened. If m_sRootPath is null the tool is
							// not launched.
							Intent vocality_app = getPackageManager().getLaunchIntentForPackage("com.polynomialc.vocality.tts");
							if (vocality_app != null)
							{
								// Ask the tool to write its output into our sample editor folder
								if (m_sRootPath != null)
								{
									Intent vocality_intent = new Intent();
									vocality_intent.setComponent(vocality_app.getComponent ());
									vocality_intent.setAction("com.ralsatia.THIRDPARTYTOOL");
									vocality_intent.addCategory("android.intent.category.DEFAULT");
									vocality_intent.putExtra("output_folder", m_sRootPath + "caustic/samples/editor/");
									startActivityForResult(vocality_intent, 0);
								}
								return;
							}
			            }
						catch (Exception e) {}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.polynomialc.vocality.tts"));
						startActivity(intent);
			        }});
				return;
		     }
		     else if (iReturnCode <= 3 && (iReturnCode & RETCODE_SET_WAKELOCK) != 0)
		     {
		    	 // Keep the screen on while the lock is wanted
		    	 final int iWakeLock = iReturnCode & 1;
				 runOnUiThread(new Runnable() {
					public void run() 
					{
						if (iWakeLock != 0)
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						else
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}});
				 return;
		     }
			 else if (iReturnCode == RETCODE_EXIT_APP)
		     {
		    	 finish();
		    	 return;
		     }
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		 if (data != null)
		 {
				// Request code 0 is shared by the mastering, SoundCloud and third-party tool
				// launches. Any of them returning an output_file extra leads to a load.
				if (requestCode == 0 && resultCode == RESULT_OK)
				{
		           String outputSample = data.getStringExtra("output_file");
		           if ( outputSample != null)
		           {
		        	   String sEditorFolder = m_sRootPath + "caustic/samples/editor/";
		        	   try
		        	   {
		        		   String sBase = new File(sEditorFolder).getCanonicalPath();
		        		   String sTarget = new File(sEditorFolder, outputSample).getCanonicalPath();
		        		   // Canonical paths resolve ".." and links, so a name such as "../x.wav"
		        		   // that leaves the editor folder is not loaded.
		        		   if (sTarget.startsWith(sBase + File.separator))
		        			   CausticNative.LoadWAV(sEditorFolder + outputSample);
		        	   }
		        	   catch (IOException e)
		        	   {
		        		   e.printStackTrace();
		        	   }
		           }
				}
		 }
        super.onActivityResult(requestCode, resultCode, data);
    }
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only the record permission request is handled; restarting the engine lets recording use
        // the permission just granted.
        if (requestCode == STARTUP_REQUEST_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Restart audio so recording can use the granted permission
                m_AudioEngine.Stop();
                m_AudioEngine.Start();
            }
        }
    }
	
	@Override
	 public void onWindowFocusChanged(boolean bFocus)
	 {
		 super.onWindowFocusChanged(bFocus);
		 if (bFocus)
		 {
	 		    // These are the same flags used by the visibility listener and the immersive code,
	 		    // reapplied whenever focus returns.
	 		    int uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN;
	 		    if (m_bWantsImmersive)
	 		         uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	 		    m_GLView.setSystemUiVisibility(uiOption);

			 // The key generator runs only while the window has focus and is stopped when focus is
			 // lost.
			 m_FakeKeyGenerator.start();
		 }
		 else
			 m_FakeKeyGenerator.stop();
	}
	
    /**
     * Set by the static block when the packaged library fails to load; onCreate then calls
     * AltLoadNativeLib.
     */
    public static 	  boolean m_bCouldntLoadLib = false;
    public  static    CausticActivity m_CausticActivity;    
    static {
    	try
    	{
    		// This runs when the class is first loaded, before onCreate. Only UnsatisfiedLinkError
    		// is caught, and it leaves the flag for the fallback.
    		System.loadLibrary("caustic");
    	}
    	catch (UnsatisfiedLinkError e)
    	{
    		m_bCouldntLoadLib = true;
    	}
    }
}
