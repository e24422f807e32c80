/*
 * Exposes the image cache through static methods backed by one instance that owns the database
 * helper, built from the app-wide context when the class loads. On top of plain row access it adds
 * three things: choosing insert or update, paging with a look-ahead row, and applying incremental
 * item lists that mix removals with saves.
 */
package com.dravodex.adianteapps.lib.images.storagemanager.storage;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.images.model.Image;
import com.dravodex.adianteapps.lib.images.model.ImageListExtended;

import java.util.ArrayList;
import java.util.List;

public class ImageListExtendedStorage {

	public static class GetImagesResult {
		public List<Image> imageList;
		public boolean thereAreMore;
	}

	// Singleton pattern
	private static ImageListExtendedStorage _instance = new ImageListExtendedStorage();
	private ImageListExtendedDbHelper imageListExtendedDbHelper;

	private ImageListExtendedStorage() {
		imageListExtendedDbHelper = null;
		try {
			imageListExtendedDbHelper = new ImageListExtendedDbHelper(
					Configuration.getContext());
		} catch (Throwable e) {
			Log.e("AdianteApps", "Error initializing ImageListExtendedDbHelper", e);
			// A helper that cannot be created is rethrown unchecked, so class initialisation fails
			// and every later static call on this class fails too.
			throw new RuntimeException(e);
		}
	}

	public static ImageListExtended getListExtended(int appModuleId) {
		return _instance.imageListExtendedDbHelper.findList(appModuleId);
	}

	public static void putListExtended(ImageListExtended imageListExtended) {
		if (getListExtended(imageListExtended.getAppModuleId()) == null) {
			_instance.imageListExtendedDbHelper
					.insertList(imageListExtended);
		} else {
			_instance.imageListExtendedDbHelper
					.updateList(imageListExtended);
		}		
	}

	public static GetImagesResult getImages(int appModuleId, int offset,
			int limit) {
		// One extra row is requested to detect further pages. With limit 10 it asks for 11; if 11
		// come back, it keeps the first 10 and sets thereAreMore.
		List<Image> images = _instance.imageListExtendedDbHelper.getImages(
				appModuleId, offset, limit + 1);
		if (images == null) {
			images = new ArrayList<Image>();
		}
		boolean thereAreMore = false;
		if (images.size() > limit) {
			// subList returns a view backed by the fetched list, not a copy.
			images = images.subList(0, limit);
			thereAreMore = true;
		}
		GetImagesResult result = new GetImagesResult();
		result.imageList = images;
		result.thereAreMore = thereAreMore;
		return result;
	}

	public static void removeAllImages(int appModuleId) {
		_instance.imageListExtendedDbHelper
				.removeAllImagesFromList(appModuleId);
	}

	public static void putImage(int appModuleId, Image image) {
		// Existence is checked by id across all modules, so an image already stored under another
		// module is updated and moved there, not inserted.
		if (_instance.imageListExtendedDbHelper.findImage(image.getId()) == null) {
			_instance.imageListExtendedDbHelper.insertImage(appModuleId, image);
		} else {
			_instance.imageListExtendedDbHelper.updateImage(appModuleId, image);
		}
	}
	
	public static void putImages(int appModuleId, List<Image> imageList) {
		if(imageList == null) {
			return;
		}
		for (int i = 0; i < imageList.size(); i++) {
			Image image = imageList.get(i);
			// Items marked for removal are deleted by id whatever module holds them; all others
			// are inserted or updated in list order.
			if(image.isIncrementalTypeRemove()) {
				_instance.imageListExtendedDbHelper.removeImage(image.getId());
			} else {
				putImage(appModuleId, image);
			}
		}
	}

	public static int getImagesCount(int appModuleId) {
		return _instance.imageListExtendedDbHelper
				.getImagesCount(appModuleId);
	}

	public static Image getImage(int appModuleId, int position) {
		return _instance.imageListExtendedDbHelper.findImageByPosition(
				appModuleId, position);
	}
	
}
