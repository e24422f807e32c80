package com.dravodex.adianteapps.lib.core.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.InputStream;

import com.dravodex.adianteapps.lib.core.network.proxy.WebClient;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;

/**
 * Downloads a URL and stores the bytes under a file name; any failure reaches the callback as
 * STATUS_ERROR.
 */
public class DownloadFileService extends BaseService {


    /**
     * Downloads the given url and stores its content through FileStorage.
     *
     * @param url
     * @param fileName name under which the downloaded data is stored
     */
    public static void start(String url, String fileName, ResultReceiver callback) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("file_name", fileName);
        startHelper(DownloadFileService.class, args, callback);
    }


    @Override
    protected Bundle onExecuteService(Bundle args) throws Throwable {

        String url = args.getString("url");
        String fileName = args.getString("file_name");
        InputStream data = WebClient.getInstance().get(url, null);
        FileStorage.put(fileName, data);
        return Bundle.EMPTY;

    }

}
