/*
 * Saves, reloads and deletes numbered PNG snapshots of a bitmap in the app cache, one file per
 * number. All three methods build the path the same way, so a number saved here is found by the
 * load and the delete.
 */
package com.elmeren.kp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Tool {
	static public final String TAG = "Tool";
	static public final boolean D = false;
	
	static public void SaveLastCanvas(final Context context, final Bitmap mBitmap, final int numero){
		Log.d(TAG, "SaveLastCanvas numero:"+numero);
		// Compression and writing run on a new thread, so the caller returns before the file
		// exists, and the bitmap must stay unchanged until the write ends.
		new Thread (new Runnable() {
			public void run() {
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(context.getCacheDir()+"canvas"+numero);
				
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	    		    
	}
	
	static public Bitmap LoadLastCanvas(final Context context, final int numero){
		Log.d(TAG, "LoadLastCanvas numero:"+numero);
		Bitmap bm = null;
		try {
			FileInputStream  fis = new FileInputStream (context.getCacheDir()+"canvas"+numero);
			Bitmap bm1 = BitmapFactory.decodeStream(fis);
			fis.close();
			// decoded bitmaps are immutable, so work on a mutable copy; a partial file decodes to null
			if (bm1 != null)
				bm = bm1.copy(Bitmap.Config.ARGB_8888, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is null when the file is missing, unreadable or cannot be decoded.
		return bm;
	}
	
	static public void removeEveryLastCanvas(final Context context){
		Log.d(TAG, "removeEveryLastCanvas");
		new Thread (new Runnable() {
			public void run() {
				File file;
				boolean stop=false;
				int numero = 1;
				// The loop deletes canvas1, canvas2 and so on until the first missing number, so
				// with canvas1 and canvas2 present and canvas3 absent it deletes two files, and
				// any file past a gap stays.
				do {
					file =new File(context.getCacheDir()+"canvas"+numero);
					if(file.exists()){
						file.delete();
					}else{
						stop = true;
					}
					numero++;
				}while(stop != true);
			}
		}).start();
	}
	
}
