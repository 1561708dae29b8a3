package com.ralsatia.caustic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class CausticFileCopyThread extends Thread {
	private Activity activity;
	private int fileIndex;
	
	CausticFileCopyThread(Activity _activity) {
		activity = _activity;
	}

	@Override
	public void run() {
		//Check to see that the SD card is mounted so we have somewhere to copy files to
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//Tell native side that we're starting file copy.
			nativeOnFileCopyBegin();
			
			//Copy demo content from app to the SD card
			String storagePath = Environment.getExternalStorageDirectory().getPath() + "/";
			
			//Copy assets
			copyAssets("demo", storagePath + "caustic/");
			
			//Hide samples from the media scanner
			File sampleHider = new File(storagePath + "caustic/samples/", ".nomedia");
			try {
				sampleHider.createNewFile();
			} catch (IOException e) {}
			
			//Commit demo-loaded state to User Preferences
			SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("FirstRun", true);
			editor.putBoolean("quicksave_loaded", true);
			// commit writes synchronously, so the flags are stored before the native side hears
			// the copy has ended.
			editor.commit();
			
			nativeOnFileCopyEnd();
		}
	}
	
	private void copyStream(InputStream src, FileOutputStream dst) {
		try {
			byte buffer[] = new byte[1024];
			int count;
			
			//Read in a buffer of data
			while((count = src.read(buffer)) > 0) {
				//Write it to the destination stream
				dst.write(buffer, 0, count);
			}
			
			//Close the streams
			src.close();
			dst.close();
			
			//Update the loading file count
			nativeOnFileCopyUpdate(fileIndex++);
		} catch (IOException e) {}		
	}
	
	private native static void nativeOnFileCopyBegin();
	private native static void nativeOnFileCopyEnd();
	private native static void nativeOnFileCopyUpdate(int i);
	
	//Recursively copies a directory of assets to the SD card; returns true if the path was a non-empty directory or an error occurred
	private boolean copyAssets(String srcDirPath, String dstDirPath) {
		AssetManager assetManager = activity.getAssets();
		String[] files = null;
		
		try {
			//Get the entries within the passed-in directory and copy them
			files = assetManager.list(srcDirPath);
			// Only non-empty directories get a destination directory, so a file path never becomes
			// a directory.
			if(files.length != 0) {
				//Create the destination directory
				File dir = new File(dstDirPath + "/");
			    dir.mkdir();
			}
			for(int i=0; i<files.length; i++) {
				if(!copyAssets(srcDirPath + "/" + files[i], dstDirPath + "/" + files[i])) {
					//Not a directory, so we copy it as a file: create the destination file
					File destinationFile = new File(dstDirPath, files[i]);
					destinationFile.createNewFile();
					
					//Copy source to destination
					copyStream(assetManager.open(srcDirPath + "/" + files[i]), new FileOutputStream(destinationFile));

				}
			}
			return files.length != 0;
		}
		catch (IOException e) {}
		// After an IOException this returns true, so the caller treats the path as a directory and
		// does not try to copy it as a file.
		return true; 
	}
}
