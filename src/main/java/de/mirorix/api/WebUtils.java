package de.mirorix.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.utils.Log;

/**
 * Utilities for the WebHelper.
 *
 *
 */
public class WebUtils {



    /**
     * Points a request URL at the server named by the system property "mirorix.server"
     * (for example http://127.0.0.1:8765): "scheme://host/path?query" becomes
     * "<server>/host/path?query". Without that property the URL is returned unchanged.
     *
     * @param url The URL the app is about to request
     * @return The URL to request
     */
    public static String rewriteUrl(String url) {
        final String server = System.getProperty("mirorix.server");
        if (server == null || server.length() == 0 || url == null || !url.contains("://")) {
            return url;
        }
        final String base = server.endsWith("/") ? server : server + "/";
        return base + url.substring(url.indexOf("://") + 3);
    }


    /**
     * Builds the user agent header value (app name, version, device, model, Android version, locale) for this app.
     *
     * @param context The context of the app
     *
     * @return This header value
     */
    protected static String getUserAgentHeaderValue(final Context context) {

        // Builds a value shaped like "AlpRegio 2.1 (device-model; Android 2.3 Gingerbread;
        // de_DE)".
        final String appname;
        if (AppProperties.isThemeApp()) {
            appname = "ThemenApp";
        } else {
            appname = "AlpRegio";
        }

        String versionname;
        try {
            // The ComponentName is used only to get this app's package name.
            final ComponentName comp = new ComponentName(context, WebHelper.class);
            final PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versionname = pinfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // should not happen
            versionname = "unknown version";
            e.printStackTrace();
        }

        // get device name
        String device = Build.DEVICE;
        // Null build fields are replaced with placeholder text, so the header never contains
        // "null" for these.
        if (device == null) {
            device = "unknown device";
        }

        // get model name
        String model = Build.MODEL;
        if (model == null){
            model = "unknown model";
        }

        // get api name
        String apiname;
        final int apilevel = Build.VERSION.SDK_INT;

        //give SDK levels readable names if possible
        if (apilevel == Build.VERSION_CODES.CUPCAKE){
            apiname = "Android 1.5 Cupcake";
        } else if (apilevel == Build.VERSION_CODES.DONUT){
            apiname = "Android 1.6 Donut";
        } else if (apilevel == Build.VERSION_CODES.ECLAIR){
            apiname = "Android 2.0 Eclair";
        } else if (apilevel == Build.VERSION_CODES.ECLAIR_0_1){
            apiname = "Android 2.0.1 Eclair";
        } else if (apilevel == Build.VERSION_CODES.ECLAIR_MR1){
            apiname = "Android 2.1 Eclair";
        } else if (apilevel == Build.VERSION_CODES.FROYO){
            apiname = "Android 2.2 Froyo";
        } else if (apilevel == Build.VERSION_CODES.GINGERBREAD){
            apiname = "Android 2.3 Gingerbread";
        } else if (apilevel == Build.VERSION_CODES.GINGERBREAD_MR1){
            apiname = "Android 2.3.3 Gingerbread";
        } else if (apilevel == Build.VERSION_CODES.HONEYCOMB){
            apiname = "Android 3.0 Honeycomb";
        } else {
            apiname = "Android 4.0 and above";
        }
        // Locale.toString gives forms like "de" or "de_DE".
        String lang = context.getResources().getConfiguration().locale.toString();

        // build header value
        return appname + " " + versionname + " (" + device + "-" + model + "; " + apiname + "; " + lang + ")";
    }


    /**
     * Adds the language to a web request.
     *
     * @param request The request to add the language parameter to
     * @param language A language ISO code (for example, 'en')
     * @return The modified request
     */
    protected static String setLanguageInRequest(String request, String language) {
        final String modifiedRequest;

        // There are three cases. With no '?', "?lang=" is appended. With a query but no "lang=",
        // "&lang=" is appended. Otherwise the existing code is overwritten.
        if (request.indexOf('?') == -1) {
            // if there is no ? yet we just append the parameter
            modifiedRequest = request.concat("?lang=" + language);
        } else if (!request.contains("lang=")) {
            modifiedRequest = request.concat("&lang=" + language);
        } else {
            // if not do it the hard way and replace the language code itself
            final int start = request.indexOf("lang=");
            final StringBuffer sb = new StringBuffer(request);
            // Exactly the two characters after "lang=" are replaced. "x?lang=de&a=1" with "en"
            // gives "x?lang=en&a=1", and a longer code is spliced in place of those two
            // characters.
            sb.replace(start + 5, start + 7, language);
            modifiedRequest = sb.toString();
        }

        Log.d(WebUtils.class, "setLanguageinRequest(): " + modifiedRequest);
        return modifiedRequest;
    }


}
