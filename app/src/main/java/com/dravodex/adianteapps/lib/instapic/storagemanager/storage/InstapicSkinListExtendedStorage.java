/*
 * Exposes static calls that route every list and skin read or write to one shared
 * InstapicSkinListExtendedDbHelper. The put methods turn the helper's separate insert and update
 * calls into upserts by looking the row up first. putInstapicSkins applies a batch of server
 * changes, and getInstapicSkins reads one extra row to tell whether another page follows.
 */
package com.dravodex.adianteapps.lib.instapic.storagemanager.storage;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkinListExtended;

import java.util.ArrayList;
import java.util.List;

public class InstapicSkinListExtendedStorage {
    /**
     * Built when the class is first used; if the helper constructor fails, the rethrown
     * RuntimeException surfaces as ExceptionInInitializerError, and later uses of the class fail
     * with NoClassDefFoundError.
     */
    private static InstapicSkinListExtendedStorage _instance = new InstapicSkinListExtendedStorage();

    private InstapicSkinListExtendedDbHelper instapicSkinListExtendedDbHelper = null;

    private InstapicSkinListExtendedStorage() {
        try {
            instapicSkinListExtendedDbHelper = new InstapicSkinListExtendedDbHelper(Configuration.getContext());
        }catch(Throwable e){
            Log.e("AdianteApps", "Error initializing InstapicSkinListExtendedDbHelper", e);
            throw new RuntimeException(e);
        }
    }

    static public InstapicSkinListExtended getListExtended(int appModuleId) {
        return _instance.instapicSkinListExtendedDbHelper.findList(appModuleId);
    }

    /**
     * Upsert keyed by app module id: a lookup decides between insert and update, in two database
     * calls rather than one statement.
     */
    static public void putListExtended(InstapicSkinListExtended listExtended) {
        InstapicSkinListExtended dbListExtended = getListExtended(listExtended.getAppModuleId());
        if (dbListExtended == null) {
            _instance.instapicSkinListExtendedDbHelper.insertList(listExtended);
        } else {
            _instance.instapicSkinListExtendedDbHelper.updateList(listExtended);
        }
    }



    static public class GetInstapicSkinsResult {
        public boolean thereAreMore;
        public List<InstapicSkin> instapicSkinList;
    }
    static public GetInstapicSkinsResult getInstapicSkins(int listId, int offset, int limit) {
        // Asks for one row more than wanted. With limit 10, getting 11 rows back means 10 are
        // returned and thereAreMore is true, while 10 or fewer are returned whole with false.
        // limit must be below Integer.MAX_VALUE, since limit + 1 would wrap negative.
        List<InstapicSkin> list = _instance.instapicSkinListExtendedDbHelper.getInstapicSkins(listId, offset, limit + 1);
        if (list == null) {
            list = new ArrayList<InstapicSkin>();
        }
        boolean thereAreMore = false;
        if (list.size() > limit) {
            // subList returns a view backed by the fetched list, not a copy.
            list = list.subList(0, limit);
            thereAreMore = true;
        }
        GetInstapicSkinsResult result = new GetInstapicSkinsResult();
        result.instapicSkinList = list;
        result.thereAreMore = thereAreMore;
        return result;
    }

    static public void removeAllInstapicSkins(int instapicSkinListId) {
        _instance.instapicSkinListExtendedDbHelper.removeAllInstapicSkinsFromList(instapicSkinListId);
    }

    static public void putInstapicSkin(int listId, InstapicSkin instapicSkin) {
        // Looks the id up across all lists, so an existing skin is updated and moved to listId.
        InstapicSkin dbInstapicSkin = _instance.instapicSkinListExtendedDbHelper.findInstapicSkin(instapicSkin.getId());
        if (dbInstapicSkin == null) {
            _instance.instapicSkinListExtendedDbHelper.insertInstapicSkin(listId, instapicSkin);
        } else {
            _instance.instapicSkinListExtendedDbHelper.updateInstapicSkin(listId, instapicSkin);
        }
    }

    static public void putInstapicSkins(int listId, List<InstapicSkin> instapicSkinList) {
        if (instapicSkinList == null) {
            return;
        }
        for (int i=0; i<instapicSkinList.size(); i++) {
            InstapicSkin instapicSkin = instapicSkinList.get(i);
            // Items are applied in list order: a removal deletes by id in any list and ignores an
            // unknown id, while any other type is upserted into listId.
            if (instapicSkin.isIncrementalTypeRemove()) {
                _instance.instapicSkinListExtendedDbHelper.removeInstapicSkin(instapicSkin.getId());
            } else {
                putInstapicSkin(listId, instapicSkin);
            }
        }
    }

    static public int getInstapicSkinsCount(int listId) {
        return _instance.instapicSkinListExtendedDbHelper.getInstapicSkinsCount(listId);
    }

    static public InstapicSkin getInstapicSkin(int listId, int position) {
        return _instance.instapicSkinListExtendedDbHelper.findInstapicSkinByPosition(listId, position);
    }


}
