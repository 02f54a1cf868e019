/*
 * Fetches category trees over HTTP. fetchCatTree builds a request path, and getFromWeb adds the
 * language, resolves the path against HOST_URL and sends a GET with a JSON Accept header and a
 * User-Agent header. The response body stream goes back to JsonSerializer, which parses it and
 * closes it. The project id, API key and header value are read once, when the single shared
 * instance is built.
 */
package de.mirorix.api;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.CatTree;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *
 * Class for access via HTTP to our web API
 *
 */


public class WebHelper {

    private static final String HOST_URL = "https://www.tourplatform.example/api/";

    // The one and only instance of this class
    private static WebHelper unique = null;

    private final String JSON_HEADER_TYPE = "Accept";
    private final String USERAGENT_HEADER_TYPE = "User-Agent";
    private final String JSON_HEADER = "application/json";

    private String projectId;
    private String apiKey;
    private JsonSerializer jsonSerializer;
    // This is the value for the USERAGENT_HEADER with which we will identify the App at our web API
    private final String USERAGENT_HEADER;


    private WebHelper() {
        // Both values come from string resources: the project id goes into the path or the query
        // in getFromWeb, and the key goes into the query built by fetchCatTree.
        projectId = MyApplication.getAppContext().getString(R.string.project_id);
        apiKey = MyApplication.getAppContext().getString(R.string.api_key);
        jsonSerializer = JsonSerializer.instance();
        USERAGENT_HEADER = WebUtils.getUserAgentHeaderValue(MyApplication.getAppContext());
    }

    /**
     * @return global instance of this class
     */
    protected static WebHelper instance() {
        if (unique == null) {
            unique = new WebHelper();
        }
        return unique;
    }

    protected CatTree fetchCatTree(CatTree.TreeType treeType, String language) throws IOException {

        String treeTypeString = treeType.name().toLowerCase();
        // Example for TOUR in language "de": the path becomes
        // "/category/tree/tour/pruned?type=json&key=K", and setLanguageInRequest then appends
        // "&lang=de" because a '?' is already present.
        String request = "/category/tree/" + treeTypeString + "/pruned?type=json&key=" + apiKey;
        InputStream inputStream = getFromWeb(request, language, AppProperties.DETAILLIST_CASE_CATEGORY);
        return jsonSerializer.deserializeFromStream(inputStream, CatTree.class);
    }


    /**
     * Returns null when the response has no entity or when the request fails with any of the
     * caught exceptions; the returned stream is left open for the caller to read and close.
     */
    private InputStream getFromWeb(String request, String language, int apptype) {
        request = WebUtils.setLanguageInRequest(request, language);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet;

        // The theme app puts the project id in the query. "/a?lang=de" with project "p" gives
        // HOST_URL + "a?lang=de&proj=p".
        if (apptype == AppProperties.DETAILLIST_CASE_THEMEAPP) {
            // Remove slash at start of request string if there is one
            if (request.startsWith("/")) {
                request = request.substring(1, request.length());
            }

            String requestString;

            // With no project id the request goes straight to HOST_URL, without any proj
            // parameter.
            if (projectId == null || projectId.equals("")){
                requestString =  HOST_URL + request;
            } else {
                // Chooses '&' or '?' so that the project id joins an existing query rather than
                // starting a second one.
                if (request.contains("?")) {
                    requestString = HOST_URL + request + "&proj=" + projectId;
                } else {
                    requestString = HOST_URL + request + "?proj=" + projectId;
                }
            }
            httpGet = new HttpGet(requestString);
            Log.d(getClass(), "getFromWeb: RequestString: " + requestString);
        } else {
            // Here the request keeps its leading '/', so project "p" gives HOST_URL +
            // "project/p/category/..."; because HOST_URL already ends with '/', the theme branch
            // strips that slash instead.
            String requestString = HOST_URL + "project/" + projectId + request;
            httpGet = new HttpGet(requestString);
            Log.d(getClass(), "getFromWeb: RequestString: " + requestString);
        }

        httpGet.addHeader(JSON_HEADER_TYPE, JSON_HEADER);
        httpGet.addHeader(USERAGENT_HEADER_TYPE, USERAGENT_HEADER);

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                return entity.getContent();
            }
        } catch (UnknownHostException e) {
            Log.d(getClass(), "getFromWeb: UnknownHostException catched");
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
