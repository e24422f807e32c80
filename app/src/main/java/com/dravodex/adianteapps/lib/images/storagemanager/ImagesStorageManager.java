/*
 * Coordinates, per app module, the refresh of cached image data and the asynchronous reads of it,
 * using the list record held by ImageListExtendedStorage as the shared state. startDownloadData
 * chooses between a full download and a version check, and both services answer through
 * ResultReceivers. Download outcomes are broadcast to every registered
 * ImagesStorageManagerListener. Page reads run through GetImagesTask and are broadcast the same
 * way, while single-image reads through GetImageDetailsTask answer only the listener passed with
 * that call.
 */
package com.dravodex.adianteapps.lib.images.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.images.model.Image;
import com.dravodex.adianteapps.lib.images.model.ImageListExtended;
import com.dravodex.adianteapps.lib.images.network.ImagesDataVersionService;
import com.dravodex.adianteapps.lib.images.network.ImagesDownloadService;
import com.dravodex.adianteapps.lib.images.storagemanager.storage.ImageListExtendedStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImagesStorageManager {

	public interface ImagesStorageManagerListener {
		void onUpdateDataStarted(int appModuleId);

		void onUpdateDataFinished(int appModuleId);

		void onUpdateDataError(int appModuleId);

		void onGetImagesOk(int taskId, int appModuleId, List<Image> imageList, boolean thereAreMore);

		void onGetImagesError(int taskId, int appModuleId);
	}

	public interface GetImageDetailsListener {
		void onGetImageDetailsOk(int taskId, Image image);

		void onGetImageDetailsError(int taskId);
	}

	private static ImagesStorageManager _instance = new ImagesStorageManager();

	/**
	 * Access goes through the synchronized register, unregister and report methods, so it is
	 * guarded by this instance's lock. A listener added twice is kept once and notified once.
	 */
	private HashSet<ImagesStorageManagerListener> listeners = new HashSet<ImagesStorageManagerListener>();

	public static ImagesStorageManager getInstance() {
		if (_instance == null) {
			_instance = new ImagesStorageManager();
		}
		return _instance;
	}

	private ImagesStorageManager() {
	}

	public boolean hasDataDownloaded(int appModuleId) {
		ImageListExtended imageListExtended = ImageListExtendedStorage.getListExtended(appModuleId);
		if (imageListExtended == null) {
			return false;
		}
		// A stored version of 0 counts as no data downloaded, the same as having no list record.
		return (imageListExtended.getCurrentDataVersion() != 0);
	}

	public boolean isDataDownloading(int appModuleId) {
		ImageListExtended imageListExtended = ImageListExtendedStorage.getListExtended(appModuleId);
		if (imageListExtended == null) {
			return false;
		}
		return imageListExtended.isDataDownloading();
	}

	public int getImagesCount(int appModuleId) {
		return ImageListExtendedStorage.getImagesCount(appModuleId);
	}

	/**
	 * With no list record or a stored version of 0 this starts a full download. With data present
	 * it asks the version service first. If a record exists but is not idle, nothing starts, so
	 * repeated calls during a refresh do not stack.
	 */
	public void startDownloadData(int appModuleId, String dataVersionUrl,
			String dataServiceUrl) {
		ImageListExtended imageListExtended = ImageListExtendedStorage
				.getListExtended(appModuleId);
		if (imageListExtended == null) {
			starDownloadDataService(appModuleId, dataServiceUrl);
		} else if (imageListExtended.isIdle()) {
			if (imageListExtended.getCurrentDataVersion() == 0) {
				starDownloadDataService(appModuleId, dataServiceUrl);
			} else {
				startModuleDataVersionService(appModuleId, dataVersionUrl,
						dataServiceUrl);
			}
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, and the callback arrives on that thread. On STATUS_OK the record is read again, and a
	 * download starts only if it reports an update is needed and is idle at that moment.
	 */
	private void startModuleDataVersionService(final int appModuleId,
			final String dataVersionUrl, final String dataServiceUrl) {
		ImagesDataVersionService.start(appModuleId, dataVersionUrl,
				new ResultReceiver(new Handler()) {

					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						switch (resultCode) {
						case BaseService.STATUS_OK:
							ImageListExtended imageListExtended = ImageListExtendedStorage
									.getListExtended(appModuleId);
							if (imageListExtended == null) {
								return;
							}
							if (imageListExtended.mustUpdate()) {
								if (imageListExtended.isIdle()) {
									starDownloadDataService(appModuleId,
											dataServiceUrl);
								}
							}
							break;
						// Result code 2 starts nothing, the same as any other code not listed.
						case 2:
							break;
						}
					}
				});
	}

	/**
	 * Listeners hear onUpdateDataStarted before the service starts. Every result code other than
	 * STATUS_OK is reported as an error.
	 */
	private void starDownloadDataService(final int appModuleId,
			final String dataServiceUrl) {
		reportListenersUpdateDataStarted(appModuleId);
		ImagesDownloadService.start(appModuleId, dataServiceUrl,
				new ResultReceiver(new Handler()) {

					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						switch (resultCode) {
						case BaseService.STATUS_OK:
							reportListenersUpdateDataFinished(appModuleId);
							break;
						default:
							reportListenersUpdateDataError(appModuleId);
							break;
						}
					}
				});
	}

	private class GetImagesTaskInput {
		int appModuleId;
		int offset;
		int limit;
	}

	private class GetImagesTaskOutput {
		boolean thereAreMore;
		List<Image> imageList;
	}

	private class GetImagesTask extends
			CustomAsyncTask<GetImagesTaskInput, GetImagesTaskOutput> {

		@Override
		protected GetImagesTaskOutput executeInBackground(
				GetImagesTaskInput input) throws Throwable {
			GetImagesTaskOutput output = new GetImagesTaskOutput();
			output.imageList = new ArrayList<Image>();
			output.thereAreMore = false;
			// A missing list record or a null storage result both yield an empty page with
			// thereAreMore false. This is reported through onGetImagesOk, not as an error.
			ImageListExtended imageListExtended = ImageListExtendedStorage
					.getListExtended(input.appModuleId);
			if (imageListExtended == null) {
				return output;
			}
			ImageListExtendedStorage.GetImagesResult result = ImageListExtendedStorage.getImages(
					input.appModuleId, input.offset, input.limit);
			if (result == null) {
				return output;
			}
			output.imageList = result.imageList;
			output.thereAreMore = result.thereAreMore;
			return output;
		}

		@Override
		protected void onError(int taskId, GetImagesTaskInput input,
				Throwable error) {
			// Page results go to all registered listeners, tagged with the task id and module, so
			// each listener can tell whether the result answers its own request.
			reportListenersGetImagesError(taskId, input.appModuleId);
		}

		@Override
		protected void onOk(int taskId, GetImagesTaskInput input,
				GetImagesTaskOutput result) {
			reportListenersGetImagesOk(taskId, input.appModuleId,
					result.imageList, result.thereAreMore);
		}

	}

	/**
	 * Returns the value of executeAsync. offset and limit pass through to storage, where rows are
	 * taken in descending position order.
	 */
	public int asyncGetImages(int appModuleId, int offset, int limit) {
		GetImagesTaskInput input = new GetImagesTaskInput();
		input.appModuleId = appModuleId;
		input.offset = offset;
		input.limit = limit;
		GetImagesTask task = new GetImagesTask();
		return task.executeAsync(input);
	}

	private class GetImageDetailsTaskInput {
		int appModuleId;
		int position;
		GetImageDetailsListener getImageDetailsListener;
	}

	private class GetImageDetailsTaskOutput {
		Image image;
	}

	private class GetImageDetailsTask
			extends
			CustomAsyncTask<GetImageDetailsTaskInput, GetImageDetailsTaskOutput> {

		@Override
		protected GetImageDetailsTaskOutput executeInBackground(
				GetImageDetailsTaskInput input) throws Throwable {
			GetImageDetailsTaskOutput output = new GetImageDetailsTaskOutput();
			output.image = null;
			// image stays null when no row matches the module and position. onOk then delivers
			// null instead of calling onGetImageDetailsError.
			output.image = ImageListExtendedStorage.getImage(input.appModuleId,
					input.position);
			return output;
		}

		@Override
		protected void onError(int taskId, GetImageDetailsTaskInput input,
				Throwable error) {
			// Only the listener given with this call is told; registered listeners never hear
			// about detail reads.
			input.getImageDetailsListener.onGetImageDetailsError(taskId);
		}

		@Override
		protected void onOk(int taskId, GetImageDetailsTaskInput input,
				GetImageDetailsTaskOutput result) {
			input.getImageDetailsListener.onGetImageDetailsOk(taskId,
					result.image);
		}

	}

	public int asyncGetImageDetails(int appModuleId, int position,
			GetImageDetailsListener getImageDetailsListener) {
		// Rejected up front because onOk and onError dereference the listener when the task
		// completes, where a null would fail far from the caller.
		if (getImageDetailsListener == null) {
			throw new RuntimeException("getImageDetailsListener cannot be null");
		}
		GetImageDetailsTaskInput input = new GetImageDetailsTaskInput();
		input.appModuleId = appModuleId;
		input.position = position;
		input.getImageDetailsListener = getImageDetailsListener;
		GetImageDetailsTask task = new GetImageDetailsTask();
		return task.executeAsync(input);
	}

	public synchronized void registerListener(
			ImagesStorageManagerListener listener) {
		listeners.add(listener);
	}

	public synchronized void unregisterListener(
			ImagesStorageManagerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Callbacks run while the set is being iterated under the lock. A listener that registers or
	 * unregisters from inside a callback therefore changes the set mid-iteration and causes
	 * ConcurrentModificationException.
	 */
	private synchronized void reportListenersUpdateDataStarted(int appModuleId) {
		for (ImagesStorageManagerListener listener : listeners) {
			listener.onUpdateDataStarted(appModuleId);
		}
	}

	private synchronized void reportListenersUpdateDataFinished(int appModuleId) {
		for (ImagesStorageManagerListener listener : listeners) {
			listener.onUpdateDataFinished(appModuleId);
		}
	}

	private synchronized void reportListenersUpdateDataError(int appModuleId) {
		for (ImagesStorageManagerListener listener : listeners) {
			listener.onUpdateDataError(appModuleId);
		}
	}

	private synchronized void reportListenersGetImagesOk(int taskId,
			int appModuleId, List<Image> imageList, boolean thereAreMore) {
		for (ImagesStorageManagerListener listener : listeners) {
			listener.onGetImagesOk(taskId, appModuleId, imageList, thereAreMore);
		}
	}

	private synchronized void reportListenersGetImagesError(int taskId,
			int appModuleId) {
		for (ImagesStorageManagerListener listener : listeners) {
			listener.onGetImagesError(taskId, appModuleId);
		}
	}

}
