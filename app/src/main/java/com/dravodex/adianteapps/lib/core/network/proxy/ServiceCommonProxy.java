/*
 * Calls the server's common web services (app description, app version, data version, search,
 * authentication and user app list) and turns the JSON replies into model objects or small result
 * holders. Every call starts from JsonServiceClient.getGenericUrlParameters and relies on
 * JsonServiceClient to reject replies whose code isn't 1. The app_description2 path has three
 * steps: appDescription2GetHash pages through the modules into a flat table keyed by ancestry and
 * position, buildModuleTree rebuilds the nested tree from that table, and
 * appDescription2SaveHashInFile writes it to a file for AppDescription.parse.
 */
package com.dravodex.adianteapps.lib.core.network.proxy;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionSummary;
import com.dravodex.adianteapps.lib.core.model.BaseModel.ModelException;
import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient.JsonClientException;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient.WebServiceClientException;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage.FileStorageException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCommonProxy {

    /**
     * Prefix of the table entries that count, for each ancestry value, how many distinct child
     * modules were stored; addChildrenModules uses this count to know when to stop searching
     * positions.
     */
    private static final String ANCESTRY_COUNTER_PREFIX_KEY = "COUNT_FOR_ANCESTRY_";

    /**
     * Runs the app_description2 steps in order: fetch all module pages into a table, rebuild the
     * tree and save it to a file, then parse the saved file.
     */
    public static AppDescription appDescription2(int appId, boolean firstTime)
            throws WebServiceClientException, JsonClientException, ModelException, JSONException {

        return AppDescription.parse(appDescription2SaveHashInFile(appDescription2GetHash(appId,firstTime)));

    }


    /**
     * Requests pages with a growing module_offset until the number of modules received reaches
     * module_count. For example, module_count 25 with pages of 10, 10 and 5 makes requests at
     * offsets 0, 10 and 20. An empty page sets error and ends the loop early, and whatever was
     * gathered so far is returned.
     */
    public static Hashtable<String, String> appDescription2GetHash(int appId, boolean firstTime)
            throws WebServiceClientException, JsonClientException, JSONException {
        String url = Configuration.getString(R.string.conf_lib_server_url) + "/services/common/app_description2/" + Integer.toString(appId);
        JSONObject jo = new JSONObject();
        Hashtable<String, String> hash = new Hashtable<String, String>();
        int loadedModules = 0;
        int app_version = -1;
        int module_count = 0;
        String root_module_id = "";
        boolean error = false;
        do {
            JSONObject json = appDescription2GetModulesPage(url, firstTime, loadedModules);

            JSONObject joInner = json.getJSONObject("data");
            JSONArray jArray = joInner.getJSONArray("modules");


            // Only the first page (offset 0) sets the version, root module id and expected count;
            // later pages are checked against that version.
            if(loadedModules == 0){
                jo = joInner.getJSONObject("app_description");
                app_version = jo.getInt("version");
                root_module_id = jo.getString("root_module_id");
                module_count = jo.getInt("module_count");
            }else{
                JSONObject joTmp = joInner.getJSONObject("app_description");
                int newVersion = joTmp.getInt("version");
                // module_count is read again from the first page's app_description held in jo, not
                // from the current page.
                module_count = jo.getInt("module_count");
                if(newVersion != app_version){
                    // The app changed between pages: start again from the first page.
                    hash.clear();
                    loadedModules = 0;
                    // In a do-while, continue jumps to the loop test; with loadedModules at 0 the
                    // test passes for any positive module_count, so the next pass requests offset
                    // 0 and re-reads the version.
                    continue;
                }
            }


            // Every module in the page counts towards loadedModules, including ones already stored
            // from an earlier page.
            if (jArray != null && jArray.length()>0) {
                hash=appDescription2AddModulesToHash(jArray,root_module_id, hash);
                loadedModules+=jArray.length();
            } else {
                error = true;
            }

        } while (loadedModules < module_count&&!error);
        // Stored after the loop under its own key; appDescription2SaveHashInFile removes this
        // entry before building the tree.
        hash.put("app_description", jo.toString());
        return hash;
    }

    /**
     * The reply text has already passed the code check in JsonServiceClient and is parsed again
     * here to read its data.
     */
    public static JSONObject appDescription2GetModulesPage(String url, boolean firstTime, int loadedModules) throws WebServiceClientException, JsonClientException, JSONException {
        Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();
        urlParameters.put("first_time", firstTime ? "true" : "false");
        urlParameters.put("module_offset", Integer.toString(loadedModules));

        String dataString = JsonServiceClient.getResultAsString(url, urlParameters);
        return new JSONObject(dataString);
    }



    /**
     * Files each module under one of three cases. The root module goes under "root_module". A
     * module with non-null ancestry and position 1 or more goes under "ancestry+position" and
     * raises its ancestry counter; for example, ancestry "5/8" with position 2 gives key "5/8+2"
     * and increments COUNT_FOR_ANCESTRY_5/8. Any other module is dropped. The table passed in is
     * changed and returned.
     */
    public static Hashtable<String, String> appDescription2AddModulesToHash(JSONArray jArrayModules, String root_module_id,Hashtable<String, String> hashModules) throws JSONException {
        int i = 0;
        int tamano = jArrayModules.length();
        while(i < tamano){
            if(jArrayModules.getJSONObject(i).getString("id").equals(root_module_id)){
                hashModules.put("root_module",jArrayModules.getJSONObject(i).toString());
            }else if(!jArrayModules.getJSONObject(i).isNull("ancestry") && jArrayModules.getJSONObject(i).getInt("position")>=1 ){
                String key = jArrayModules.getJSONObject(i).getString("ancestry")+"+"+jArrayModules.getJSONObject(i).getString("position");
                String counterKey = ANCESTRY_COUNTER_PREFIX_KEY +jArrayModules.getJSONObject(i).getString("ancestry");

                // The first module stored under a given ancestry and position is kept, and any
                // later one with the same pair is ignored.
                if(!hashModules.containsKey(key)){
                    hashModules.put(key,jArrayModules.getJSONObject(i).toString());
                    //Una nueva pagina puede meter modulos que ya estaban, no queremos contarlos 2 veces.
                    int oldCount = hashModules.containsKey(counterKey) ? Integer.parseInt(hashModules.get(counterKey)) : 0;
                    hashModules.put(counterKey,String.valueOf(oldCount+1));
                }
            }
            i=i+1;
        }
        return hashModules;
    }


    /**
     * Consumes the table. The app description entry is taken out, buildModuleTree uses up the
     * module entries, and whatever remains is cleared, so the caller's table is empty afterwards.
     * Returns the random file name under which the envelope JSON was stored.
     */
    public static String appDescription2SaveHashInFile(Hashtable<String, String> hash) throws JsonClientException, JSONException {
        JSONObject jo = new JSONObject(hash.get("app_description"));
        hash.remove("app_description");

        jo = buildModuleTree(hash, jo);

        hash.clear();


        String fileCode = FileStorage.randomFileName(".json");
        // org.json writes forward slashes as \/, and this replacement stores them as plain
        // slashes.
        byte[] dataByte =  jo.toString().replace("\\/","/").getBytes();
        InputStream responseStream = new ByteArrayInputStream(dataByte);
        try {
            FileStorage.put(fileCode, responseStream);
        } catch (FileStorageException e) {
            throw new JsonClientException(e);
        } finally {
            try {
                responseStream.close();
            } catch (IOException e) {
                /* do nothing */
            }
        }
        return fileCode;
    }




    /**
     * Needs a "root_module" entry in the table. Wraps the app description, now holding the nested
     * root module, in an envelope with code 1 and description OK, so the stored file has the same
     * shape as a service reply.
     */
    public static JSONObject buildModuleTree(Hashtable<String, String> hash, JSONObject appDescription) throws JSONException {


        JSONObject envelope = new JSONObject();
        JSONObject jRootModule = new JSONObject(hash.get("root_module"));
        hash.remove("root_module");
        jRootModule.put("children_modules",addChildrenModules(jRootModule.getString("id"),hash));
        appDescription.put("root_module",jRootModule);

        //Reconstruimos el JSON
        envelope.put("data",appDescription);
        envelope.put("code", JsonServiceClient.JSON_SERVICE_CODE_OK);
        envelope.put("description", "OK");
        return envelope;
    }

    /**
     * Looks up children under the key "moduleId+position" for positions 1, 2, 3 and so on, in that
     * order. It stops after finding as many children as the counter says, after 1000 missing
     * positions in a row, or when the table is empty. Each child found is removed and then
     * recursed into using its ancestry plus "/" plus its id. For example, root id 5 with child id
     * 8 at position 1 gives key 5+1, and that child's own children are searched under 5/8+1, 5/8+2
     * and so on.
     */
    public static JSONArray addChildrenModules(String moduleId, Hashtable<String, String> hash) throws JSONException {
        int numChildren = 0;
        if( hash.containsKey(ANCESTRY_COUNTER_PREFIX_KEY+moduleId)){
            numChildren = Integer.parseInt(hash.get(ANCESTRY_COUNTER_PREFIX_KEY+moduleId));
            // The counter is removed once it is read, so each module's child count is used at most
            // once.
            hash.remove(ANCESTRY_COUNTER_PREFIX_KEY+moduleId);
        }
        int i=1;
        int emptyCount = 0;
        JSONArray jaChildrens = new JSONArray();
        // Counter entries count towards the size too, so an empty table means nothing is left to
        // attach anywhere.
        if(hash.size()==0){
            return jaChildrens;
        }
        if(numChildren==0){
            return jaChildrens;
        }
        //Las posiciones coinciden con el orden final
        while(numChildren>0 && emptyCount < 1000 && hash.size()>0){
            if(hash.containsKey(moduleId+"+"+i)){
                numChildren=numChildren-1;
                //Cojo el elemento en concreto
                JSONObject module = new JSONObject(hash.get(moduleId+"+"+i));
                //Lo borro del hash para no procesar dos veces el mismo caso
                hash.remove(moduleId+"+"+i);
                module.put( "children_modules", addChildrenModules(module.getString("ancestry") + "/" + module.getString("id"), hash));
                jaChildrens.put(module);
                emptyCount = 0;
            }else{
                emptyCount+=1;
            }
            i++;
        }

        return jaChildrens;
    }


    /**
     * Single-request variant: the whole description comes in one reply, which is stored to a file
     * by JsonServiceClient and then parsed.
     */
    public static AppDescription appDescription(int appId, boolean firstTime)
            throws WebServiceClientException, JsonClientException, ModelException {

        String url = Configuration.getString(R.string.conf_lib_server_url) + "/services/common/app_description/" + Integer.toString(appId);

        Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();
        urlParameters.put("first_time", firstTime ? "true" : "false");

        String dataFile = JsonServiceClient.getResultAsFile(url, urlParameters);
        return AppDescription.parse(dataFile);
    }



    /**
     * Returns data.version from the reply; if that field is missing or isn't an integer, the call
     * throws JsonClientException.
     */
    public static int appVersion(int appId) throws WebServiceClientException, JsonClientException {
        String url = Configuration.getString(R.string.conf_lib_server_url) + "/services/common/app_version/" + Integer.toString(appId);

        Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();

        String dataString = JsonServiceClient.getResultAsString(url, urlParameters);

        try {
            JSONObject json = new JSONObject(dataString);
            JSONObject inner = json.getJSONObject("data");
            return inner.getInt("version");
        } catch (JSONException e) {
            throw new JsonClientException(e);
        }
    }



    /**
     * Sends the caller's current data version and last update marker, and returns the server's
     * data version, current timestamp and download type. If any of these fields is missing from
     * data, the whole call fails.
     */
    public static ModuleDataVersionResult moduleDataVersion(String url, int currentDataVersion, String lastUpdatedAt) throws WebServiceClientException, JsonClientException {

        Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();
        urlParameters.put("current_data_version", Integer.toString(currentDataVersion));
        urlParameters.put("last_updated_at", lastUpdatedAt);

        String dataString = JsonServiceClient.getResultAsString(url, urlParameters);

        ModuleDataVersionResult result = new ModuleDataVersionResult();
        try {
            JSONObject json = new JSONObject(dataString);
            result.currentTimestamp = json.getJSONObject("data").getString("current_timestamp");
            result.dataVersion = json.getJSONObject("data").getInt("data_version");
            result.downloadType = json.getJSONObject("data").getString("download_type");

            return result;
        } catch (JSONException e) {
            throw new JsonClientException(e);
        }
    }



    /**
     * A null query is sent as an empty string, and surrounding whitespace is trimmed before it is
     * sent as query_string.
     */
    public static List<AppDescriptionSummary> search(String searchQuery) throws WebServiceClientException, JsonClientException, ModelException {
        searchQuery = (searchQuery == null) ? "" : searchQuery;
        searchQuery = searchQuery.trim();

        String url = Configuration.getString(R.string.conf_lib_server_url) + "/services/common/search";

        Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();
        urlParameters.put("query_string", searchQuery);

        String dataString = JsonServiceClient.getResultAsString(url, urlParameters);

        List<AppDescriptionSummary> result = new ArrayList<AppDescriptionSummary>();
        try {
            JSONObject json = new JSONObject(dataString);
            JSONArray jArray = json.getJSONObject("data").getJSONArray("app_description_summary_list");
            for (int i = 0; i < jArray.length(); i++) {
                result.add(AppDescriptionSummary.parse(jArray.getJSONObject(i)));
            }

            return result;
        } catch (JSONException e) {
            throw new JsonClientException(e);
        }
    }



    /**
     * userId stays 0 and code stays null when the reply omits them; only email must be present.
     */
    public static class Authenticate2Result {

        public int userId = 0;

        public String email;

        public String code;
    }



    /**
     * Email and password are sent as POST form parameters, while the generic client parameters go
     * in the URL.
     */
    public static Authenticate2Result authenticate2(String email, String password) throws WebServiceClientException, JsonClientException {
        String url = Configuration.getString(R.string.conf_lib_server_url) + "/services/common/authenticate2";

        Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();

        Hashtable<String, String> postParameters = new Hashtable<String, String>();
        postParameters.put("email", email);
        postParameters.put("password", password);

        String dataString = JsonServiceClient.postResultAsString(url, urlParameters, postParameters);

        Authenticate2Result result = new Authenticate2Result();
        try {
            JSONObject json = new JSONObject(dataString);
            result.email = json.getJSONObject("data").getString("email");
            if (json.getJSONObject("data").has("user_id")) {
                result.userId = json.getJSONObject("data").getInt("user_id");
            }
            if (json.getJSONObject("data").has("code")) {
                result.code = json.getJSONObject("data").getString("code");
            }

            return result;
        } catch (JSONException e) {
            throw new JsonClientException(e);
        }
    }



    /**
     * Each identifier is sent only when present: email and code when non-null, and user_id when
     * positive.
     */
    public static List<AppDescriptionSummary> userApps2(int userId, String userEmail, String userCode) throws WebServiceClientException, JsonClientException, ModelException {
        String url = Configuration.getString(R.string.conf_lib_server_url) + "/services/common/user_apps2";

        Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();
        if (userEmail != null) {
            urlParameters.put("email", userEmail);
        }
        if (userId > 0) {
            urlParameters.put("user_id", Integer.toString(userId));
        }
        if (userCode != null) {
            urlParameters.put("code", userCode);
        }

        String dataString = JsonServiceClient.getResultAsString(url, urlParameters);

        List<AppDescriptionSummary> result = new ArrayList<AppDescriptionSummary>();
        try {
            JSONObject json = new JSONObject(dataString);
            JSONArray jArray = json.getJSONObject("data").getJSONArray("app_description_summary_list");
            for (int i = 0; i < jArray.length(); i++) {
                result.add(AppDescriptionSummary.parse(jArray.getJSONObject(i)));
            }

            return result;
        } catch (JSONException e) {
            throw new JsonClientException(e);
        }
    }

    /**
     * Holds the three fields that moduleDataVersion reads from the reply's data object.
     */
    public static class ModuleDataVersionResult {

        public int dataVersion;

        public String currentTimestamp;

        public String downloadType;

    }


}
