/*
 * Central data access for the app: it fetches category trees, tour and POI lists, region trees,
 * search results and images over HTTP, and caches them as JSON files in internal storage.
 * Gzip-compressed copies bundled under the ApiCache asset folder serve as the fallback for most
 * reads: the internal-storage file is tried first, then the asset. Request URLs are built from a
 * path plus the API key, a lang parameter and, in theme-app mode, a proj parameter. Most file
 * names carry the content language from getLanguage, so trees and lists are stored per language.
 * One lazily created instance holds the parsed category trees, the region tree and three
 * background threads; the region preloader fills the same field that getRegionTree reads, and each
 * updater thread runs at most one job at a time.
 */
package de.mirorix.alpregio.Churfranken;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.api.WebUtils;
import de.mirorix.objects.CatTree.TreeType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.utils.JSONAlphabetComparator;
import de.mirorix.utils.Log;
import de.mirorix.utils.TourOrPoiAlphabetComparator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAApi {

	/**
	 * Header name and value pairs are added to every request in recieveJSONObjectFromWeb and
	 * getFromWeb: Accept asks for JSON, and the User-Agent value comes from
	 * getUserAgentHeaderValue.
	 */
	private static final String headerType = "Accept";
	private String userAgentHeaderType = "User-Agent";
	private static final String header = "application/json";
	/**
	 * Base for requests outside theme-app mode; the project id and the request path are appended
	 * directly, so paths begin with '/'.
	 */
	private static final String hostUrl = "http://www.outdooractive.com/api/project/";
	/**
	 * Base for image requests, followed by width, height, an optional fit segment, the image id
	 * and a trailing t.
	 */
	private static final String imageUrl = "http://www.outdooractive.com/img/";
	/**
	 * Request for regionTree
	 */
	private static final String regionTreeDERequest = "/region/tree?territory=-1762293082529569188&key=";
	private static final String regionTreeATRequest = "/region/tree?territory=-1762856307360895394&key=";
	private static final String regionTreeCHRequest = "/region/tree?territory=-1762222713785391522&key=";

	/**
	 * Stuff für Themenapp
	 */
	private static final String themenAppHostUrl = "http://www.outdooractive.com/api/";
	/**
	 * Format with two %s slots; the icon methods pass the same category or topic into both.
	 */
	private static final String themenAppIconUrl = "http://res.oastatic.com/icons/mirorix/%s/maroon/%s.mapscreen.png";

	/**
	 * Requeststrings für Hauptkategorien
	 */
	private static final String treeTourenRequest1 = "/category/tree/tour/pruned?lang=";
	/**
	 * The tree requests are split around the language code, which updateAndSaveTourTree and
	 * updateAndSavePOITree insert between part 1 and part 2.
	 */
	private static final String treeTourenRequest2 = "&type=json&key=";
	private static final String treePOIsRequest1 = "/category/tree/poi/pruned?lang=";
	private static final String treePOIsRequest2 = "&type=json&key=";
	/**
	 * No lang parameter here; setLanguageInRequest appends one when the request is sent.
	 */
	private static final String treeTopTippsRequest = "/toptipps?display=verbose&type=json&key=";

	/**
	 * Dateinamen für Dateien im Internal Storage
	 */
	private static final String treeTourenFilename = "tourtree-full";
	/**
	 * Base names only; every reader and writer appends "-" and the language, e.g.
	 * tourtree-full-de.
	 */
	private static final String treePOIsFilename = "poitree-full";
	private static final String treeTopTippsFilename = "toptiptree-full";

	/**
	 * Für Offline-Version
	 */
	private static final String chMapTileListFilename = "maptileboundaries-ch";
	/**
	 * Asset files with this suffix sit under ApiCache/ and are read through a GZIPInputStream.
	 */
	public static final String apiCacheFileExtension = ".gz.ogg";

	/**
	 * Sessionsvariablen für die Kategorienbäume touren, pois und toptipps
	 */
	private JSONObject catTreeTouren;
	/**
	 * The three parsed trees are cached for the session. The getters load them lazily, and the
	 * setters can replace them; setting null makes the next getter call load the tree again from
	 * storage.
	 */
	private JSONObject catTreePOIs;
	private JSONObject catTreeTopTipps;
	private Context context;
	/**
	 * Background workers: the preloader fills regionTree, and the two updater references let
	 * updateCategoryOids and updateThemeOids refuse a new job while the previous one is alive.
	 */
	private Thread regionTreePreLoaderThread;
	private Thread oidsCategoryUpdaterThread;
	private Thread oidsThemeUpdaterThread;

	/**
	 * Built once by getUserAgentHeaderValue and reused for every request.
	 */
	private String userAgentHeaderValue;

	private static OAApi unique = null;
	private String projectId = null;
	private String apiKey;
	/**
	 * Both come from resources. With the fallback off, entries with a null or empty title are
	 * dropped when lists are read; allowed_content_language is searched for the system language in
	 * getLanguage.
	 */
	private boolean language_fallback;
	private String allowed_content_language;

	/**
	 * Returns the one shared instance, creating it on the first call from the application context
	 * of c; later calls ignore the context they pass.
	 */
	public static OAApi instance(Context c) {
		if (unique == null) {
			unique = new OAApi(c.getApplicationContext());
		}
		return unique;
	}

	/**
	 * Reads the project id, API key, language fallback switch and allowed language codes from app
	 * resources once; they stay fixed for the life of the instance.
	 */
	private OAApi(Context context) {
		this.context = context;
		projectId = context.getResources().getString(R.string.project_id);
		apiKey = context.getResources().getString(R.string.api_key);
		this.language_fallback = context.getResources().getBoolean(R.bool.use_language_fallback);
		this.allowed_content_language = context.getResources().getString(R.string.allowed_content_language_codes);

	}

	/**
	 * Loads tourtree-full-<language> from internal storage and falls back to the bundled asset
	 * only when that file is missing; a parse or other error leaves the field null, so the next
	 * call tries again. The cache is not keyed by language, so a tree loaded once keeps being
	 * returned after a language change until setCatTreeTouren(null) is called.
	 */
	public synchronized JSONObject getCatTreeTouren() {
		if (this.catTreeTouren == null) {
			try {
				this.catTreeTouren = recieveJSONObjectFromInternalStorage(treeTourenFilename+"-"+getLanguage());
			} catch (FileNotFoundException e) {
				this.catTreeTouren = receiveJSONObjectFromFile(treeTourenFilename+"-"+getLanguage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.catTreeTouren;
	}

	/**
	 * Same lookup as getCatTreeTouren, for the POI tree file poitree-full-<language>.
	 */
	public synchronized JSONObject getCatTreePOIs() {
		if (this.catTreePOIs == null) {
			try {
				this.catTreePOIs = recieveJSONObjectFromInternalStorage(treePOIsFilename+"-"+getLanguage());
			} catch (FileNotFoundException e) {
				this.catTreePOIs = receiveJSONObjectFromFile(treePOIsFilename+"-"+getLanguage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.catTreePOIs;
	}

	/**
	 * Same lookup, for toptiptree-full-<language>, the file written by updateAndSaveTopTippsTree.
	 */
	public synchronized JSONObject getCatTreeTopTipps() {
		if (this.catTreeTopTipps == null) {
			try {
				this.catTreeTopTipps = recieveJSONObjectFromInternalStorage(treeTopTippsFilename+"-"+getLanguage());
			} catch (FileNotFoundException e) {
				this.catTreeTopTipps = receiveJSONObjectFromFile(treeTopTippsFilename+"-"+getLanguage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.catTreeTopTipps;
	}

	/**
	 * Erstellt Request, Json-Objekt für übergebene OIS-Liste
	 */
	public JSONObject getObjectsDataForListFromWeb(final String idListe) {
			// Fetches the list display for the objects whose ids are joined by commas in idListe;
			// returns null when the request or parsing fails.
			String request = "/oois/" + idListe + "?display=list&key="+apiKey;
			return recieveJSONObjectFromWeb(request);
	}
	
	/**
	 * Paging limit für OIS-Anfrage wurde auf 20 gesetzt
	 */
	public String[] createObjectsRequestString(int parentCategory,
			int category, TreeType treeType) {
		// Resolves the category id from the two tree indexes, fetches its id list, then packs the
		// ids into comma-joined strings of at most 20 each. For 45 ids, parts = 45/20+1 = 3,
		// giving 20, 20 and 5 ids; exactly 40 ids also give 3 parts, the last one empty, and no
		// data gives one empty string. A null list returns null, and a JSON error mid-loop leaves
		// the later parts null.
		JSONObject datalist = getObjectsIDDataListFromWeb(parentCategory, category,
				treeType);
		String[] listArray = null;
		if (datalist != null) {
			try {
				JSONArray data = datalist.getJSONArray("data");
				int parts = data.length() / 20 + 1;
				listArray = new String[parts];
				StringBuilder helpBuilder = new StringBuilder();
				for (int j = 0; j < parts; j++) {
					for (int i = j * 20; i < data.length() && i < (j + 1) * 20; i++) {
						helpBuilder.append(data.getJSONObject(i).getString("id"));
						// A comma follows each id except the last one overall and the last one of
						// its block of 20, so no string ends with a comma.
						if (i < data.length() - 1 && i < (j + 1) * 20 - 1) {
							helpBuilder.append(",");
						}
					}
					listArray[j] = helpBuilder.toString();
					helpBuilder = new StringBuilder();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return listArray;
	}
/**
 * Update der Liste der TopTipps
 * @return
 * true bei tippcategorien und tipps upaded sonst false
 */
	public boolean updateAndSaveTopTippsTree() {
		// Fetches the top-tip list, keeps only tags that carry a data array, and stores a reduced
		// tree of {id, name} entries under category. It then downloads each tag's objects. The
		// return value is only the result of that object download: it stays false when the fetch
		// or a JSON step fails. The cached catTreeTopTipps field is not reset.
		Log.e(getClass(), "Updating toptipstree ... ");
		boolean updateAndSaveTopTippsOids = false;
		HashMap<String, String> requests = new HashMap<String, String>();
		StringBuffer idListe = new StringBuffer();
		JSONObject topTippsTree = recieveJSONObjectFromWeb(treeTopTippsRequest + apiKey);
		if (topTippsTree != null) {
			try {
				JSONArray tag = topTippsTree.getJSONArray("tag");
				JSONArray treeCats = new JSONArray();
				JSONObject cat;
				JSONArray data;
				for (int j = 0; j < tag.length(); j++) {
					cat = tag.getJSONObject(j);
					data = cat.optJSONArray("data");
					if (data != null) {
						// Id-Liste für jede Kategorie neu aufbauen
						idListe.setLength(0);
						for (int i = 0; i < data.length(); i++) {
							idListe.append(data.getJSONObject(i).getString(
									"id"));
							if (i < data.length() - 1) {
								idListe.append(",");
							}
						}
						String id = cat.getString("id");
						// Maps each tag id to its comma-joined object ids; a repeated tag id keeps
						// only the last list.
						requests.put(id, idListe.toString());
						JSONObject treeCat = new JSONObject();
						treeCat.put("id", id);
						// The tag's title is stored under name, the key the tree lookups in this
						// class read.
						treeCat.put("name", cat.getString("title"));
						treeCats.put(treeCat);
					}
				}
				JSONObject catTreeTopTipps = new JSONObject();
				catTreeTopTipps.put("category", treeCats);

				// The tree file is written before the objects are fetched, so a failed object
				// download still leaves the new tree in storage.
				writeJSONToInternalStorage(treeTopTippsFilename+"-"+getLanguage(),
						Context.MODE_PRIVATE, catTreeTopTipps.toString()
								.getBytes());
				Log.e(getClass(), "toptiptree update successful");
				updateAndSaveTopTippsOids = this.updateAndSaveTopTippsOids(requests);
				Log.e(getClass(),
						"toptip-oids update: " + updateAndSaveTopTippsOids);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return updateAndSaveTopTippsOids;
	}

	/**
	 * 
	 * @param request
	 *            Request des Baums kommt von buildRequestStringForThemenApp, Paging limit für OIS-Anfrage == 20
	 * @return erstellt String aus Ois-elementen für OIS_Anfrage
	 */
	public String[] createObjectsRequestStringForThemenApp(final String request) {
		// Uses the same paging as createObjectsRequestString, but for a ready request string from
		// buildRequestStringForThemenApp. The ids of the response's data array are split into
		// comma-joined blocks of up to 20, e.g. 21 ids give two strings of 20 and 1.
		JSONObject datalist = recieveJSONObjectFromWeb(request);
		String[] listArray = null;
		if (datalist != null) {
			try {
				JSONArray data = datalist.getJSONArray("data");
				int parts = data.length() / 20 + 1;
				listArray = new String[parts];
				StringBuilder helpBuilder = new StringBuilder();
				for (int j = 0; j < parts; j++) {
					for (int i = j * 20; i < data.length() && i < (j + 1) * 20; i++) {
						helpBuilder.append(data.getJSONObject(i).getString("id"));
						if (i < data.length() - 1 && i < (j + 1) * 20 - 1) {
							helpBuilder.append(",");
						}
					}
					listArray[j] = helpBuilder.toString();
					helpBuilder = new StringBuilder();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return listArray;
	}

	/**
	 * 
	 * @param categoryId
	 *            nötig um richtige Icon-Url rauszusuchen
	 * @param touren
	 *            Touren Baum oder POI Baum?
	 * @return IconUrl für übergebene categoryId
	 */
	public String getIconUrl(String categoryId, boolean touren) {
		// Searches only the second level of the chosen tree, the categories inside each top-level
		// category, and returns the iconMapUrl of the first match; top-level ids never match.
		// Returns null when the tree is not loaded, the id is absent or a node lacks an expected
		// key.
		String iconUrl = null;
		try {
			JSONArray cats;
			if (touren) {
				JSONObject tree = getCatTreeTouren();
				if (tree == null)
					return null;
				cats = tree.getJSONArray("category");
			} else {
				JSONObject tree = getCatTreePOIs();

				if (tree == null)
					return null;
				cats = tree.getJSONArray("category");
			}
			for (int i = 0; i < cats.length(); i++) {
				JSONArray catsCats = cats.getJSONObject(i).getJSONArray(
						"category");
				for (int j = 0; j < catsCats.length(); j++) {
					JSONObject tmp = catsCats.getJSONObject(j);
					if (tmp.getString("id").equals(categoryId)) {
						Log.d(getClass(),
								"getIconUrl(): iconUrl found in tree");
						iconUrl = tmp.getString("iconMapUrl");
						return iconUrl.replace('\\', '\0');
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return iconUrl;
	}

	/**
	 * 
	 * @param category
	 *            Name der Kategorie
	 * @param categoryId
	 *            id der Kategorie
	 * @param treeType
	 *            POI oder Tourenbaum
	 * @return PositionsArray des Items UnterItem,HauptItem
	 */
	public int[] getPositionInTree(String category, String categoryId,
			TreeType treeType) {
		// Returns {childIndex, parentIndex}. A matching top-level category gives {-1, i}, a match
		// at the second level gives {j, i}, no match gives {-1, -1}, and TOPTIP gives null. Either
		// name or id may match, and a parent is checked before its children, so for a tree
		// [A:[B,C]] and category C the result is {1, 0}.
		Log.d(getClass(), "getPositionInTree category = " + category);
		Log.d(getClass(), "getPositionInTree categoryId = " + categoryId);
		int[] toReturn = new int[2];
		toReturn[0] = -1;
		toReturn[1] = -1;
		JSONArray cats;
		try {
			if (treeType == TreeType.TOUR) {
				cats = getCatTreeTouren().getJSONArray("category");
			} else if (treeType == TreeType.POI) {
				cats = getCatTreePOIs().getJSONArray("category");
			} else {
				Log.e(getClass(),
						"getPositionInTree() illegal argument: treeType == TOPTIP");
				return null;
			}
			JSONObject parentCat;
			JSONArray catsCats;
			for (int i = 0; i < cats.length(); i++) {
				parentCat = cats.optJSONObject(i);
				if (cats != null) {
					if (parentCat.optString("name", "").equals(category)
							|| parentCat.optString("id", "").equals(categoryId)) {
						toReturn[1] = i;
						toReturn[0] = -1;
						Log.d(getClass(), "getPositionInTree, cats!=null "
								+ toReturn[0] + ", " + toReturn[1]);
						return toReturn;
					}
					catsCats = parentCat.optJSONArray("category");
					if (catsCats != null) {
						JSONObject cat;
						for (int j = 0; j < catsCats.length(); j++) {
							cat = catsCats.getJSONObject(j);
							if (cat != null) {
								if (cat.optString("name", "").equals(category)
										|| cat.optString("id", "").equals(
												categoryId)) {
									toReturn[1] = i;
									toReturn[0] = j;
									Log.d(getClass(),
											"getPositionInTree, cats!=null "
													+ toReturn[0] + ", "
													+ toReturn[1]);
									return toReturn;
								}

							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(getClass(), "getPositionInTree, cats==null " + toReturn[0] + ", "
				+ toReturn[1]);
		return toReturn;
	}

	/**
	 * 
	 * @param parentCategory
	 *            des Baums
	 * @param category
	 *            des Baums
	 * @param treeType
	 *            Tour, POI oder TopTipp
	 * @return Caetgory aus Baum parentCategory,category
	 */
	public String getCategoryID(int parentCategory, int category,
			TreeType treeType) {
		// Resolves the id at [parentCategory][category]. For TOPTIP the tree has a single level,
		// so parentCategory is ignored and category indexes the tree's category array directly.
		// Out-of-range indexes or missing keys return null.
		JSONObject cat;
		String catId = null;
		try {
			if (treeType == TreeType.TOUR) {
				JSONArray cats = getCatTreeTouren().getJSONArray("category");
				cat = cats.getJSONObject(parentCategory);
			} else if (treeType == TreeType.POI) {
				JSONArray cats = getCatTreePOIs().getJSONArray("category");
				cat = cats.getJSONObject(parentCategory);
			} else {
				cat = getCatTreeTopTipps();
			}
			JSONArray catsCats = cat.getJSONArray("category");
			catId = catsCats.getJSONObject(category).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return catId;
	}

	/**
	 * @return Hilfsmethode um in der MainActivity Tourenbaum zu updaten
	 */
	public boolean updateAndSaveTourTree() {
		// Downloads the pruned tour tree for the current language and stores its text under
		// tourtree-full-<language>; false means the request returned nothing. A tree already
		// loaded into catTreeTouren stays in use until setCatTreeTouren replaces it.
		boolean saved = false;
		String language = this.getLanguage();
		
		JSONObject jsonToSave = recieveJSONObjectFromWeb(treeTourenRequest1 + language + treeTourenRequest2 + apiKey);
		if (jsonToSave != null) {
			writeJSONToInternalStorage(treeTourenFilename+"-"+getLanguage(),
					Context.MODE_PRIVATE, jsonToSave.toString().getBytes());
			saved = true;
		}
		return saved;
	}

	/**
	 * @return Hilfsmethode um in der MainActivity POI-Baum zu updaten
	 */
	public boolean updateAndSavePOITree() {
		// Same as updateAndSaveTourTree, for the POI tree and its file.
		boolean saved = false;
		String language = this.getLanguage();
		JSONObject jsonToSave = recieveJSONObjectFromWeb(treePOIsRequest1 + language
				+ treePOIsRequest2 + apiKey);
		if (jsonToSave != null) {
			writeJSONToInternalStorage(treePOIsFilename+"-"+getLanguage(),
					Context.MODE_PRIVATE, jsonToSave.toString().getBytes());
			saved = true;
		}
		return saved;
	}

	/**
	 * HashMap in der für jede Categorie der entsprechende Request steht. Diese werden eins nach dem anderen aufgerufen,
	 * so dass für jede categorie einzelne Aufrufe durchgeführt werden
	 */
	private boolean updateAndSaveTopTippsOids(HashMap<String, String> requests)
			throws JSONException {
		// For each category id in the map, fetches the list data of its objects, flattens each
		// entry with prepareJSONToSave, sorts them with JSONAlphabetComparator and writes
		// oids-<language>-<category>. The first failed request returns false and leaves the
		// categories already written in place. The HashMap gives no fixed order of categories.
		if (requests != null) {
			Set<String> categories = requests.keySet();
			for (String category : categories) {
				JSONObject data = getObjectsDataForListFromWeb(requests
						.get(category));
				if (data == null) {
					return false;
				}
				boolean touren = false;
				JSONArray oids;
				try {
					// A response carries either a poi array or a tour array: a missing poi array
					// switches to tour mode, and a response with neither throws out of the method.
					oids = data.getJSONArray("poi");
				} catch (JSONException e) {
					oids = data.getJSONArray("tour");
					touren = true;
				}
				JSONArray arrayToSave = new JSONArray();
				ArrayList<JSONObject> arrayToSort = new ArrayList<JSONObject>();
				JSONObject toSave;
				for (int j = 0; j < oids.length(); j++) {
					toSave = prepareJSONToSave(oids, touren, j);
					arrayToSort.add(toSave);
				}

				Collections.sort(arrayToSort, new JSONAlphabetComparator());
				for (JSONObject json : arrayToSort) {
					arrayToSave.put(json);
				}
				this.writeJSONToInternalStorage("oids-" + getLanguage()+"-"+category,
						Context.MODE_PRIVATE, arrayToSave.toString().getBytes());
				arrayToSort.clear();
			}
		} else {
			return false;
		}
		return true;
	}

	private JSONObject getObjectsIDDataListFromWeb(int parentCategory,
			int category, TreeType treeType) {
		// Looks up the category id at the given tree indexes and asks for its tours or POIs;
		// TOPTIP and any lookup error return null.
		JSONArray cats = null;
		JSONObject object = null;
		try {
			if (treeType == TreeType.TOUR) {
				cats = getCatTreeTouren().getJSONArray("category");
			} else if (treeType == TreeType.POI) {
				cats = getCatTreePOIs().getJSONArray("category");
			} else {
				return object;
			}

			JSONArray catsCats = cats.getJSONObject(parentCategory)
					.getJSONArray("category");
			String catId = catsCats.getJSONObject(category).getString("id");
			
			String request = null;
			if (treeType == TreeType.TOUR) {
				request = "/category/" + catId + "/tours?key="+apiKey;
			} else if (treeType == TreeType.POI) {
				request = "/category/" + catId + "/pois?key="+apiKey;
			}
			object = recieveJSONObjectFromWeb(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Gibt ein JSONObject (null bei Fehler) zurück für den übergebenen Request
	 */
	private JSONObject recieveJSONObjectFromWeb(String request) {
		// Every request gets the current language before the host prefix and any proj parameter
		// are added; see setLanguageInRequest.
		request = setLanguageInRequest(request);
			DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet;
		// In theme-app mode the path goes after themenAppHostUrl without its leading slash, and
		// the project is passed as a proj parameter; otherwise the project id becomes part of the
		// path after hostUrl. With project P, "/oois/1?key=K&lang=de" becomes themenAppHostUrl +
		// "oois/1?key=K&lang=de&proj=P".
		if(AppProperties.isThemeApp()){
			if (request.startsWith("/")) {
				request = request.substring(1, request.length());
			}
			if (projectId != null && !projectId.equals("")) {
				if(request.contains("?")){
					request = themenAppHostUrl + request + "&proj=" + projectId;
				}else{
					request = themenAppHostUrl + request + "?proj=" + projectId;
				}				
			} else {
				request = themenAppHostUrl + request;
			}
			 httpGet = new HttpGet(WebUtils.rewriteUrl(request));
			Log.d(getClass(), "receiveJSONObjectFromWeb: RequestString: "+request);
		} else {
			Log.d(getClass(), "Request: " + hostUrl + projectId + request);
			 httpGet = new HttpGet(WebUtils.rewriteUrl(hostUrl + projectId + request));
			Log.d(getClass(), "receiveJSONObjectFromWeb: RequestString: "+hostUrl+projectId+request);
		}
		httpGet.addHeader(headerType, header);
		httpGet.addHeader(userAgentHeaderType, getUserAgentHeaderValue());
		try {
			// The whole body is read line by line and joined without line breaks before parsing.
			// JSON allows raw line breaks only as whitespace outside strings, so joining the lines
			// keeps the content the same.
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
					InputStream inputstream = entity.getContent();
					InputStreamReader inputstreamReader = new InputStreamReader(
							inputstream);
					BufferedReader breader = new BufferedReader(
							inputstreamReader);
					StringBuilder sbuilder = new StringBuilder();
					String line = null;
					while ((line = breader.readLine()) != null) {
						sbuilder.append(line);
					}
					JSONObject object = new JSONObject(sbuilder.toString());
					inputstream.close();
					inputstreamReader.close();
					breader.close();
					// The client is shut down here after a successful parse; each call creates its
					// own client.
					httpGet.abort();
					entity.consumeContent();
					httpClient.getCookieStore().clear();
					httpClient.getConnectionManager().shutdown();
					Log.d(getClass(), "recieveJSONObjectFromWeb: Request erfolgreich");
					return object;
			}
		} catch (UnknownHostException e) {
			Log.d(getClass(), "recieveJSONObjectFromWeb: UnknownHostException catched");
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(getClass(), "recieveJSONObjectFromWeb: Recieved null from server");
			return null;
		}
		return null;
	}

	/**
	 * 
	 * @param imageId
	 *            Id des Bildes
	 * @param width
	 * @param height
	 * @param fit
	 * @return Drawable des Bildes
	 */
	@Deprecated
	public Drawable receiveDrawableWithIdFromWeb(String imageId, int width,
			int height, boolean fit) {
		// Deprecated variant of receiveBitmapWithIdFromWeb_safe that decodes the image at full
		// size; any exception while building or opening the URL returns null.
		InputStream istream;
		try {
			String request;
			if (fit) { // fit="/fit"
				request = imageUrl + "/" + width + "/" + height + "/" + "fit/"
						+ imageId + "/t";
			} else {
				request = imageUrl + "/" + width + "/" + height + "/" + "/"
						+ imageId + "/t";
			}
			URL url = new URL(WebUtils.rewriteUrl(request));
			istream = (InputStream) url.getContent();
		} catch (Exception e) {
			return null;
		}
		return Drawable.createFromStream(istream, imageId);
	}

	/**
	 * 
	 * @param imageId
	 *            Id des Bildes
	 * @param width
	 * @param height
	 * @param fit
	 * @return Bitmap des Bildes, beim Dekodieren herunterskaliert
	 */
	public Bitmap receiveBitmapWithIdFromWeb_safe(String imageId, int width,
			int height, boolean fit) {
		// Builds the same image URL as receiveDrawableWithIdFromWeb, then opens it twice. The
		// first stream only reads the image size; the second decodes with a power-of-two sample
		// size, so the bitmap is not much larger than the larger requested side. Any exception
		// yields null.
		Bitmap bm = null;
		try {
		
			String request;
			if (fit) { // fit="/fit"
				request = imageUrl + "/" + width + "/" + height + "/" + "fit/"
						+ imageId + "/t";
			} else {
				request = imageUrl + "/" + width + "/" + height + "/" + "/"
						+ imageId + "/t";
			}
			URL url = new URL(WebUtils.rewriteUrl(request));
			InputStream istream = (InputStream) url.getContent();
			if (istream == null) {
				return null;
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istream, null, o);
			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE;
			// The larger requested side is the target. For a 1000x800 image and a request of
			// 200x150, halving goes to 500x400 and then 250x200 and stops there, so scale is 4.
			if (width > height) {
				REQUIRED_SIZE = width;
			} else {
				REQUIRED_SIZE = height;
			}
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halving continues while both halves still reach the target, so an image is never
			// scaled below the target on either side.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// inPurgeable lets older Android versions drop the pixel memory under pressure; newer
			// versions ignore it.
			o2.inPurgeable = true;
			InputStream istream2 = (InputStream) url.getContent();
			if (istream2 == null) {
				return null;
			}
			bm = BitmapFactory.decodeStream(istream2, null, o2);
		} catch (Exception e) {

		}
		return bm;
	}

	/**
	 * 
	 * @param filename
	 * @return Erzeugt JSONObjekte aus den übergebenen Stream
	 */
	public JSONObject receiveJSONObjectFromFile(String filename) {
		// Reads ApiCache/<filename> plus the .gz.ogg suffix from the app assets, gunzips it and
		// parses it as one JSON object; a missing asset or a parse error returns null.
		BufferedReader breader;
		StringBuilder sbuilder;
		String line;
		JSONObject object = null;
		try {
			breader = new BufferedReader(new InputStreamReader(
					new GZIPInputStream(context.getAssets().open(
							"ApiCache/" + filename + apiCacheFileExtension))));
			sbuilder = new StringBuilder();
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			object = new JSONObject(sbuilder.toString());
			breader.close();
		} catch (IOException e) {
			e.printStackTrace();
			object = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Methode um Icons für die Map zu bekommen. Benutze icons im Cache-Verzeichnis, 
	 * falls nicht vorhanden nimm Icons aus dem ApiCache-Ordner,
	 * falls nicht vorhanden nimm icons aus dem Web,
	 * schreibe icons anschließend in das Cache-Verzeichnis
	 */
		public Drawable recieveMapIcon_old(String category, boolean touren,
			String iconMapUrl, String fallbackObjectId, int apptype) {
		// Icon lookup goes first to the icon-<category> file in the cache directory, then to the
		// same name under ApiCache in the assets, then to the web. Only a web download is written
		// back to the cache, and only for a non-empty category. The found bitmap is scaled by 1.2
		// times the screen density before it is wrapped in a drawable.
		Bitmap bm;
		try {
			File in = new File(context.getCacheDir(), "icon-" + category);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
			Log.d(getClass(), "recieveMapIcon(): icon from cache.");
		} catch (IOException e) {
			Log.d(getClass(),
					"recieveMapIcon(): icon not in cache -> icon from apicache ");
			try {
				bm = BitmapFactory.decodeStream(context.getAssets().open(
						"ApiCache/icon-" + category));
			} catch (IOException e1) {
				Log.v(getClass(),
						"recieveMapIcon(): icon not in apicahce -> icon from web");
				if (iconMapUrl != null) {
					// An explicit URL wins. Otherwise theme apps use the icon template and other
					// apps the category's iconMapUrl from the trees; if that is unknown, the icon
					// URL of the fallback object is looked up with a minimal data request.
					bm = recieveBitmapFromWeb_old(iconMapUrl);
				} else {
					String request;
					if (apptype == AppProperties.DETAILLIST_CASE_THEMEAPP) {
						 request = String.format(
								themenAppIconUrl, category, category);
					} else {
						request = getIconUrl(category, touren);
					}
					if (request == null && fallbackObjectId != null) {
						ArrayList<TourOrPoi> wrapper = getMinimalDataGsonsFromWeb(
								fallbackObjectId, 1);
						if (wrapper != null && wrapper.size() > 0) {
							request = wrapper.get(0).getIconMapUrl();
						}
					}
					bm = recieveBitmapFromWeb_old(request);
				}

				if (bm != null && category != null && !category.equals("")) {
					try {
						File out = new File(context.getCacheDir(), "icon-"
								+ category);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value of 100 is ignored.
						boolean test = bm
								.compress(CompressFormat.PNG, 100, fos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
						Log.d(getClass(), "recieveMapIcon(): icon saved? = "
								+ test);
					} catch (IOException e11) {
						Log.e(getClass(), "recieveMapIcon(): Speicherfehler "
								+ e11.getMessage());
					}
				}
			}
		}
		
		// For a 40x40 icon on a density 2.0 screen, each side becomes 40*1.2 = 48, then 48*2 + 0.5
		// = 96.5. The matrix therefore scales by 96.5/40 = 2.4125, and the drawable is about 96
		// pixels wide. The source bitmap is recycled afterwards.
		BitmapDrawable drawable = null;
		if(bm!=null){
			// Get the screens density scale
			float scale = context.getResources().getDisplayMetrics().density;
			// Get the original size
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Calculate the max changes
			float newWidth = width * ( 1.2f );
			float newHeight = height * ( 1.2f );
			
			// Calculate the new size based on the scale
			newWidth = ( newWidth * scale + 0.5f);
			newHeight = ( newHeight * scale + 0.5f);    
			
			// Create a matrix to scale & run a bitmap transformation
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
	
			// Create the new bitmap object
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	
			// Create and return the Drawable
			drawable = new BitmapDrawable(context.getResources(), resizedBitmap);
	
			// Recycle the original bitmap to free its memory
			bm.recycle();
		}	

	
		return drawable;
	}
	
	/**
	 * Downloads and decodes the image at requestUrl at full size; a null URL or any error gives
	 * null.
	 */
	public Bitmap recieveBitmapFromWeb_old(String requestUrl) {
	
		Bitmap bitmap = null;
		if (requestUrl != null) {
	
			try {
				Log.d(getClass(), "recieveBitmapFromWeb(): RequestUrl: "
						+ requestUrl);
				URL url = new URL(WebUtils.rewriteUrl(requestUrl));
				InputStream istream = (InputStream) url.getContent();
				bitmap = BitmapFactory.decodeStream(istream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Same cache, asset and web chain as recieveMapIcon_old, without the fallback object lookup. A
	 * null category becomes the empty string, so its cache file is icon- with nothing after it.
	 * Every web download is saved, and downloads go through receiveBitmapIconFromWeb, which
	 * subsamples large images. The result is scaled by 1.2 times density as in the old variant.
	 */
	public Drawable recieveMapIcon(String category, boolean touren,
			String iconMapUrl, int apptype) {
		if( category == null) {
			category = "";
		}
		Bitmap bm;
		try {
			File in = new File(context.getCacheDir(), "icon-" + category);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			try {
				bm = BitmapFactory.decodeStream(context.getAssets().open(
						"ApiCache/icon-" + category));
			} catch (IOException e1) {
				if (iconMapUrl != null) {
					bm = receiveBitmapIconFromWeb(iconMapUrl);
				} else {
					String request;
					if (apptype == AppProperties.DETAILLIST_CASE_THEMEAPP) {
						 request = String.format(
								themenAppIconUrl, category, category);
					} else {
						request = getIconUrl(category, touren);
					}
					bm = receiveBitmapIconFromWeb(request);
				}

				if (bm != null) {
					try {
						File out = new File(context.getCacheDir(), "icon-"
								+ category);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(CompressFormat.PNG, 100, fos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
					} catch (IOException e11) {
						Log.e(getClass(),"recieveMapIcon(): Error saving map icon: "+e11.getMessage());
					}
				}
			}
		}
		
		BitmapDrawable drawable = null;
		if(bm!=null){
			// Get the screens density scale
			float scale = context.getResources().getDisplayMetrics().density;
			// Get the original size
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Calculate the max changes
			float newWidth = width * ( 1.2f );
			float newHeight = height * ( 1.2f );
			
			// Calculate the new size based on the scale
			newWidth = ( newWidth * scale + 0.5f);
			newHeight = ( newHeight * scale + 0.5f);    
			
			// Create a matrix to scale & run a bitmap transformation
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
	
			// Create the new bitmap object
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	
			// Create and return the Drawable
			drawable = new BitmapDrawable(context.getResources(), resizedBitmap);
	
			// Recycle the original bitmap to free its memory
			bm.recycle();
		}	

		return drawable;
	}
	
	/**
	 * Same lookup and scaling as recieveMapIcon, keyed by category id and without the theme-app
	 * template; it returns the scaled bitmap instead of a drawable, or null when no icon is found.
	 */
	public Bitmap receiveARIcon(String categoryId, boolean touren, String iconMapUrl){
		Bitmap bm;
		try {
			File in = new File(context.getCacheDir(), "icon-" + categoryId);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			try { 
				bm = BitmapFactory.decodeStream(context.getAssets().open(
						"ApiCache/icon-" + categoryId));
			} catch (IOException e1) {
				if (iconMapUrl != null) {
					bm = receiveBitmapIconFromWeb(iconMapUrl);
				} else {
					String request;
					request = getIconUrl(categoryId, touren);
					bm = receiveBitmapIconFromWeb(request);
				}

				if (bm != null) {
					try {
						File out = new File(context.getCacheDir(), "icon-"
								+ categoryId);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(CompressFormat.PNG, 100, fos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
					} catch (IOException e11) {
						Log.e(getClass(),"recieveARIcon(): Error saving AR icon: "+e11.getMessage());
					}
				}
			}
		}
		
		BitmapDrawable drawable = null;
		if(bm!=null){
			// Get the screens density scale
			float scale = context.getResources().getDisplayMetrics().density;
			// Get the original size
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Calculate the max changes
			float newWidth = width * ( 1.2f );
			float newHeight = height * ( 1.2f );
			
			// Calculate the new size based on the scale
			newWidth = ( newWidth * scale + 0.5f);
			newHeight = ( newHeight * scale + 0.5f);    
			
			// Create a matrix to scale & run a bitmap transformation
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
	
			// Create the new bitmap object
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	
			// Create and return the Drawable
			drawable = new BitmapDrawable(context.getResources(), resizedBitmap);
	
			// Recycle the original bitmap to free its memory
			bm.recycle();
		}	
		// The drawable only wraps the resized bitmap, which stays valid because only the source
		// bitmap was recycled.
		return drawable != null ? drawable.getBitmap() : null;
		
	}

	/**
	 * Reads a whole file from internal storage and parses it as one JSON object. It throws instead
	 * of returning null, so callers can tell a missing file (FileNotFoundException) from a broken
	 * one.
	 */
	public JSONObject recieveJSONObjectFromInternalStorage(String filename)
			throws FileNotFoundException, IOException, JSONException {
		FileInputStream fis = context.openFileInput(filename);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader breader = new BufferedReader(isr);
		StringBuilder sbuilder = new StringBuilder();
		String line = null;
		while ((line = breader.readLine()) != null) {
			sbuilder.append(line);
		}
		JSONObject tmp = new JSONObject(sbuilder.toString());
		breader.close();
		isr.close();
		fis.close();
		return tmp;
	}

	/**
	 * Writes the bytes with the given mode, e.g. MODE_PRIVATE replaces the file; failures are only
	 * logged, so callers cannot tell whether the file was written.
	 */
	public void writeJSONToInternalStorage(String filename, int mode,
			byte[] file) {
		try {
			FileOutputStream fos = context.openFileOutput(filename, mode);
			fos.write(file);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param imageId
	 * @return Liest ein Bitmap mit ID x aus dem Telefon.
	 */
	public Bitmap receiveCachedBitmap(String imageId, boolean forGallery) {
		// Images live in a named folder on external storage when it is mounted, otherwise in the
		// app cache directory. cacheDrawableOrBitmap makes the same choice, so a cached file is
		// found only while the storage state stays the same.
		File cacheDir;
		// if the device has an sd card
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"AlpRegio");
		}
		// if the device does not have an sd card
		else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		// Gallery and normal copies of one image use different prefixes, cachedForGallery- and
		// cached-, so both can be kept side by side.
		String path;
		if (forGallery == true) {
			path = cacheDir.getAbsolutePath() + File.separator
					+ "cachedForGallery-" + imageId;
		} else {
			path = cacheDir.getAbsolutePath() + File.separator + "cached-"
					+ imageId;
		}
		Bitmap bmp;
		try {
			// optimize drawable memory used to prevent OOM-Errors
			InputStream istream = new FileInputStream(path);
			final BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istream, null, o);
			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			// Subsamples until a side would fall below 220 pixels: a 1000x900 image halves to
			// 500x450 and then 250x225, and stops at scale 4. Only a missing file returns null.
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < 220 || height_tmp / 2 < 220) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inPurgeable = true;
			o2.inSampleSize = scale;
			bmp = BitmapFactory
					.decodeStream(new FileInputStream(path), null, o2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	/**
	 * 
	 * @param imageId
	 *            , Object draw - caches Drawables or Bitmaps on the SD card
	 *            (or in the cache dir if there is none)
	 */
	public void cacheDrawableOrBitmap(Object draw, String imageId,
			boolean forGallery) {
		// Writes a JPEG at quality 100 to the same location receiveCachedBitmap reads. A Drawable
		// must be a BitmapDrawable; any other object type is logged as an error, and nothing is
		// written into the file.
		File cacheDir;
		// if the device has an sd card
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"AlpRegio");
		}
		// if the device does not have an sd card
		else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File file;
		if (forGallery == true) {
			file = new File(cacheDir, "cachedForGallery-" + imageId);
		} else {
			file = new File(cacheDir, "cached-" + imageId);
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			Bitmap bitmap;

			if (draw instanceof Drawable) {
				bitmap = ((BitmapDrawable) draw).getBitmap();
			} else if (draw instanceof Bitmap) {
				bitmap = (Bitmap) draw;
			} else {
				throw new IOException(
						"draw object must be a Drawable or a Bitmap");
			}

			bitmap.compress(CompressFormat.JPEG, 100, baos);
			byte[] bytes = baos.toByteArray();
			fos.write(bytes);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(getClass(), "cacheDrawable(): sd -> error caching drawable");
		}
	}

	/**
	 * Setting null here makes the next getCatTreeTouren call load the tree from storage again.
	 */
	public void setCatTreeTouren(JSONObject catTreeTouren) {
		this.catTreeTouren = catTreeTouren;
	}

	public void setCatTreePOIs(JSONObject catTreePOIs) {
		this.catTreePOIs = catTreePOIs;
	}

	public void setCatTreeTopTipps(JSONObject catTreeTopTipps) {
		this.catTreeTopTipps = catTreeTopTipps;
	}

	/**
	 * Sets the same field that getRegionTree returns and the preloader thread fills.
	 */
	public void setRegionTree(ArrayList<Region> regionTree) {
		this.regionTree = regionTree;
	}

	/**
	 * Flattens entry i of a list response into the small record stored in the oids files. The
	 * record holds categoryid (the string "null" when absent), type, coordinates, title, id, an
	 * optional imageid and, for tours, optional difficulty, length and minutes. A missing title or
	 * id throws.
	 */
	public JSONObject prepareJSONToSave(JSONArray oids, boolean dTouren, int i)
			throws JSONException {
		JSONObject toSave = new JSONObject();
		JSONObject tmp = oids.getJSONObject(i);
		JSONObject category = tmp.optJSONObject("category");
		if(category==null){
			toSave.put("categoryid", "null");
		} else {
			toSave.put("categoryid", category.optString("id","null"));
		}
		
		if (dTouren) {
			toSave.put("type", "tour");
			try {
				toSave.put("longitude", tmp.getJSONObject("startingPoint")
						.getString("lon"));
				toSave.put("latitude", tmp.getJSONObject("startingPoint")
						.getString("lat"));
			} catch (JSONException e) {
				// Touren ohne Startpunkt
				toSave.put("longitude", "0");
				toSave.put("latitude", "0");
			}
			try {
				// Each tour figure is optional; a missing one is logged and left out of the
				// record.
				toSave.put("difficulty", tmp.getJSONObject("rating").getInt(
						"difficulty"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				toSave.put("length", tmp.getDouble("length"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				toSave.put("time",
						tmp.getJSONObject("time").getInt("min"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		} else {
			toSave.put("type", "poi");
			String geometry;
			String latitude = "0";
			String longitude;
			try {
				// POI geometry is "lon,lat", split at the first comma: "11.5,47.3" gives longitude
				// 11.5 and latitude 47.3. Without a geometry, both values are "0". A geometry with
				// no comma makes charAt throw out of the method.
				geometry = tmp.getString("geometry");
				int k = 0;
				while (geometry.charAt(k) != ',') {
					k++;
				}
				longitude = geometry.substring(0, k);
				latitude = geometry.substring(k + 1, geometry.length());
			} catch (JSONException e) {
				longitude = "0";
			}
			toSave.put("latitude", latitude);
			toSave.put("longitude", longitude);

		}
		toSave.put("title", tmp.getString("title"));
		toSave.put("id", tmp.getString("id"));

		try {
			toSave.put("imageid", tmp.getJSONObject("primaryImage").getString(
					"id"));
		} catch (JSONException e2) {
			Log.e(getClass(), "prepareJSONToSave(): exception: "
					+ e2.getMessage());
		}
		return toSave;
	}

	/**
	 * Reads a lastmodified file, from storage or else the asset, and returns its seconds value as
	 * milliseconds, so "1234567890.123" becomes 1234567890123. No file, or a file without the key,
	 * gives null.
	 */
	public String getLastModified(String filename) {
		JSONObject tmp = null;
		try {
			tmp = recieveJSONObjectFromInternalStorage(filename);
		} catch (IOException e) {
			tmp = receiveJSONObjectFromFile(filename);
			if (tmp == null) {
				return null;
			}
		} catch (JSONException e) {
			Log.e(getClass(), "getLastModifiedForCategory(): exception: "
					+ e.getMessage());
		}
		try {
			double d = tmp.getDouble("lastmodified") * 1000;
			long l = Math.round(d);
			return Long.toString(l);
		} catch (JSONException e) {
			Log.e(getClass(), "getLastModifiedForCategory(): exception: "
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * Stamps the current time as seconds with a fractional part, in the form getLastModified turns
	 * back into milliseconds: 1234567890123 ms becomes "1234567890.123000". The split requires a
	 * 13-digit millisecond value.
	 */
	public void writeLastModifiedToInternalStorage(String categoryId) {
		long currentTime = System.currentTimeMillis();
		JSONObject currentTimeStamp = new JSONObject();
		String timeStamp = (Long.toString(currentTime)).substring(0, 10) + "."
				+ Long.toString(currentTime).substring(10, 13) + "000";
		try {
			currentTimeStamp.put("lastmodified", timeStamp);
			this.writeJSONToInternalStorage("lastmodified-"+getLanguage()+"-"+categoryId,
					Context.MODE_PRIVATE, currentTimeStamp.toString()
							.getBytes());
		} catch (JSONException e) {
			Log.e(getClass(),
					"writeLastModifiedToInternalStorage(): failed: "
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stored list, adds the element unless an equal one is present, sorts alphabetically
	 * and writes everything back; cacheGsonsToInternalStorage saves it as oids-merkzettel.
	 */
	public void addToMerkzettel(TourOrPoi toAdd) {
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		if(!merkzettelElements.contains(toAdd)){
			merkzettelElements.add(toAdd);
		}
		Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator());
		this.cacheGsonsToInternalStorage("merkzettel", Context.MODE_PRIVATE, merkzettelElements);
	}
	
	/**
	 * Batch form of addToMerkzettel: one read, one sort and one write for all elements, with
	 * equality again preventing duplicates.
	 */
	public void addToMerkzettel(ArrayList<TourOrPoi> topsToAdd){
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		for (TourOrPoi top : topsToAdd) {
			if(!merkzettelElements.contains(top)){
				merkzettelElements.add(top);
			}
		}
		Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator());
		this.cacheGsonsToInternalStorage("merkzettel", Context.MODE_PRIVATE, merkzettelElements);
	}
	
	/**
	 * Removes the first equal element and rewrites the file; the list stays sorted because nothing
	 * is added.
	 */
	public void removeFromMerkzettel(TourOrPoi toRemove){
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		merkzettelElements.remove(toRemove);
		this.cacheGsonsToInternalStorage("merkzettel", Context.MODE_PRIVATE, merkzettelElements);
	}
	
	/**
	 * Answers from the stored list, read again on each call. Entries with an empty title are
	 * dropped on reading when the language fallback is off, so such an element reports false.
	 */
	public boolean isInMerkzettel(TourOrPoi tourOrPoi) {
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		for (TourOrPoi mToP : merkzettelElements) {
			if (mToP.equals(tourOrPoi)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @return UserAgentHeaderValue
	 */
	public String getUserAgentHeaderValue() {
		// Built once and cached in the form apptype version (device-model; OS name; locale). SDK
		// levels outside the listed ones report unknown OS.
		if (userAgentHeaderValue == null) {
			String apptype;
			if (AppProperties.isThemeApp()) {
				apptype = "ThemenApp";
			} else {
				apptype = "AlpRegio";
			}
			
			// Get version name of the current application
			String versionName;
			try {
				// ComponentName takes its package from the context, so this reads the app's own
				// version name.
				ComponentName comp = new ComponentName(context, OAApi.class);
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
				versionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "unknown version";
				e.printStackTrace();
			}
			
			// Get the device and model name
			String device = android.os.Build.DEVICE;
			if (device == null) {
				device = "unknown device";
			}
			String model = android.os.Build.MODEL;
			if (model == null) {
				model = "unknown model";
			}
			
			// Get the OS version name
			String osVersionString;
			int osVersion = Build.VERSION.SDK_INT;
			if (osVersion == Build.VERSION_CODES.CUPCAKE) {
				osVersionString = "Android 1.5 Cupcake";
			} else if (osVersion == Build.VERSION_CODES.DONUT) {
				osVersionString = "Android 1.6 Donut";
			} else if (osVersion == Build.VERSION_CODES.ECLAIR) {
				osVersionString = "Android 2.0 Eclair";
			} else if (osVersion == Build.VERSION_CODES.ECLAIR_0_1) {
				osVersionString = "Android 2.0.1 Eclair";
			} else if (osVersion == Build.VERSION_CODES.ECLAIR_MR1) {
				osVersionString = "Android 2.1 Eclair";
			} else if (osVersion == Build.VERSION_CODES.FROYO) {
				osVersionString = "Android 2.2 Froyo";
			} else if (osVersion == Build.VERSION_CODES.GINGERBREAD) {
				osVersionString = "Android 2.3 Gingerbread";
			} else if (osVersion == Build.VERSION_CODES.GINGERBREAD_MR1) {
				osVersionString = "Android 2.3.3 Gingerbread";
			} else if (osVersion == Build.VERSION_CODES.HONEYCOMB) {
				osVersionString = "Android 3.0 Honeycomb";
			} else {
				osVersionString = "unknown OS";
			}
			
			// Get the system language
			String locale = context.getResources().getConfiguration().locale.toString();
			
			userAgentHeaderValue = apptype + " " + versionName + " (" + device +
					"-" + model + "; " + osVersionString + "; " + locale + ")";
		}
		return userAgentHeaderValue;
	}

	/**
	 * The set is stored as a JSON array of strings in saveOfflineSet. Each change reads the whole
	 * set, changes it and rewrites the file, so adding an id that is already there still rewrites
	 * the same content.
	 */
	public void addToSaveOfflineSet(String id) {
		HashSet<String> saveOfflineSet = getSaveOfflineSet();
		saveOfflineSet.add(id);
		try {
			FileOutputStream fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			for (String s : saveOfflineSet) {
				gson.toJson(s, String.class, writer);
			}
			writer.endArray();
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same read, change and rewrite cycle as addToSaveOfflineSet; removing an absent id rewrites
	 * an unchanged set.
	 */
	public void removeFromSaveOfflineSet(String id) {
		HashSet<String> saveOfflineSet = getSaveOfflineSet();
		saveOfflineSet.remove(id);
		try {
			FileOutputStream fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			for (String s : saveOfflineSet) {
				gson.toJson(s, String.class, writer);
			}
			writer.endArray();
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file gives an empty set rather than null.
	 */
	public HashSet<String> getSaveOfflineSet() {
		HashSet<String> saveOfflineSet;
		try {
			saveOfflineSet = new HashSet<String>();
			JsonReader reader = new JsonReader(new InputStreamReader(
					context.openFileInput("saveOfflineSet")));
			Gson gson = new Gson();
			reader.beginArray();
			while (reader.hasNext()) {
				String id = gson.fromJson(reader, String.class);
				saveOfflineSet.add(id);
			}
			reader.endArray();
			reader.close();
		} catch (IOException e) {
			Log.d(getClass(), "no offline-set found.");
			saveOfflineSet = new HashSet<String>();
		}
		return saveOfflineSet;
	}

	/**
	 * Deletes the file directly from the files directory; returns true only when a file was
	 * removed.
	 */
	public boolean deleteSaveOfflineSet() {
		File toDelete = new File(context.getFilesDir().getAbsolutePath() + File.separator + "saveOfflineSet");
		return toDelete.delete();
	}

	/**
	 * Filled either by preLoadRegionTree's thread or lazily by getRegionTree; callers receive this
	 * list itself.
	 */
	private ArrayList<Region> regionTree;

	/**
	 * If the list is still null after any preloader has finished, it reads the stored file or else
	 * the bundled asset. A stored file that fails to parse is deleted and the method calls itself,
	 * which then reads the asset. When there is nothing to delete, the result is an empty list.
	 */
	public ArrayList<Region> getRegionTree() {
		if (regionTreePreLoaderThread != null) {
			try {
				// Waits at most five seconds. The thread reference is kept, so once the preloader
				// has finished, later calls pass the join at once.
				regionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				// max warten: 5 sec
				regionTreePreLoaderThread.join(5000);
			} catch (InterruptedException e) {
				regionTree = null;
				e.printStackTrace();
			}
		}
		if (regionTree == null) {
			regionTree = new ArrayList<Region>();
			try {
				JsonReader reader;
				try {
					reader = new JsonReader(new InputStreamReader(context
							.openFileInput(getRegionTreeFilename())));
				} catch (FileNotFoundException e) {
					reader = new JsonReader(
							new InputStreamReader(
									new GZIPInputStream(
											context.getAssets()
													.open("ApiCache/"
															+ getRegionTreeFilename()
															+ apiCacheFileExtension))));
				}

				Gson gson = new Gson();
				reader.beginArray();
				while (reader.hasNext()) {
					Region region = gson.fromJson(reader, Region.class);
					regionTree.add(region);
				}
				reader.endArray();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				regionTree = null;
				// A broken stored tree is dropped and the asset read instead; a broken asset
				// leaves the tree empty.
				if (context.deleteFile(getRegionTreeFilename())) {
					getRegionTree();
				} else {
					regionTree = new ArrayList<Region>();
				}
			}
		}
		return regionTree;
	}

	/**
	 * Downloads the region tree for the configured mode and stores it, replacing the file
	 * getRegionTree reads; the in-memory regionTree is not changed. In all-regions mode nothing is
	 * stored unless all three trees arrive, and in the Germany mode the tree must also have
	 * sub-regions. False means nothing was stored and the old file remains.
	 */
	public boolean updateAndSaveRegionTree() {
		boolean updated = true;
		int regionTreeMode = AppProperties.getRegionTreeMode();
		ArrayList<Region> regionTree = new ArrayList<Region>();
		Region treeDE;
		Region treeAT;
		Region treeCH;
		if (regionTreeMode == AppProperties.REGIONTREE_ALLREGIONS) {
			treeDE = recieveRegionTreeFromWeb(regionTreeDERequest + apiKey);
			treeAT = recieveRegionTreeFromWeb(regionTreeATRequest + apiKey);
			treeCH = recieveRegionTreeFromWeb(regionTreeCHRequest + apiKey);

			if (treeDE != null && treeAT != null && treeCH != null) {
				regionTree.add(treeDE);
				regionTree.add(treeAT);
				regionTree.add(treeCH);
			}
		} else if (regionTreeMode == AppProperties.REGIONTREE_GERMANY) {
			treeDE = recieveRegionTreeFromWeb(regionTreeDERequest + apiKey);
			if (treeDE != null) {
				ArrayList<Region> regions = treeDE.getRegion();
				if (regions != null && regions.size() > 0) {
					regionTree.add(treeDE);
				}
			}
		} else if (regionTreeMode == AppProperties.REGIONTREE_AUSTRIA) {
			treeAT = recieveRegionTreeFromWeb(regionTreeATRequest + apiKey);
			if (treeAT != null) {
				regionTree.add(treeAT);
			}
		} else if (regionTreeMode == AppProperties.REGIONTREE_SWITZERLAND) {
			treeCH = recieveRegionTreeFromWeb(regionTreeCHRequest + apiKey);
			if (treeCH != null) {
				regionTree.add(treeCH);
			}
		} else {
			Log.e(getClass(), "updateRegionTree failed.");
		}
		if (regionTree.size() > 0) {
			this.cacheRegionTreeToInternalStorage(regionTree,
					Context.MODE_PRIVATE);
			Log.d(getClass(), "updated regiontree.");
		} else {
			updated = false;
		}
		return updated;
	}

	/**
	 * Turns a topic URL into a category request. The text after the last '/' up to the first '['
	 * is the category, and each bracketed part becomes a parameter. For ".../abc[type=tour][x=1]"
	 * the result is category/abc?key=K&type=tour&x=1, followed by lmf_d with the stored timestamp
	 * when one exists and by proj when a project id is set. A segment without '[' makes substring
	 * throw.
	 */
	public String buildRequestStringForThemenApp(String topicUrl) {
		String toTransform = new String(topicUrl);
		int start = toTransform.lastIndexOf('/');
		String nakedUrl = toTransform.substring(start + 1, toTransform.length());
		String toReturn = new String();
		String cat;
		start = 0;
		int end = nakedUrl.indexOf('[');
		cat = nakedUrl.substring(start, end);
		toReturn = toReturn.concat(cat);
		toReturn = toReturn.concat("?key="+apiKey);
		String lastmodified = getLastModified("lastmodified-"+getLanguage()+"-"+cat);
		String temp = new String(nakedUrl);
		// Each pass takes the first [..] pair and keeps the text after its ']', so pairs are
		// consumed left to right.
		while (temp.contains("[") && temp.contains("]")) {
			start = temp.indexOf('[');
			end = temp.indexOf(']');
			toReturn = toReturn.concat("&" + temp.substring(start + 1, end));
			temp = temp.substring(end + 1, temp.length());
		}

		if (lastmodified != null) {
			toReturn = toReturn.concat("&lmf_d=" + lastmodified);
		}
		if (projectId != null) {
			toReturn = toReturn.concat("&proj=" + projectId);
		}
		return "category/" + toReturn;
	}

	/**
	 * Collects the union of region ids listed in the regions arrays of a stored category list,
	 * read from oids-<language>-<id> in storage or else the asset. It streams the JSON instead of
	 * mapping whole objects. A read error deletes the stored file and returns the ids found so
	 * far.
	 */
	public HashSet<String> recieveRegionIdsOfTours(String categoryId) {
		JsonReader reader;
		HashSet<String> regionIds = new HashSet<String>();
		try {
			try {
				reader = new JsonReader(new InputStreamReader(
						context.openFileInput("oids-" + this.getLanguage()+"-"+
						categoryId)));
			} catch (FileNotFoundException e) {
				reader = new JsonReader(
						new InputStreamReader(new GZIPInputStream(context
								.getAssets().open(
										"ApiCache/oids-" + this.getLanguage()+"-"+
												categoryId + apiCacheFileExtension))));
				Log.e(getClass(), "FileNotFound - looking in ApiCache ... ");
			}
			boolean hasRegions = true;
			Log.e(getClass(), "CATEGORYID =" + categoryId);
			reader.beginArray();
			while (reader.hasNext()) {
				String id;
				reader.beginObject();
				hasRegions = true;
				// Skips fields until the one named regions; when the object ends first, hasRegions
				// turns false. The loop calls nextName before it checks, so each object needs at
				// least one field.
				while (!(id = reader.nextName()).equals("regions")) {
					reader.skipValue();
					if (reader.peek() == JsonToken.END_OBJECT) {
						hasRegions = false;
						break;
					}
				}
				if (hasRegions) {
					reader.beginArray();
					while (reader.peek() != JsonToken.END_ARRAY) {
						id = reader.nextString();
						regionIds.add(id);
					}
					reader.endArray();
					// Fields after regions are skipped so that endObject can close the record.
					while (reader.peek() != JsonToken.END_OBJECT) {
						reader.nextName();
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			reader.endArray();
			reader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			context.deleteFile("oids-" + this.getLanguage()+"-"+categoryId);
		}
		return regionIds;
	}

	/**
	 * Returns the positions in the stored list of entries whose regions share at least one id with
	 * regions. Entries with regions [r1], [r2, r3] and none, searched for {r3}, give [1]. Null
	 * arguments return null, and read errors propagate.
	 */
	public Vector<Integer> recieveTourPositionsInArrayForRegion(
			String filename, String[] regions) throws IOException {
		Vector<Integer> positions = null;
		if (filename != null && regions != null) {
			positions = new Vector<Integer>();
			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(
						context.openFileInput(filename)));
			} catch (FileNotFoundException e) {
				reader = new JsonReader(
						new InputStreamReader(new GZIPInputStream(context
								.getAssets().open(
										"ApiCache/" + filename
												+ apiCacheFileExtension))));
			}
			boolean hasRegions = true;
			reader.beginArray();
			int i = 0;
			while (reader.hasNext()) {
				String id;

				reader.beginObject();
				hasRegions = true;
				while (!((id = reader.nextName()).equals("regions"))) {
					reader.skipValue();
					if (reader.peek() == JsonToken.END_OBJECT) {
						hasRegions = false;
						break;
					}
				}
				if (hasRegions) {
					reader.beginArray();
					boolean hit = false;
					while (reader.peek() != JsonToken.END_ARRAY) {
						// After the first hit, the remaining ids are skipped, so each entry is
						// added at most once.
						if (!hit) {
							id = reader.nextString();
							for (int k = 0; k < regions.length; k++) {
								if (id.equals(regions[k])) {
									positions.add(i);
									hit = true;
									break;
								}
							}
						} else {
							reader.skipValue();
						}
					}
					reader.endArray();
					while (reader.peek() != JsonToken.END_OBJECT) {
						reader.nextName();
						reader.skipValue();
					}
				}
				reader.endObject();
				i++;
			}
			reader.endArray();
			reader.close();
		}
		return positions;
	}

	/**
	 * Returns the text between the last '/' and the first '[', e.g. "a/b/abc[x=1]" gives "abc".
	 * This is the suffix used in the oids and lastmodified file names of a theme.
	 */
	public String getThemenAppFilenameSuffix(String topicUrl) {
		if (topicUrl == null) {
			return null;
		}
		Log.e(getClass(), "TOPICURL" + topicUrl);
		String toTransform = new String(topicUrl);
		int start = toTransform.lastIndexOf('/');
		return toTransform.substring(start + 1, toTransform.indexOf('['));
	}

	/**
	 * Loads the stored list of a theme from storage or else the asset, skipping entries with empty
	 * titles when the fallback is off. Returns null when neither source can be opened.
	 */
	private ArrayList<TourOrPoi> getCurrentDataOfTheme(final String topicUrl) {
		JsonReader reader;
		String filename = this.getThemenAppFilenameSuffix(topicUrl);
		try {
			reader = new JsonReader(new InputStreamReader(
					context.openFileInput("oids-" + this.getLanguage()+"-"+
					filename), "UTF-8"));
		} catch (Exception e) {
			try {
				reader = new JsonReader(
						new InputStreamReader(new GZIPInputStream(context
								.getAssets().open(
										"ApiCache/oids-" + this.getLanguage()+"-"+
												filename + apiCacheFileExtension)),
										"UTF-8"));
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}
		ArrayList<TourOrPoi> currentData = new ArrayList<TourOrPoi>();
		Gson gson = new Gson();
		TourOrPoi tour;

		try {
			reader.beginArray();
			while (reader.hasNext()) {
				tour = gson.fromJson(reader, TourOrPoi.class);
				if(!language_fallback && (tour.getTitle()==null || tour.getTitle().equals(""))) {
					continue;
				} else {
					currentData.add(tour);
				}
			}
			reader.endArray();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A broken stored list is dropped and the asset read instead; else nothing is found.
			if (context.deleteFile("oids-" + this.getLanguage() + "-" + filename)) {
				currentData = getCurrentDataOfTheme(topicUrl);
			} else {
				currentData = null;
			}

		}
		return currentData;

	}

	/**
	 * The topic is the text from index 12 up to the first '['. The icon then follows the cache,
	 * asset and web chain with the theme template and is scaled by 1.2 times density like the
	 * other map icons. A URL shorter than that, or one without '[', throws.
	 */
	public Drawable recieveThemenAppMapIcon(final String topicUrl) {
		Bitmap bm;
		String topic = topicUrl.substring(12, topicUrl.indexOf('['));
		try {
			File in = new File(context.getCacheDir(), "icon-" + topic);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			try {
				bm = BitmapFactory.decodeStream(context.getAssets().open(
						"ApiCache/icon-" + topic));
			} catch (IOException e1) {

				String request = String.format(
						themenAppIconUrl, topic, topic);

				bm = receiveBitmapIconFromWeb(request);

				if (bm != null) {
					try {
						File out = new File(context.getCacheDir(), "icon-"
								+ topic);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(CompressFormat.PNG, 100, fos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
					} catch (IOException e11) {
						Log.e(getClass(),
								"recieveMapIcon(): Speicherfehler "
										+ e11.getMessage());
					}
				}
			}
		}
		
		BitmapDrawable drawable = null;
		if(bm!=null){
			// Get the screens density scale
			float scale = context.getResources().getDisplayMetrics().density;
			// Get the original size
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Calculate the max changes
			float newWidth = width * ( 1.2f );
			float newHeight = height * ( 1.2f );
			
			// Calculate the new size based on the scale
			newWidth = ( newWidth * scale + 0.5f);
			newHeight = ( newHeight * scale + 0.5f);    
			
			// Create a matrix to scale & run a bitmap transformation
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
	
			// Create the new bitmap object
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	
			// Create and return the Drawable
			drawable = new BitmapDrawable(context.getResources(), resizedBitmap);
	
			// Recycle the original bitmap to free its memory
			bm.recycle();
		}	

		
		return drawable;
	}

	/**
	 * Parses a stored JSON array of TourOrPoi from internal storage in UTF-8; with the fallback
	 * off, entries with a null or empty title are left out. Any error is thrown to the caller.
	 */
	private ArrayList<TourOrPoi> receiveGsonsFromInternalStorage(String filename)
			throws Exception {
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		JsonReader reader = new JsonReader(new InputStreamReader(
				context.openFileInput(filename), "UTF-8"));
		Gson gson = new Gson();
		TourOrPoi tour;
		reader.beginArray();
		while (reader.hasNext()) {
			tour = gson.fromJson(reader, TourOrPoi.class);
			if (!language_fallback
					&& (tour.getTitle() == null || tour.getTitle().equals(""))) {
				continue;
			} else {
				elements.add(tour);
			}
		}
		reader.endArray();
		reader.close();
		return elements;
	}

	/**
	 * Same as receiveGsonsFromInternalStorage, but reads the gzip asset
	 * ApiCache/<filename>.gz.ogg.
	 */
	private ArrayList<TourOrPoi> receiveGsonsFromApiCache(String filename)
			throws IOException {
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		JsonReader reader = new JsonReader(new InputStreamReader(
				new GZIPInputStream(context.getAssets().open(
						"ApiCache/" + filename + apiCacheFileExtension)),"UTF-8"));
		Gson gson = new Gson();
		TourOrPoi tour;
		reader.beginArray();
		while (reader.hasNext()) {
			tour = gson.fromJson(reader, TourOrPoi.class);
			if (!language_fallback
					&& (tour.getTitle() == null || tour.getTitle().equals(""))) {
				continue;
			} else {
				elements.add(tour);
			}
		}
		reader.endArray();
		reader.close();
		return elements;
	}

	/**
	 * Tries the stored list first; any failure there, including a missing file, falls back to the
	 * asset, whose errors propagate.
	 */
	private ArrayList<TourOrPoi> receiveCurrentDataOfCategory(String categoryId)
			throws Exception {
		ArrayList<TourOrPoi> toReturn = null;
		try {
			toReturn = this.receiveGsonsFromInternalStorage("oids-" + this.getLanguage()+"-"+
					categoryId);
		} catch (Exception e) {
			toReturn = this.receiveGsonsFromApiCache("oids-" + this.getLanguage()+"-"+
					categoryId);
		}
		return toReturn;
	}

	/**
	 * The saved list lives in oids-merkzettel, without a language part; any read failure yields an
	 * empty list that callers can add to.
	 */
	public ArrayList<TourOrPoi> recieveMerkzettelListElements() {
		ArrayList<TourOrPoi> listElements = null;
		try {
			listElements = receiveGsonsFromInternalStorage("oids-merkzettel");
		} catch (Exception e) {
			listElements = new ArrayList<TourOrPoi>();
		}
		return listElements;
	}

	/**
	 * Reads details-<language>-<objectId>, the file written by cacheDetailedGsonToInternalStorage;
	 * a missing file throws.
	 */
	public DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(
			String objectId) throws Exception {
		String filename = "details-" + this.getLanguage()+"-"+objectId;
		FileInputStream fis = context.openFileInput(filename);
		JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
		Gson gson = new Gson();
		DetailedTourOrPoi tour = gson.fromJson(reader,
				DetailedTourOrPoi.class);
		reader.close();
		fis.close();
		return tour;
	}

	/**
	 * True when any character is a letter; null and empty strings give false.
	 */
	private boolean stringContainsLetters(String string) {
		if (string == null || string.length() == 0) {
			return false;
		}
		for (int i = 0; i < string.length(); i++) {
			if (Character.isLetter(string.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests verbose data for the ids and converts each entry to DetailedTourOrPoi. An id list
	 * containing letters returns an empty list without a request. The response must be an object
	 * whose first field holds the array; on errors, the elements parsed so far are returned.
	 */
	public ArrayList<DetailedTourOrPoi> receiveDetailedTourOrPoisFromWeb(String idListe, int apptype) {
		if (stringContainsLetters(idListe)) {
			return new ArrayList<DetailedTourOrPoi>();
		}
		String request = "/oois/" + idListe + "?display=verbose&key="+apiKey;
		InputStream inputstream = getFromWeb(request, apptype);
		ArrayList<DetailedTourOrPoi> elements = new ArrayList<DetailedTourOrPoi>();
		DetailedWebTourOrPoi tourOrPoi;
		if (inputstream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(
						inputstream, "UTF-8"));
				Gson gson = new Gson();
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					tourOrPoi = gson.fromJson(reader,
							DetailedWebTourOrPoi.class);
					elements.add(tourOrPoi.transform());
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				inputstream.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Log.v(getClass(),"receiveDetailedTourORPoisFromWeb: no json format");
			} catch(Exception e){
				e.printStackTrace();
				Log.e(getClass(),"catched Exception in receiveDetailedTourOrPoisFromWeb()");
			}
		} else {
			Log.d(getClass(),
					"receiveDetailedTourORPoisFromWeb: request failed");
		}
		return elements;
	}

	public ArrayList<TourOrPoi> getFullDataGsonsFromWeb(String idListe, int apptype) {
		// Verbose object data for a comma-joined id list; parsing happens in
		// recieveTourOrPoisFromWeb.
		String request = "/oois/" + idListe + "?display=verbose&key="+apiKey;
		return recieveTourOrPoisFromWeb(request, apptype);
	}

	public ArrayList<TourOrPoi> getMinimalDataGsonsFromWeb(String idListe, int apptype) {
		// Same as getFullDataGsonsFromWeb, with display=minimal.
		String request = "/oois/" + idListe + "?display=minimal&key="+apiKey;
		return recieveTourOrPoisFromWeb(request, apptype);
	}

	/**
	 * Streams the response array, converts each WebTourOrPoi with transform and drops empty titles
	 * when the fallback is off. A failed request gives an empty list, and a parse error keeps what
	 * was read before it.
	 */
	private ArrayList<TourOrPoi> recieveTourOrPoisFromWeb(String request, int apptype) {
		InputStream inputstream = getFromWeb(request, apptype);
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		WebTourOrPoi tourOrPoi;
		if (inputstream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(
						inputstream, "UTF-8"));
				Gson gson = new Gson();
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					tourOrPoi = gson.fromJson(reader,
							WebTourOrPoi.class);
					if (!language_fallback
							&& (tourOrPoi.getTitle() == null || tourOrPoi
									.getTitle().equals(""))) {
						continue;
					} else {
						elements.add(tourOrPoi.transform());
					}
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				inputstream.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Log.v(getClass(), "recieveTourOrPoisFromWeb: no json format");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(getClass(),"Error - Exception catched");
			}

		} else {
			Log.d(getClass(), "recieveTourOrPoisFromWeb: Request failed");
		}
		return elements;
	}

	/**
	 * Writes the list as a JSON array to oids-merkzettel for the key merkzettel and to
	 * oids-<language>-<id> otherwise. It then stamps lastmodified-<language>-<id>, which the next
	 * incremental update sends as its lastModifiedAfter or lmf_d value. Errors are only logged.
	 */
	public void cacheGsonsToInternalStorage(String categoryId, int mode,
			ArrayList<TourOrPoi> array) {
		try {
			String s;
			if(categoryId.equals("merkzettel")){
				s = "oids-" + categoryId;
			} else {
				s = "oids-" + this.getLanguage()+"-"+categoryId;
			}
			FileOutputStream fos = context.openFileOutput(s, mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<TourOrPoi>>() {
			}.getType();
			gson.toJson(array, listType, writer);
			writer.close();
			fos.close();
			// Schreibe Uhrzeit und Datum in eine gesonderte Datei
			writeLastModifiedToInternalStorage(categoryId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores one file per object, details-<language>-<objectId>; errors are only logged.
	 */
	public void cacheDetailedGsonToInternalStorage(String objectId, int mode,
			DetailedTourOrPoi tourOrPoi) {
		try {
			FileOutputStream fos = context.openFileOutput("details-" + this.getLanguage()+"-"+
					objectId, mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			gson.toJson(tourOrPoi, DetailedTourOrPoi.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each element under its own id with MODE_PRIVATE, whatever mode is passed.
	 */
	public void cacheDetailedGsonsToInternalStorage(
			ArrayList<DetailedTourOrPoi> elements, int mode) {
		for (DetailedTourOrPoi tourOrPoi : elements) {
			cacheDetailedGsonToInternalStorage(tourOrPoi.getId(), Context.MODE_PRIVATE, tourOrPoi);
		}

	}

	/**
	 * Builds the URL like recieveJSONObjectFromWeb, but chooses the theme-app host by apptype
	 * rather than by the app setting. It returns the open response stream, or null on failure, and
	 * the caller must read and close it.
	 */
	private InputStream getFromWeb(String request, int apptype) {
		request = setLanguageInRequest(request);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet;
		if(apptype == AppProperties.DETAILLIST_CASE_THEMEAPP){
			if (request.startsWith("/")) {
				request = request.substring(1, request.length());
			}
			if (projectId != null && !projectId.equals("")) {
				if(request.contains("?")){
					request = themenAppHostUrl + request + "&proj=" + projectId;
				}else{
					request = themenAppHostUrl + request + "?proj=" + projectId;
				}				
			} else {
				request = themenAppHostUrl + request;
			}
			 httpGet = new HttpGet(WebUtils.rewriteUrl(request));
			Log.d(getClass(), "getFromWeb: RequestString: "+request);
		} else {
			 httpGet = new HttpGet(WebUtils.rewriteUrl(hostUrl + projectId + request));
			Log.d(getClass(), "getFromWeb: RequestString: "+hostUrl+projectId+request);
		}
		httpGet.addHeader(headerType, header);
		httpGet.addHeader(userAgentHeaderType, getUserAgentHeaderValue());
		InputStream stream = null;
		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
					stream = entity.getContent();
			}
		} catch (UnknownHostException e) {
			Log.d(getClass(), "getFromWeb: UnknownHostException catched");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * URL-encodes the search text, queries /search/<categoryId> and returns the ids in response
	 * order, taken from the first field of each object in the first array. Errors keep the ids
	 * read so far.
	 */
	public ArrayList<String> searchOnWeb(String searchString, String categoryId,
			int apptype) {
		ArrayList<String> ids = new ArrayList<String>();

		// Suchbegriff für die URL kodieren
		String query = searchString;
		if (searchString != null) {
			try {
				query = URLEncoder.encode(searchString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		InputStream is = getFromWeb("/search/" + categoryId + "?q="
				+ query, apptype);
		if (is != null) {

			try {
				JsonReader reader = new JsonReader(new InputStreamReader(is,
						"UTF-8"));
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					reader.nextName();
					ids.add(reader.nextString());
					reader.endObject();
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ids;
	}

	/**
	 * Always uses the theme-app host path. Reads the array in the response's first field and keeps
	 * only its last Region; returns null when the request fails or nothing parses.
	 */
	private Region recieveRegionTreeFromWeb(String request) {
		Region regionTree = null;
		InputStream is = getFromWeb(request, AppProperties.DETAILLIST_CASE_THEMEAPP);
		if (is != null) {

			try {
				Gson gson = new Gson();
				JsonReader reader = new JsonReader(new InputStreamReader(is,
						"UTF-8"));
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					regionTree = gson.fromJson(reader, Region.class);
				}
				reader.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return regionTree;
	}

	/**
	 * Writes the list as one JSON array to the file named by getRegionTreeFilename, which
	 * getRegionTree and preLoadRegionTree read.
	 */
	public void cacheRegionTreeToInternalStorage(ArrayList<Region> regionTree,
			int mode) {
		try {
			FileOutputStream fos = context.openFileOutput(
					getRegionTreeFilename(), mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<Region>>() {
			}.getType();
			gson.toJson(regionTree, listType, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives regiontree-<language>-<region_tree resource integer>, so a different language or
	 * resource value reads a different file.
	 */
	private String getRegionTreeFilename() {
		return "regiontree-" +this.getLanguage()
				+ "-"
				+ Integer.toString(context.getResources().getInteger(
						R.integer.region_tree));
	}

	/**
	 * Starts a thread that fills regionTree from storage or the asset, so getRegionTree can wait
	 * for it. A parse error deletes the stored file and leaves the list partly filled. Each call
	 * starts a new thread and replaces the reference.
	 */
	public void preLoadRegionTree() {
		regionTreePreLoaderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				regionTree = new ArrayList<Region>();
				JsonReader reader;
				try {
					reader = new JsonReader(new InputStreamReader(context
							.openFileInput(getRegionTreeFilename())));
				} catch (Exception e) {
					try {
						reader = new JsonReader(
								new InputStreamReader(
										new GZIPInputStream(
												context.getAssets()
														.open("ApiCache/"
																+ getRegionTreeFilename()
																+ apiCacheFileExtension))));
					} catch (Exception e1) {
						context.deleteFile(getRegionTreeFilename());
						e1.printStackTrace();
						return;
					}
				}
				try {
					Gson gson = new Gson();
					reader.beginArray();
					while (reader.hasNext()) {
						Region region = gson.fromJson(reader, Region.class);
						regionTree.add(region);
					}
					reader.endArray();
					reader.close();
				} catch (Exception e) {
					context.deleteFile(getRegionTreeFilename());
					e.printStackTrace();
				}
			}
		});
		regionTreePreLoaderThread.start();
	}

	/**
	 * Starts a background merge for one category unless the previous one is still running, and
	 * reports whether it started. Entries changed since the stored timestamp are fetched: verbose
	 * data for tours, condensed minimal data otherwise.
	 */
	public boolean updateCategoryOids(final String categoryId,
			final TreeType treeType) {
		if (oidsCategoryUpdaterThread == null
				|| !oidsCategoryUpdaterThread.isAlive()) {
			oidsCategoryUpdaterThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ArrayList<TourOrPoi> currentData = receiveCurrentDataOfCategory(categoryId);
						String stampCategory = getLastModified("lastmodified-"+getLanguage()+"-"+categoryId);
						String request;
						if (treeType == TreeType.TOUR) {
							request = "/category/" + categoryId
									+ "/oois?lastModifiedAfter="
									+ stampCategory + "&display=verbose&key="+apiKey;
						} else {
							request = "/category/" + categoryId
									+ "/oois?lastModifiedAfter="
									+ stampCategory + "&display=minimal&categoryHandling=condensed&key="+apiKey;
						}
						ArrayList<TourOrPoi> updateElements = recieveTourOrPoisFromWeb(request,AppProperties.DETAILLIST_CASE_CATEGORY);
						ArrayList<TourOrPoi> newElements = new ArrayList<TourOrPoi>();
						if (updateElements != null
								&& updateElements.size() > 0) {
							// Each stored entry is replaced by its updated version when equals
							// matches, and unmatched updates are appended as new. The result is
							// sorted and saved, which also renews the timestamp. Stored [A, B] and
							// updates [B', C] give [A, B', C].
							for (int i = 0; i < currentData.size(); i++) {
								TourOrPoi current = currentData.get(i);
								int index;
								if ((index = updateElements.indexOf(current)) != -1) {
									newElements.add(updateElements.get(index));
									updateElements.remove(index);
								} else {
									newElements.add(current);
								}
							}
							newElements.addAll(updateElements);
							Collections.sort(newElements,
									new TourOrPoiAlphabetComparator());
							cacheGsonsToInternalStorage(categoryId,
									Context.MODE_PRIVATE, newElements);
							newElements.clear();
							Log.d(getClass(),
									"updateCategory(): all saved : update sucessful");
						} else {
							Log.d(getClass(),
									"updateCategory(): nothing saved: no update necessary");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			oidsCategoryUpdaterThread.start();
			return true;
		}
		return false;
	}

	/**
	 * Follows the same single-job rule as updateCategoryOids, for a theme. The topic URL becomes
	 * an id request, and ids are fetched in blocks of 20 with verbose data. Entries flagged
	 * exclusive are dropped unless AppProperties allows them, as are empty titles when the
	 * fallback is off.
	 */
	public boolean updateThemeOids(final String topicUrl) {
		if (oidsThemeUpdaterThread == null
				|| !oidsThemeUpdaterThread.isAlive()) {
			oidsThemeUpdaterThread = new Thread(new Runnable() {

				@Override
				public void run() {
					String idrequest = buildRequestStringForThemenApp(topicUrl);
					final String[] requests = createObjectsRequestStringForThemenApp(idrequest);
					ArrayList<TourOrPoi> updateElements = new ArrayList<TourOrPoi>();
					if (requests != null) {
						ArrayList<DetailedTourOrPoi> tmp;
						for (int i = 0; i < requests.length; i++) {
							tmp = receiveDetailedTourOrPoisFromWeb(
									requests[i], AppProperties.DETAILLIST_CASE_THEMEAPP);
							if (tmp != null) {
								for (DetailedTourOrPoi dToP : tmp) {
									if (dToP != null
											&& (!dToP
													.isADACExclusiveTour() || AppProperties
													.showAdacExclusiveContent())) {
										if(language_fallback || (dToP.getTitle()!=null && !dToP.getTitle().equals(""))){
											updateElements.add(dToP);
										}
									}
								}
							}
						}
						ArrayList<TourOrPoi> currentData;
						ArrayList<TourOrPoi> newElements = new ArrayList<TourOrPoi>();
						if (updateElements != null
								&& updateElements.size() > 0) {
							// The stored list is loaded only when there are updates; if it cannot
							// be read at all, nothing is saved.
							currentData = getCurrentDataOfTheme(topicUrl);
							if (currentData == null) {
								return;
							}
							for (int i = 0; i < currentData.size(); i++) {
								TourOrPoi current = currentData.get(i);
								int index;
								if ((index = updateElements.indexOf(current)) != -1) {
									newElements.add(updateElements.get(index));
									updateElements.remove(index);
								} else {
									newElements.add(current);
								}
							}
							currentData.clear();
							newElements.addAll(updateElements);
							Collections.sort(newElements,
									new TourOrPoiAlphabetComparator());
							cacheGsonsToInternalStorage(
									getThemenAppFilenameSuffix(topicUrl),
									Context.MODE_PRIVATE, newElements);
							newElements.clear();
							Log.d(getClass(),
									"updateThemenappOids(): all saved : update sucessful");
						} else {
							Log.d(getClass(),
									"updateThemenappOids(): nothing saved: no update necessary");
						}
					}
				}
			});
			oidsThemeUpdaterThread.start();
			return true;
		}
		return false;
	}

	/**
	 * Reads the bounds asset leniently and returns the value of its first field when that value is
	 * a JSON object, else null.
	 */
	public JsonObject getCHMapBounds() {
		JsonObject object = null;
		try {
			JsonParser parser = new JsonParser();
			JsonReader reader = new JsonReader(new InputStreamReader(
					new GZIPInputStream(context.getAssets().open(
							"ApiCache/" + chMapTileListFilename
									+ apiCacheFileExtension))));
			reader.setLenient(true);
			reader.beginObject();
			reader.nextName();
			JsonElement mapBoundsElement = parser.parse(reader);
			reader.close();
			if (mapBoundsElement.isJsonObject()) {
				object = mapBoundsElement.getAsJsonObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	/**
	 * Uses the device language when allowed_content_language contains it as text, else de. The
	 * check is a substring match, so with "de,en,it" the language en is accepted.
	 */
	public String getLanguage(){
		String systemLanguage = Locale.getDefault().getLanguage();
		Log.d(getClass(),"test language "+systemLanguage);
		if(this.allowed_content_language.contains(systemLanguage)){
			Log.d(getClass(),"getLanguage: takes allowed_content_language");
		} else {
			Log.d(getClass(),"getLanguage: takes de");
			systemLanguage = "de";
		}
		return systemLanguage;
	}
	
	/**
	 * Without '?' it adds ?lang=, with other parameters it adds &lang=, and otherwise it
	 * overwrites the two characters after lang=. For "/oois/1?key=K&lang=en" and German, the
	 * result is "/oois/1?key=K&lang=de".
	 */
	private String setLanguageInRequest(String request){
		final String language = this.getLanguage();
		if(request.indexOf('?') == -1){
			request = request.concat("?lang="+language);
		} else if (!request.contains("lang=")){
			request = request.concat("&lang="+language);
		} else {
			final int i = request.indexOf("lang=");
			StringBuffer buffer = new StringBuffer(request);
			buffer.replace(i+5, i+7, language);
			request = buffer.toString();
		}
		Log.d(getClass(),"setLanguageinRequest(): "+request);
		return request;
	}
	
	/**
	 * Opens the URL twice, first to read the size and then to decode, halving until a side would
	 * fall below 72 pixels: 300x300 halves to 150 and then 75, so scale is 4. A null URL or any
	 * error gives null.
	 */
	public Bitmap receiveBitmapIconFromWeb(final String requestUrl) {

		Bitmap bitmap = null;
		if (requestUrl != null) {

			try {
				URL url = new URL(WebUtils.rewriteUrl(requestUrl));
				InputStream istream = (InputStream) url.getContent();
				if(istream!=null) {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(istream, null, o);
					// Find the correct scale value. It should be the power of 2.
					
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					int scale = 1;
					while (true) {
						if (width_tmp / 2 < 72
								|| height_tmp / 2 < 72) {
							break;
						}
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}
			
					// Decode with inSampleSize
					BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
					scaledOptions.inPurgeable = true;
					scaledOptions.inSampleSize = scale;
					bitmap = BitmapFactory.decodeStream((InputStream) url.getContent(), null, scaledOptions);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	
}
