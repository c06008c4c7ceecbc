/*
 * Copies each file under the cars asset folder into data/cars in the app's files directory,
 * skipping files already there. After an app update the copy starts over: the package's
 * lastUpdateTime is compared with the value saved in the selsatec.car_model preferences, and the
 * folder is deleted when they differ. initAssets returns true only if every step succeeds.
 */
package com.selsatec.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Assets
{
	Context context;
	public Assets(Context context)
	{
		this.context = context;
	}

	/**
	 * Deletes children first, because File.delete fails on a non-empty directory.
	 */
	protected void delete_folder(File file_or_dir)
	{
		if (file_or_dir.isDirectory())
		{
			for (File child : file_or_dir.listFiles())
				delete_folder(child);
		}
		file_or_dir.delete();
	}

	public boolean initAssets()
	{
		boolean passed = false;
		try
		{
			SharedPreferences shared_ref = context.getSharedPreferences("selsatec.car_model", Context.MODE_PRIVATE);
			long timestamp = shared_ref.getLong("lastUpdateTime", 0);
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			String path = context.getFilesDir().getAbsolutePath() + "/data/cars";
			File dir = new File(path);
			// Recopy the car models after an app update
			if (timestamp != packageInfo.lastUpdateTime)
				delete_folder(dir);
			dir.mkdirs();
			InputStream in = null;
			DataOutputStream out = null;
			File file = null;
			int len;
			byte[] buf = new byte[4096];

			AssetManager assets = context.getAssets();
			String[] files = assets.list("cars");
			{
				for (String filename : files)
				{
					file = new File(path + "/" + filename);
					// Existing files are kept, so an unchanged install copies nothing.
					if ( !file.exists() )
					{
						in = null;
						out = null;
						try
						{
							in = assets.open("cars/" + filename);
							out = new DataOutputStream(new FileOutputStream(file.getAbsolutePath()));
							// now copy from assets to out
							while ((len = in.read(buf)) > 0)
								out.write(buf, 0, len);
						}
						finally
						{
							try
							{
								if (in != null)
									in.close();
							}
							finally
							{
								if (out != null)
									out.close();
							}
						}
					}
				}
			}

			// The timestamp is saved only after every copy succeeded. If the copy after an update
			// fails, the next call still sees a mismatch, deletes the folder and copies everything
			// again.
			SharedPreferences.Editor e = shared_ref.edit();
			e.putLong("lastUpdateTime", packageInfo.lastUpdateTime);
			e.commit();

			passed = true;
		}
		catch (Exception e)
		{
		}
		return passed;
	}
}
