/*
 * Supplies the server addresses and request names the app uses. HOST comes from the ima.server
 * system property when it is set, otherwise from a built-in default. Every URL is HOST plus a
 * fixed path and is computed once, when the class is first loaded. The remaining strings are
 * request names, each equal to its own constant name.
 */
package com.melronor.ima.support;

public class Configuration {

    /**
     * Read once when the class is initialized, so setting ima.server later does not change any URL
     * built here. For example, with ima.server set to a host H, getUrl returns H followed by
     * /_imageapis/index.php?.
     */
    private static final String HOST = System.getProperty("ima.server", "https://media-host.example");

    /**
     * The trailing question mark leaves the URL ready for a query string to be appended.
     */
    private static String IMA_URL = HOST + "/_imageapis/index.php?";
    private static String IMA_WEBVIEW_URL = HOST + "/_imageapis/searchbag.php?";

    /**
     * This field is public and not final, so getBinImageUrl returns whatever value it holds at the
     * time of the call.
     */
    public static String BIN_IMAGES = HOST + "/apiuploads/img/";

    private static String IMA_IMAGEURL = HOST + "/apiuploads/ppf/";
    private static String IMA_IMAGEURL_UPLOAD = HOST + "/apiuploads/ppf/index.php/";

    private static String SIGNATURE_URL = HOST + "/apiuploads/sign/index.php";

    public static String getUrl() {
        return IMA_URL;
    }

    public static String getBinImageUrl() {
        return BIN_IMAGES;
    }


    public static String getWebViewUrl() {
        return IMA_WEBVIEW_URL;
    }


    public static String getImageUploadURL() {
        return IMA_IMAGEURL_UPLOAD;
    }


    public static String getImageURL() {
        return IMA_IMAGEURL;
    }

    public static String getSignatureURL() {
        return SIGNATURE_URL;
    }


    /**
     * mode holds request_mode and param holds inputarr; like the request names below, they are
     * public fields that callers read directly.
     */
    public static String mode = "request_mode";
    public static String param = "inputarr";

    public static String GET_API_HCELIST = "GET_API_HCELIST";
    public static String GET_API_TERRITORYLIST = "GET_API_TERRITORYLIST";
    public static String GET_API_VEHICLELIST = "GET_API_VEHICLELIST";
    public static String GET_API_BAGLIST = "GET_API_BAGLIST";
    public static String GET_API_SETCOLL = "GET_API_SETCOLL";
    public static String GET_API_UPDATE_DIGITALSIGN = "GET_API_UPDATE_DIGITALSIGN";
    public static String GET_API_SETROUTE = "GET_API_SETROUTE";
    public static String GET_API_LOGOUT = "GET_API_LOGOUT";
    public static String GET_API_NEWSENDPASSWORD = "GET_API_NEWSENDPASSWORD";
    public static String GET_API_NEWUPDATES_HCE_TERR = "GET_API_NEWUPDATES_HCE_TERR";

    public static final String GET_API_SERVERTIME = "GET_API_SERVERTIME";
    public static final String GET_API_SETLOCA = "GET_API_SETLOCA";
    public static final String GET_API_SYNC_OVER = "GET_API_SYNC_OVER";

    public static String GET_API_LOGINUSER = "GET_API_LOGINUSER";
    public static String GET_API_RESETPASS = "GET_API_RESETPASS";
    public static String GET_API_PROFILEPICUPLOAD = "GET_API_PROFILEPICUPLOAD";
    public static String GET_API_PROFILEUPDATE = "GET_API_PROFILEUPDATE";
    public static String GET_API_GETPROFILE = "GET_API_GETPROFILE";
}
