/*
 * Talks to one JSON web service, two multipart upload endpoints and a private image folder. Most
 * public calls build a JSONObject of request fields, add the session token from ImaApplication and
 * a request_mode constant from Configuration, and wrap it as the single "inputarr" parameter. Its
 * URL-encoded form is appended to the base URL, and both go to the shared HttpClient. Replies come
 * back as JSON and are mapped into result objects, either by JSONParser or by reading keys by
 * hand. Requests that carry "authtoken" read the token that a successful login stores. Static
 * helpers clear an HCE's local bag rows and signature file.
 */
package com.melronor.ima.support;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.http.HttpClient;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.http.Response;
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.pojo.VehicleList;
import com.melronor.ima.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImaSupport {
    /**
     * Holds the credentials, user id and territory that the getters and setters below read and
     * write, and every JSON request goes through it. It is created once in the constructor, so one
     * instance keeps one login state.
     */
    protected HttpClient http = null;
    /**
     * The endpoint URLs are copied from Configuration once, when the instance is built. JSON
     * requests start from baseURL, uploads use the two upload URLs, and downloads prepend imageUrl
     * to a file name.
     */
    private String baseURL = Configuration.getUrl();
    private String imageUploadUrl = Configuration.getImageUploadURL();
    private String imageUrl = Configuration.getImageURL();
    private String signatureUrl = Configuration.getSignatureURL();

    /**
     * Log tag used when a profile picture upload reports success.
     */
    private String TAG = "ImaSupport";

    public ImaSupport() {
        http = new HttpClient();
    }

    public String getBaseURL() {
        return baseURL;
    }

    /**
     * Checks only that a user id and password are stored in the client. It neither looks at the
     * session token nor asks the server.
     */
    public boolean isLoggedIn() {
        return isValidCredentials(http.getmUserId(), http.getmPassword());
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both fail. A value of a single space passes,
     * because no trimming is done.
     */
    public static boolean isValidCredentials(String id, String password) {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(password);
    }

    /**
     * Same emptiness rule as isValidCredentials, applied to one value.
     */
    public static boolean isValidSettings(String value) {
        return !TextUtils.isEmpty(value);
    }

    public void setCredentials(String username, String password) {
        http.setCredentials(username, password);
    }

    public boolean isWrongPassword(String password) {
        // True when the password differs from the stored one. Two nulls count as equal.
        return (!TextUtils.equals(password, http.getmPassword()));

    }

    public void setTodaySetting(String territoryId, String territoryName) {
        http.setTodaySetting(territoryId, territoryName);
    }

    /**
     * Order matters: the credentials are stored first because getIdAndPassword reads them back
     * from the client to build the request. Only when the server answers with a login status other
     * than "false" (in any case) are the user id, the persisted "user_id" preference and the
     * session token set. On failure the credentials stay stored but no session is created. The
     * user is returned either way, so the caller can read its status.
     */
    public User login(String username, String password, String requestMode,
                      String deviceId) throws HttpException {
        http.setCredentials(username, password);
        User user = verifyCredentials(deviceId);

        if (user != null&&!user.getLoginSts().equalsIgnoreCase("false")) {
            http.setmUserId(user.getId());
            // commit writes the preference synchronously, so the stored id is on disk before login
            // returns.
            ImaApplication.mPref.edit()
                    .putString("user_id", user.getId()).commit();
            // Later requests copy this token into their "authtoken" field through
            // ImaApplication.getsession().
            ImaApplication.setSession(user.getAuthToken());
        }

        return user;

    }

    public User verifyCredentials(String deviceId) throws HttpException {
        // The whole response object is handed to User; the mode and device id are added inside
        // getLogin.
        return new User(get(getBaseURL(), true, deviceId).asJSONObject());
    }

    /**
     * Only the bare base URL is logged here; the payload with the password is built later in
     * getLogin.
     */
    protected Response get(String url, boolean authenticate, String deviceId)
            throws HttpException {
        LogUtils.v("println", "url is " + url);
        return getLogin(url, null, authenticate, deviceId);
    }

    protected Response getLogin(String url, ArrayList<NameValuePair> params,
                                boolean authenticate, String deviceId) throws HttpException {
        // Every request here follows one pattern: a JSON object with a request_mode, URL-encoded
        // as the single "inputarr" parameter. The login's holds the password, so it goes in the
        // request body alone and never into the URL.
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        // Starts from the stored username and password, so setCredentials must run before this.
        JSONObject jsonobject = getIdAndPassword();
        try {
            jsonobject.put(Configuration.mode,
                    Configuration.GET_API_LOGINUSER);
            jsonobject.put("deviceid", deviceId);
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        LogUtils.v("println", "login url is " + url);
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    /**
     * Logout identifies the session with the user id and token kept in ImaApplication, not the id
     * held in the client. It goes through the client's own logout call rather than get.
     */
    public Response getLogout() throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(getBaseURL());

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("request_mode", Configuration.GET_API_LOGOUT);
            jsonobject
                    .put("userid", ImaApplication.getStoredUserId());
            jsonobject
                    .put("authtoken", ImaApplication.getsession());
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        // URLEncodedUtils form-encodes the pair, and the result is appended with no separator, so
        // whatever the base URL ends with sits directly before it. For inputarr {"userid":"7"} the
        // appended text is inputarr=%7B%22userid%22%3A%227%22%7D.
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        LogUtils.v("println", "logout url is " + urlStringBuffer.toString());
        return http.getLogout(urlStringBuffer.toString(), mParams);
    }

    /**
     * Sends the stored username and password as two plain parameters, on the URL as given. No
     * inputarr wrapping or request_mode is added here.
     */
    protected Response get(String url, ArrayList<NameValuePair> params,
                           boolean authenticate) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);
        return http.get(urlStringBuffer.toString(),
                createParams(
                        new BasicNameValuePair("username", http.getmUserName()),
                        new BasicNameValuePair("password", http.getmPassword())),
                authenticate);
    }

    public void setUserId(String id) {
        http.setmUserId(id);
    }

    public String getUserId() {
        return http.getmUserId();
    }

    /**
     * Territory name and id are read from the client, where setTodaySetting stored them.
     */
    public String getTerritory() {
        return http.getmTerritoryName();
    }

    public String getTerritoryId() {
        return http.getmTerritoryId();
    }

    /**
     * Fills a Profile by reading seven keys directly from the top-level response object.
     */
    public Profile getProfile(String id, boolean debugDisable)
            throws HttpException, JSONException {
        // Any missing key below throws JSONException to the caller, with no partial Profile.
        JSONObject object1 = getProfile(getBaseURL(), id, true).asJSONObject();
        Profile profile = new Profile();

        profile.setID(object1.getString("userid"));
        profile.setsFirstName(object1.getString("firstname"));
        profile.setsLastName(object1.getString("lastname"));
        profile.setsEmail(object1.getString("email"));
        profile.setsPhone(object1.getString("mobile"));
        profile.setProfileImage(object1.getString("profilepic"));
        profile.setsAddress(object1.getString("address"));

        return profile;
    }

    /**
     * Sends the same request as the overload above, but leaves the mapping to JSONParser, so which
     * keys are read depends on Profile's definition there.
     */
    public Profile getProfile(String id) throws HttpException {
        return (Profile) JSONParser.parseJSONResponse(new Profile(),
                getProfile(getBaseURL(), id, true).asJSONObject().toString());
    }

    /**
     * The payload is userid from getId, then authtoken and the profile request mode.
     */
    protected Response getProfile(String url, String id, boolean authenticate)
            throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        JSONObject jsonobject = getId(id);
        try {
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode",
                    Configuration.GET_API_GETPROFILE);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    /**
     * Returns a new object holding only "userid"; each caller adds its own token and mode to it.
     */
    private JSONObject getId(String id) {
        JSONObject profileObject = new JSONObject();
        try {

            profileObject.put("userid", id);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return profileObject;
    }

    /**
     * return_message is required. Each return_data entry must have a numeric string "id", or
     * NumberFormatException escapes unchecked, and JSON errors also reach the caller. Example:
     * [{"id":"12","tname":"East"}] yields one Territory with ID 12 and TNAME "East".
     */
    public TerritoryList getTerritory(String id) throws HttpException,
            JSONException {
        LogUtils.v("list", getTerritory(getBaseURL(), id, true).asJSONObject()
                .toString());
        JSONObject object = new JSONObject(getTerritory(getBaseURL(), id, true)
                .asJSONObject().toString());
        TerritoryList territoryList = new TerritoryList();
        territoryList.setTerrdetMsg(object
                .getString("return_message"));

        List<Territory> list = new ArrayList<Territory>();

        // The array is looked up again on every pass and for each field. An empty array gives an
        // empty list, and a missing one throws JSONException.
        for (int i = 0; i < object.getJSONArray("return_data")
                .length(); i++) {
            Territory territory = new Territory();
            territory.setID(Integer.parseInt((object
                    .getJSONArray("return_data").getJSONObject(i)
                    .getString("id"))));
            territory.setTNAME(object.getJSONArray("return_data")
                    .getJSONObject(i).getString("tname"));

            list.add(territory);
        }
        territoryList.setTerritoryList(list);
        return territoryList;

    }

    /**
     * Unlike checkTerritoryUpdate, JSON errors here are logged and swallowed, so the caller always
     * receives a response object, possibly with fields unset. HttpException still propagates.
     */
    public HCEUpdateResponse checkHCEUpdate(String id, String type) throws HttpException {

        HCEUpdateResponse update_HCE_Response = new HCEUpdateResponse();
        try {
            JSONObject hceResponceObject = new JSONObject(getTerritoryHCEUpdate(getBaseURL(), id, type, true)
                    .asJSONObject().toString());
            LogUtils.v("responce", "UPDATE HCE " + hceResponceObject.toString());
            update_HCE_Response.setSyncMsg((hceResponceObject.getString("return_message")));
            update_HCE_Response.setSyncSts((hceResponceObject.getString("return_status")));
            // Each entry needs all twenty keys read below, matched case-sensitively (note "Status"
            // with a capital S). getString throws on the first missing key.
            List<HceDetail> hceDetailList = new ArrayList<HceDetail>();
            for (int k = 0; k < hceResponceObject.getJSONArray("return_data").length(); k++) {
                HceDetail hceDetail = new HceDetail();
                hceDetail.setHceID(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("hceid"));
                hceDetail.setSmsMobile(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("smsmobile"));
                hceDetail.setEmail(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("email"));
                hceDetail.setContactPhone(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("contactphone"));
                hceDetail.setHceName(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("hcename"));
                hceDetail.setAddress1(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("address1"));
                hceDetail.setAddress2(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("address2"));
                hceDetail.setAddress3(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("address3"));
                hceDetail.setTerritory(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("territory"));
                hceDetail.setTerritoryId(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("territoryid"));
                hceDetail.setCity(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("city"));
                hceDetail.setState(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("state"));
                hceDetail.setAffiliation(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("affiliation"));
                hceDetail.setPin(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("pin"));
                hceDetail.setGeoLat(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("geo_lat"));
                hceDetail.setGeoLng(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("geo_lng"));
                hceDetail.setUniqueQRCode(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("uniqueqrcode"));
                hceDetail.setHce_collectionmode(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("hce_collectionmode"));

                hceDetail.setHce_barcode(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("hce_barcode"));
                hceDetail.setStatus(hceResponceObject.getJSONArray("return_data").getJSONObject(k).getString("Status"));
                hceDetailList.add(hceDetail);
            }
            // The list is attached only after the loop ends, so a single bad entry leaves this
            // response with its message and status but no entry list from this call.
            update_HCE_Response.setSyncDataArr(hceDetailList);

        }
        catch (JSONException e) {
            LogUtils.e("Exception",e.getMessage());
        }
        return update_HCE_Response;
    }

    /**
     * Returns the server's JSON unchanged. The empty object created first is what comes back if
     * the reply cannot be re-parsed, while HttpException still reaches the caller. Token and user
     * id are passed in rather than read from ImaApplication.
     */
    public JSONObject sqliteHceDbStatus(String user_id, String authToken) throws HttpException {
        JSONObject hceResponceObject = null;
        try {
            hceResponceObject = new JSONObject();


            StringBuffer urlStringBuffer = new StringBuffer();
            urlStringBuffer.append(getBaseURL());

            JSONObject jsonobject = new JSONObject();
            try {
                jsonobject.put("authtoken", authToken);
                jsonobject.put("userid", user_id);
                jsonobject
                        .put("request_mode", Configuration.GET_API_SYNC_OVER);

            } catch (JSONException e) {
                LogUtils.e("Exception", e.getMessage());
            }

            ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                    "inputarr", jsonobject.toString()));
            urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
            LogUtils.e("Url", urlStringBuffer.toString());
            Response response = http.get(urlStringBuffer.toString(), mParams, true);
            hceResponceObject = new JSONObject(response.asJSONObject().toString());

            LogUtils.e("Response", hceResponceObject.toString());
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());

        }
        return hceResponceObject;
    }

    /**
     * return_message and return_status must be present, or JSONException reaches the caller.
     * Errors inside the entry loop are caught, and the list keeps what was parsed before them.
     * Example: ids "3", "x", "5" give a list holding only territory 3.
     */
    public TerritoyUpdateResponse checkTerritoryUpdate(String id, String type) throws HttpException,
            JSONException {
        LogUtils.v("println", "response is "
                + getTerritoryHCEUpdate(getBaseURL(), id, type, true)
                .asJSONObject().toString());
        TerritoyUpdateResponse update_Territory_Response = new TerritoyUpdateResponse();
        JSONObject territoryResponceObject = new JSONObject(
                getTerritoryHCEUpdate(getBaseURL(), id, type, true)
                        .asJSONObject().toString());
        update_Territory_Response.setSyncMsg(territoryResponceObject
                .getString("return_message"));
        update_Territory_Response.setSyncSts(territoryResponceObject
                .getString("return_status"));
        List<Territory> list = null;

        try {
            list = new ArrayList<Territory>();

            for (int i = 0; i < territoryResponceObject.getJSONArray(
                    "return_data").length(); i++) {
                Territory territory = new Territory();
                territory.setID(Integer.parseInt((territoryResponceObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("id"))));
                territory.setTNAME(territoryResponceObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("tname"));

                list.add(territory);
            }
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());

        } catch (NumberFormatException e) {
            LogUtils.e("Exception", e.getMessage());

        }
        update_Territory_Response.setSyncDataArr(list);
        return update_Territory_Response;
    }

    /**
     * Both update checks send this same request mode, so only the userid and type fields built by
     * getTerritoryUpdate distinguish their requests.
     */
    public Response getTerritoryHCEUpdate(String url, String id, String type,
                                          boolean authenticate) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        JSONObject jsonobject = getTerritoryUpdate(id, type);
        try {
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode",
                    Configuration.GET_API_NEWUPDATES_HCE_TERR);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    /**
     * Territory list request: userid from getId, plus the token and the territory-list mode.
     */
    private Response getTerritory(String url, String id, boolean authenticate)
            throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        JSONObject jsonobject = getId(id);
        try {
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode",
                    Configuration.GET_API_TERRITORYLIST);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        LogUtils.v("println", "url is " + urlStringBuffer.toString());
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    /**
     * territory is sent as a JSON number, not a string, and JSONParser maps the reply into
     * HceList.
     */
    public HceList getHces(int territory, String userId)
            throws HttpException {
        return (HceList) JSONParser.parseJSONResponse(
                new HceList(),
                getHces(getBaseURL(), territory, userId, true).asJSONObject()
                        .toString());
    }

    private Response getHces(String url, int territory, String userId,
                             boolean authenticate) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        JSONObject jsonobject = getTerritoryAndUserId(territory, userId);
        try {
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode", Configuration.GET_API_HCELIST);
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    private JSONObject getTerritoryAndUserId(int territory, String userId) {
        JSONObject territoryObject = new JSONObject();
        try {
            territoryObject.put("territory", territory);
            territoryObject.put("userid", userId);
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return territoryObject;
    }

    /**
     * Gson serializes the Loc, so its field names become the JSON keys; sendLocation then adds the
     * token and mode.
     */
    public LocationResponse updateLocation(Loc loc) throws HttpException {
        return (LocationResponse) JSONParser.parseJSONResponse(
                new LocationResponse(),
                sendLocation(getBaseURL(), loc, true).asJSONObject()
                        .toString());
    }

    private Response sendLocation(String url, Loc location,
                                  boolean authenticate) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        JSONObject jsonobject = getLocationDetails(location);
        try {
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode", Configuration.GET_API_SETLOCA);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));

        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        LogUtils.v("println", "url is " + urlStringBuffer.toString());
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    /**
     * tripno is required in every reply, but setrouteid is read only when return_status equals
     * "true", ignoring case. A missing key in either case throws JSONException to the caller.
     */
    public SettingsResponse updateSettings(SettingsToday settingsToday)
            throws HttpException, JSONException {
        JSONObject object = new JSONObject(sendSettings(getBaseURL(), settingsToday, true)
                .asJSONObject().toString());
        LogUtils.v("responce", object.toString());
        SettingsResponse settingsResponse = new SettingsResponse();
        settingsResponse.setSetRouteMsg((object
                .getString("return_message")));
        settingsResponse.setSetRouteSts(object
                .getString("return_status"));
        settingsResponse.setCollectionId((object
                .getString("tripno")));
        if (settingsResponse.getSetRouteSts().equalsIgnoreCase("true"))
            settingsResponse.setSetRouteID((object
                    .getString("setrouteid")));
        return settingsResponse;

    }

    private Response sendSettings(String url, SettingsToday settingsToday,
                                  boolean authenticate) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        // getSettingsDetails returns null when Gson's output cannot be parsed, whereas
        // getLocationDetails falls back to an empty object.
        JSONObject jsonobject = getSettingsDetails(settingsToday);
        try {
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode", Configuration.GET_API_SETROUTE);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        LogUtils.v("println", "settings url is " + jsonobject);
        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        LogUtils.v("println", "url is " + urlStringBuffer.toString());
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    /**
     * Gson turns the PasswordReset fields into the JSON keys, and the token and reset mode are
     * added before sending.
     */
    public PasswordResetResponse resetPassword(PasswordReset resetPassword)
            throws HttpException {
        return (PasswordResetResponse) JSONParser.parseJSONResponse(
                new PasswordResetResponse(),
                sendresetPassword(getBaseURL(), resetPassword, true)
                        .asJSONObject().toString());
    }

    private Response sendresetPassword(String url,
                                       PasswordReset passwordReset, boolean authenticate)
            throws HttpException {
        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        LogUtils.v("url", "Reset Password" + buffer.toString());
        JSONObject jObject = getResetPasswordDetails(passwordReset);
        try {
            jObject.put("authtoken", ImaApplication.getsession());
            jObject.put("request_mode", Configuration.GET_API_RESETPASS);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jObject.toString()));
        buffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        return http.get(buffer.toString(), mParams, authenticate);

    }

    private JSONObject getResetPasswordDetails(PasswordReset passwordReset) {
        JSONObject jObject = null;
        try {
            Gson gson = new Gson();
            String gsonString = gson.toJson(passwordReset);
            jObject = new JSONObject(gsonString);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return jObject;
    }

    /**
     * Passes the parameters straight to the client without appending them to the URL, unlike the
     * request builders in this class.
     */
    protected Response getWithParams(String url, ArrayList<NameValuePair> params,
                            boolean authenticate) throws HttpException {

        return http.get(url, params, authenticate);
    }

    /**
     * Starts with an empty object so that, if Gson's output cannot be parsed, the request still
     * carries the token and mode added by sendLocation.
     */
    private JSONObject getLocationDetails(Loc location) {
        JSONObject locationObject = new JSONObject();
        try {
            Gson gson = new Gson();
            String gsonString = gson.toJson(location);
            locationObject = new JSONObject(gsonString);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return locationObject;
    }

    /**
     * Bag and bulk submissions build identical payloads with the same request mode and differ only
     * in transport. Bag posts the parameters; bulk sends them on the URL with get.
     */
    public CollectionResponse sendCollectionBag(CollectionNew collectionNew)
            throws HttpException {

        String responce = sendCollectionBag(getBaseURL(), collectionNew, true)
                .asJSONObject().toString();
        LogUtils.v("responce", responce);
        return (CollectionResponse) JSONParser.parseJSONResponse(
                new CollectionResponse(), responce);
    }

    public CollectionResponse sendCollectionBulk(CollectionNew collectionNew)
            throws HttpException {

        String responce = sendCollectionBulk(getBaseURL(), collectionNew, true)
                .asJSONObject().toString();
        LogUtils.v("responce", responce);
        return (CollectionResponse) JSONParser.parseJSONResponse(
                new CollectionResponse(), responce);
    }

    private Response sendCollectionBag(String url, CollectionNew collectionNew,
                                       boolean authenticate) throws HttpException {

        LogUtils.v("println", "byte array" + collectionNew.toString());
        JSONObject collection = new JSONObject();
        try {
            collection.put("confirmationby",
                    collectionNew.getConfirmationby());
            collection.put("confirmedon",
                    collectionNew.getConfirmedOn());
            collection.put("deviceid",
                    collectionNew.getDeviceId());
            collection.put("digisignature",
                    collectionNew.getDigisignature());
            collection.put("geo_lat", collectionNew.getGEO_lat());
            collection.put("geo_lng", collectionNew.getGEO_lng());
            collection.put("hceid", collectionNew.getHceID());
            collection.put("invoicests",
                    collectionNew.getInvoiceSts());
            collection.put("lapsetext",
                    collectionNew.getLapseText());
            collection.put("routeid", collectionNew.getRouteId());
            collection.put("userid", collectionNew.getUserId());
            // verifiedon comes from the timestamp ImaApplication keeps for each HCE id; when none
            // is stored, the literal "error" is sent. The value is also written back into
            // collectionNew, so the caller can see what was sent.
            String timeStamp = ImaApplication.getVerifiedOn(collectionNew
                    .getHceID());
            if (timeStamp != null) {
                collectionNew.setVerifiedon(timeStamp);
            } else {
                collectionNew.setVerifiedon("error");
            }
            collection
                    .put("verifiedon", collectionNew.getVerifiedon());
            collection.put("arr_bags", collectionNew.getArr_bags());
            collection.put("arr_totalbags",
                    collectionNew.getTotal_arr_bags());

            collection.put("authtoken", ImaApplication.getsession());
            collection.put("request_mode", Configuration.GET_API_SETCOLL);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", collection.toString()));
        LogUtils.v("println", "url is " + url);
        // Unlike the other requests, the URL stays bare here, and the parameters go only to post.
        return http.post(url, mParams, authenticate);
    }

    private Response sendCollectionBulk(String url, CollectionNew collectionNew,
                                        boolean authenticate) throws HttpException {

        LogUtils.v("println", "byte array" + collectionNew.toString());
        JSONObject collection = new JSONObject();
        try {
            collection.put("confirmationby",
                    collectionNew.getConfirmationby());
            collection.put("confirmedon",
                    collectionNew.getConfirmedOn());
            collection.put("deviceid",
                    collectionNew.getDeviceId());
            collection.put("digisignature",
                    collectionNew.getDigisignature());
            collection.put("geo_lat", collectionNew.getGEO_lat());
            collection.put("geo_lng", collectionNew.getGEO_lng());
            collection.put("hceid", collectionNew.getHceID());
            collection.put("invoicests",
                    collectionNew.getInvoiceSts());
            collection.put("lapsetext",
                    collectionNew.getLapseText());
            collection.put("routeid", collectionNew.getRouteId());
            collection.put("userid", collectionNew.getUserId());
            String timeStamp = ImaApplication.getVerifiedOn(collectionNew
                    .getHceID());
            if (timeStamp != null) {
                collectionNew.setVerifiedon(timeStamp);
            } else {
                collectionNew.setVerifiedon("error");
            }
            collection
                    .put("verifiedon", collectionNew.getVerifiedon());
            collection.put("arr_bags", collectionNew.getArr_bags());
            collection.put("arr_totalbags",
                    collectionNew.getTotal_arr_bags());

            collection.put("authtoken", ImaApplication.getsession());
            collection.put("request_mode", Configuration.GET_API_SETCOLL);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", collection.toString()));
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);
        // Here the same inputarr is also appended to the URL, as in the other get requests.
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        LogUtils.v("println", "url is " + urlStringBuffer.toString());
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    /**
     * Returns null if Gson's output cannot be parsed.
     */
    private JSONObject getSettingsDetails(SettingsToday settings) {
        JSONObject settingsObject = null;
        try {
            Gson gson = new Gson();
            String gsonString = gson.toJson(settings);
            settingsObject = new JSONObject(gsonString);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return settingsObject;
    }

    /**
     * Holds userid and type for the update check; getTerritoryHCEUpdate adds the token and mode.
     */
    private JSONObject getTerritoryUpdate(String id, String type) {
        JSONObject territoryUpdate = new JSONObject();
        try {
            territoryUpdate.put("userid", id);
            territoryUpdate.put("type", type);
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return territoryUpdate;
    }

    /**
     * Reads the credentials back from the client at call time, so the payload reflects the latest
     * setCredentials.
     */
    private JSONObject getIdAndPassword() {
        JSONObject loginObject = new JSONObject();
        try {
            loginObject.put("username", http.getmUserName());
            loginObject.put("password", http.getmPassword());
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return loginObject;
    }

    /**
     * Gson serializes ProfileEdit, and sendProfile adds the token and the profile-update mode.
     */
    public ProfileStatus updateProfile(ProfileEdit profileEdit)
            throws HttpException {
        return (ProfileStatus) JSONParser.parseJSONResponse(
                new ProfileStatus(),
                sendProfile(getBaseURL(), profileEdit, true).asJSONObject()
                        .toString());
    }

    /**
     * Sends userid, token and the server-time mode; JSONParser maps the reply into ServerTime.
     */
    public ServerTime timeUpdate(String userId) throws HttpException {
        return (ServerTime) JSONParser.parseJSONResponse(new ServerTime(),
                checkServerTime(baseURL, true, userId).asJSONObject()
                        .toString());
    }

    /**
     * JSON errors are logged, not thrown, and the returned list holds the vehicles parsed before
     * the failure. Example: three entries where the second lacks "vname" give a list with only the
     * first. A missing return_data gives an empty list.
     */
    public ArrayList<VehicleList> getVehicles(String userID)
            throws HttpException {
        JSONObject jsonObject;
        ArrayList<VehicleList> list = new ArrayList<VehicleList>();
        try {
            jsonObject = getVehiclesResponce(baseURL, true, userID)
                    .asJSONObject();

            for (int i = 0; i < jsonObject.getJSONArray("return_data").length(); i++) {
                VehicleList vehicleList = new VehicleList();

                vehicleList.setId(jsonObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("id"));
                vehicleList.setVname(jsonObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("vname"));
                list.add(vehicleList);
            }
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());

        }

        return list;
    }

    /**
     * Same partial-list behaviour as getVehicles. Each colour's image name comes from the "img"
     * key, and file_path starts empty because nothing is downloaded here.
     */
    public ArrayList<ColorList> getColorCodes(String userID)
            throws HttpException {
        JSONObject jsonObject;
        ArrayList<ColorList> list = new ArrayList<ColorList>();
        try {
            jsonObject = getColorCodeResponce(baseURL, true, userID)
                    .asJSONObject();

            for (int i = 0; i < jsonObject.getJSONArray("return_data").length(); i++) {
                ColorList colorList = new ColorList();

                colorList.setId(jsonObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("id"));
                colorList.setColor(jsonObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("color"));
                colorList.setCode(jsonObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("code"));
                colorList.setHex(jsonObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("hex"));
                colorList.setImage(jsonObject
                        .getJSONArray("return_data")
                        .getJSONObject(i).getString("img"));
                colorList.setFile_path("");
                list.add(colorList);
            }
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());

        }

        return list;
    }

    /**
     * Acts only when the "prof" preference is "0"; it defaults to "1", so with no stored value
     * nothing is sent. Once the server accepts the picture record (UpdateSts not "false"), the
     * flag is set back to "1" so the next call skips. The file at fileName is then copied into the
     * private imageDir under its own name, replacing any older copy there.
     */
    public void updateProfilePic(ProfilePic profilePic, String fileName)
            throws HttpException {


        String profPicStatus = ImaApplication.mPref.getString("prof", "1");
        if (profPicStatus.equals("0")) {
            ProfilePicStatus update = sendProfilePic(profilePic);
            LogUtils.d("status", update.toString());
            if (update != null
                    && !update.getUpdateSts().equals(
                    "false")) {
                ImaApplication.mPref.edit().putString("prof", "1").commit();
                if (new File(fileName).exists()) {
                    File file = new File(fileName);

                    try {
                        FileInputStream fileInput = new FileInputStream(file);
                        BufferedInputStream bufferedInput = new BufferedInputStream(
                                fileInput);
                        // The buffer starts at 50 bytes and grows as bytes are appended one at a
                        // time, so the whole file sits in memory before anything is written.
                        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(50);
                        int current = 0;

                        while ((current = bufferedInput.read()) != -1) {
                            byteArrayBuffer.append((byte) current);
                        }

                        // Keep a private copy of the uploaded picture
                        File directory = ImaApplication.mContext
                                .getDir("imageDir", Context.MODE_PRIVATE);
                        // Reading finishes before the output opens, so the copy still works when
                        // the source file already lies in imageDir.
                        file = new File(directory, file.getName());

                        FileOutputStream fileOutput = new FileOutputStream(
                                file);
                        fileOutput.write(byteArrayBuffer.toByteArray());
                        fileOutput.close();

                    } catch (FileNotFoundException e) {
                        LogUtils.e("Exception", e.getMessage());
                    } catch (IOException e) {
                        LogUtils.e("Exception", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the upload reply parses as JSON and its UpdateSts is "1", ignoring
     * case. Any exception, including a timeout or a non-JSON reply, is logged and yields false.
     */
    public boolean uploadImageToServer(String filePath, ProfilePic profilePic) {
        boolean uploaded = false;
        try {
            // The first client only supplies a params object. Those params are tuned and handed to
            // a second client, which performs the request.
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            HttpParams httpParameters = defaultHttpClient.getParams();
            httpParameters.setParameter("http.protocol.version",
                    HttpVersion.HTTP_1_1);
            // Connect and read timeouts are each 60 * 1000 = 60000 ms, one minute. TCP_NODELAY
            // turns off Nagle batching of small packets.
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters,
                    60 * 1000);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);

            defaultHttpClient = new DefaultHttpClient(httpParameters);

            HttpPost postRequest = new HttpPost(imageUploadUrl);
            MultipartEntity multiPartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            File file = new File(filePath);
            FileBody fileBody = new FileBody(file, "image/jpeg");

            // The multipart body has a text part "name" with value "uploadedfile" and a "file"
            // part sent as image/jpeg, whatever the file holds.
            multiPartEntity.addPart("name", new StringBody("uploadedfile"));
            multiPartEntity.addPart("file", fileBody);
            postRequest.setEntity(multiPartEntity);
            HttpResponse response = defaultHttpClient.execute(postRequest);
            HttpEntity resEntity = response.getEntity();

            String responceString = EntityUtils.toString(resEntity);


            JSONObject jobj = new JSONObject(responceString);
            // Called once the reply parses as JSON, before UpdateSts is checked, and on the
            // application's shared ImaSupport rather than this instance. Whether it sends anything
            // depends on the "prof" flag it checks.
            ImaApplication.mSupport.updateProfilePic(profilePic, filePath);
            LogUtils.d("Response:", response.getStatusLine() + "");
            if (jobj.getString("UpdateSts").equalsIgnoreCase("1")) {
                LogUtils.v(TAG, responceString);
                uploaded = true;
            }
            defaultHttpClient.getConnectionManager().shutdown();

        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }

        return uploaded;
    }


    /**
     * Same transport as uploadImageToServer, but to the signature URL, with the reply mapped by
     * Gson into SignatureResponse. Returns true only when its UpdateSts equals "1" exactly. A
     * reply Gson maps to null, or a null UpdateSts, ends in the catch and gives false.
     */
    public boolean uploadSignatureServer(String filePath) {
        LogUtils.v("sign", "uploadSignatureServer :" + filePath);
        boolean staus = false;
        try {

            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            HttpParams httpParameters = defaultHttpClient.getParams();
            httpParameters.setParameter("http.protocol.version",
                    HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters,
                    60 * 1000);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);

            defaultHttpClient = new DefaultHttpClient(httpParameters);

            HttpPost postRequest = new HttpPost(signatureUrl);
            MultipartEntity multiPartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            File file = new File(filePath);
            FileBody fileBody = new FileBody(file, "image/jpeg");

            multiPartEntity.addPart("name", new StringBody("uploadedfile"));
            multiPartEntity.addPart("file", fileBody);

            postRequest.setEntity(multiPartEntity);
            LogUtils.v("image_path", " post methed " + postRequest.getURI()
                    .toString());
            HttpResponse response = defaultHttpClient.execute(postRequest);
            HttpEntity resEntity = response.getEntity();

            String responceString = EntityUtils.toString(resEntity);
            LogUtils.d("response", responceString);
            SignatureResponse signResponse = new Gson().fromJson(responceString, SignatureResponse.class);

            if (signResponse.getUpdateSts().equals("1")) {

                staus = true;

            } else {
                staus = false;
            }
            defaultHttpClient.getConnectionManager().shutdown();


        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());

        }

        return staus;
    }

    /**
     * Marks the HCE's offline record as synced, deletes its bag rows, then removes the signature
     * file. Because deleteSign always reports true, the result is true whenever a file name other
     * than null, "" or "nofile" (in any case) is given, and false otherwise.
     */
    public static boolean deleteTempData(String fileName, String hceID, ImaDatabase mdb, String collectionMode, Context mcontext) {

        mdb.UpdateOfflineHceToSynckStatusTrue(hceID);
        deleteBags(hceID, mdb, mcontext);
        if (fileName != null && !fileName.equalsIgnoreCase("nofile") && !fileName.equalsIgnoreCase("")) {
            return deleteSign(fileName, mcontext);
        }
        return false;
    }

    private static boolean deleteSign(String fileName, Context mcontext) {
        File file = null;
        try {
            // getDir on the application context resolves, creating it if missing, the same private
            // imageDir used by the download and copy code.
            ContextWrapper cw = new ContextWrapper(mcontext.getApplicationContext());

            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            file = new File(directory.getAbsolutePath(), fileName);
            // A missing file only makes delete return false, which is logged; the method still
            // returns true.
            boolean deleted = file.delete();
            LogUtils.d("sign", " DELETE : " + fileName + deleted);
        } catch (Exception e) {
            LogUtils.d("exception", e + "");
        }
        return true;
    }


    /**
     * Deletes this HCE's synced bag rows through a new ImaDatabase opened on the given context;
     * its result is always false.
     */
    private static boolean deleteBags(String hceID, ImaDatabase mdb, Context context) {

        ImaDatabase imaDatabase = new ImaDatabase(context);


        imaDatabase.deletBagsSyncCompleted(hceID);

        return false;
    }

    /**
     * Gson serializes ProfilePic, which is sent with the profile-picture mode. JSONParser maps the
     * reply into ProfilePicStatus, whose UpdateSts updateProfilePic checks.
     */
    private ProfilePicStatus sendProfilePic(ProfilePic profilePic)
            throws HttpException {
        return (ProfilePicStatus) JSONParser.parseJSONResponse(
                new ProfilePicStatus(),
                sendProfilePic(getBaseURL(), profilePic, true).asJSONObject()
                        .toString());
    }

    private Response sendProfilePic(String url, ProfilePic profilePic,
                                    boolean authenticate) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);
        JSONObject jsonObject = getProfilePicDetails(profilePic);
        try {
            jsonObject.put("authtoken", ImaApplication.getsession());
            jsonObject.put("request_mode",
                    Configuration.GET_API_PROFILEPICUPLOAD);
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonObject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        LogUtils.d("url", urlStringBuffer.toString());
        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    private JSONObject getProfilePicDetails(ProfilePic profilePic) {
        JSONObject jObject = null;
        try {
            Gson gson = new Gson();
            String gsonString = gson.toJson(profilePic);
            jObject = new JSONObject(gsonString);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return jObject;
    }

    /**
     * No authtoken is added, so the request does not depend on a stored session. The raw JSON
     * reply is returned for the caller to read.
     */
    public JSONObject forgotPassword(Forgot forgot) throws HttpException,
            JSONException {
        return new JSONObject(sendForgotMail(getBaseURL(), forgot, true)
                .asJSONObject().toString());

    }

    private Response sendForgotMail(String url, Forgot forgot,
                                    boolean authenticate) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);
        JSONObject jObject = getForgotDetails(forgot);
        try {
            jObject.put("request_mode", Configuration.GET_API_NEWSENDPASSWORD);
        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jObject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        LogUtils.v("url", "FORGOTPASSWORD:" + urlStringBuffer.toString());
        return http.get(urlStringBuffer.toString(), mParams, authenticate);

    }

    private JSONObject getForgotDetails(Forgot forgot) {
        JSONObject jObject = null;
        try {
            Gson gson = new Gson();
            String gsonString = gson.toJson(forgot);
            jObject = new JSONObject(gsonString);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return jObject;
    }

    private Response sendProfile(String url, ProfileEdit profileEdit, boolean authenticate) throws HttpException {
        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        JSONObject profileObject = getProfileEditDetails(profileEdit);
        try {
            profileObject.put("authtoken", ImaApplication.getsession());
            profileObject.put("request_mode", Configuration.GET_API_PROFILEUPDATE);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", profileObject.toString()));
        buffer.append(URLEncodedUtils.format(mParams, "utf-8"));
        return http.get(buffer.toString(), mParams, authenticate);
    }

    private JSONObject getProfileEditDetails(ProfileEdit profileEdit) {
        JSONObject jObject = new JSONObject();
        try {
            Gson gson = new Gson();
            String gsonString = gson.toJson(profileEdit);
            jObject = new JSONObject(gsonString);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return jObject;
    }

    /**
     * Keeps the given order, and called with no pairs it returns an empty list. Each call builds a
     * new list that the caller may change.
     */
    public ArrayList<NameValuePair> createParams(
            BasicNameValuePair... nameValuePairs) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        for (BasicNameValuePair nameValuePair : nameValuePairs) {
            list.add(nameValuePair);
        }
        return list;
    }

    /**
     * The server-time, vehicle-list and bag-colour requests share this shape: userid, token and
     * their own request mode.
     */
    private Response checkServerTime(String url, boolean authenticate,
                                     String id) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("userid", id);
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode", Configuration.GET_API_SERVERTIME);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));

        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    private Response getVehiclesResponce(String url, boolean authenticate,
                                         String id) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("userid", id);
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode", Configuration.GET_API_VEHICLELIST);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));

        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    private Response getColorCodeResponce(String url, boolean authenticate,
                                          String id) throws HttpException {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(url);

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("userid", id);
            jsonobject.put("authtoken", ImaApplication.getsession());
            jsonobject.put("request_mode", Configuration.GET_API_BAGLIST);

        } catch (JSONException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        ArrayList<NameValuePair> mParams = createParams(new BasicNameValuePair(
                "inputarr", jsonobject.toString()));
        urlStringBuffer.append(URLEncodedUtils.format(mParams, "utf-8"));

        return http.get(urlStringBuffer.toString(), mParams, authenticate);
    }

    /**
     * Downloads the image into the private image directory; always returns null.
     */
    public Bitmap getBitmapFromURL(String src) {

        try {
            // src is appended to imageUrl without encoding, so a name with spaces or reserved
            // characters reaches the URL exactly as written.
            URL url = new URL(imageUrl + src);
            LogUtils.v("image_url", imageUrl + src);
            // openConnection and getInputStream block on the network, so on Android this must not
            // run on the main thread.
            InputStream is = url.openConnection().getInputStream();

            BufferedInputStream bufferedInput = new BufferedInputStream(is);
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(50);
            int current = 0;

            // Bytes are read one at a time into a growing buffer, so the whole image is held in
            // memory before anything is written; the stream is closed to free the connection.
            try {
                while ((current = bufferedInput.read()) != -1) {
                    byteArrayBuffer.append((byte) current);
                }
            } finally {
                bufferedInput.close();
            }

            File directory = ImaApplication.mContext.getDir("imageDir",
                    Context.MODE_PRIVATE);
            // The file keeps the name as given, '%' sequences included.
            File file = new File(directory, src);
            // Checked after the download and before any write. A name that resolves outside
            // imageDir, such as one containing "../", throws IOException; the catch below logs it,
            // and nothing is written.
            if (!isInsideDirectory(directory, file)) {
                throw new IOException("Invalid image name: " + src);
            }

            FileOutputStream fileOutput = new FileOutputStream(file);
            fileOutput.write(byteArrayBuffer.toByteArray());
            fileOutput.close();
            return null;

        } catch (MalformedURLException e) {
            LogUtils.e("Exception", e.getMessage());
        } catch (IOException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        return null;
    }

    /**
     * The separator appended to the base stops a sibling such as imageDir2 from matching as a
     * prefix. Example with base /d/app_imageDir/: a.png resolves to /d/app_imageDir/a.png and
     * passes, while ../a.png resolves to /d/a.png and fails. An empty name resolves to the
     * directory itself, which lacks the trailing separator and fails.
     */
    private static boolean isInsideDirectory(File directory, File file)
            throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns whatever the platform's content handler makes of the URL, often a stream. Malformed
     * addresses and I/O failures reach the caller.
     */
    public Object fetch(String address) throws MalformedURLException,
            IOException {
        URL url = new URL(address);
        return url.getContent();
    }
}
