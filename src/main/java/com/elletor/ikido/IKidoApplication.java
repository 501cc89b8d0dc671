/*
 * Configures the global ImageLoader once at application start, before any activity displays
 * images. Missing, empty or failing images show the file_not_found drawable, and images are cached
 * both in memory and on disk.
 */
package com.elletor.ikido;

import android.app.Application;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class IKidoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.file_not_found)
			.showImageForEmptyUri(R.drawable.file_not_found)
			.showImageOnFail(R.drawable.file_not_found)
			.cacheInMemory()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		
		// A quarter of the maximum heap; for example, a 64 MB heap gives a 16 MB memory cache.
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 4);
		Log.d("Memory Cache Size", "" + memoryCacheSize);
		
		// One loader thread per core plus one.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.threadPoolSize(Runtime.getRuntime().availableProcessors() + 1)
			.denyCacheImageMultipleSizesInMemory()
			.discCache(new UnlimitedDiscCache(cacheDir))
			.memoryCacheSize(memoryCacheSize)
			.defaultDisplayImageOptions(defaultOptions)
			.discCacheFileNameGenerator(new FileNameGenerator() {
				
				@Override
				public String generate(String imageUri) {
					// Cache files are named after the last path segment, so .../img/a.jpg becomes
					// a.jpg and URIs ending in the same name share one file. URIs without a slash
					// fall back to a hash-based name.
					int lastIndex = imageUri.lastIndexOf('/');
					
					return (lastIndex != -1)
							? imageUri.substring(lastIndex +1)
							: new HashCodeFileNameGenerator().generate(imageUri);
				}
			})
		.build();
		
		ImageLoader.getInstance().init(config);

	}

}
