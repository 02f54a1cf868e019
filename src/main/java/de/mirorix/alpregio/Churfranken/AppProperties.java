package de.mirorix.alpregio.Churfranken;

import android.content.res.Resources;

import de.mirorix.utils.Log;
import de.mirorix.utils.SimOperatorUtil;

/**
 * This class supplies the properties for the selected application instance. 
 * It provides a layer of abstraction between the logic and philosophy of the concept of 
 * multiple instances of the app and what resources actually are used for this.
 */
public class AppProperties {
	/**
	 * Values of the "CASE" extra of the list screens: category list, Merkzettel, theme topic.
	 * No constant with value 2 is defined here.
	 */
	public static final int DETAILLIST_CASE_CATEGORY = 1;
	public static final int DETAILLIST_CASE_MERKZETTEL = 3;
	public static final int DETAILLIST_CASE_THEMEAPP = 4;
	
	/**
	 * These values match the numbered list in getRegionTreeMode and the integer resource
	 * region_tree. Reordering them changes what a stored resource value means.
	 */
	public static final int REGIONTREE_ALLREGIONS = 0;
	public static final int REGIONTREE_GERMANY = 1;
	public static final int REGIONTREE_AUSTRIA = 2;
	public static final int REGIONTREE_SWITZERLAND = 3;

	
	/**
	 * Each cache starts as null, which means "not read yet". Boolean rather than boolean is needed
	 * so an unread flag can be told apart from false. This class never resets a value to null, so
	 * resource changes after the first read are not seen.
	 */
	private static Boolean themeApp = null;
	private static Boolean includeRegionFilter = null;
	private static Boolean includeOfflineFunctionality = null;
	private static Boolean includeAdMob = null;
	private static Boolean includeAugmentedReality = null;
	private static Boolean includeAudioGuide = null;
	private static Boolean includeVideoGuide = null;
	private static Boolean includeOAWinterMap = null;
	private static Boolean includeSwissTopoMapStandalone = null;
	private static Boolean includeSwissTopoMap = null;
	private static Boolean showOnlyMirorixOsm = null;
	private static Boolean showCycleWaysOnMirorixOsm = null;
	private static Boolean swissTopoOfflineDualDownloadMode = null;
	private static Boolean startMapAtUserPosition = null;
	private static Boolean telekomProviderApp = null;
	private static Boolean showAdacExclusiveContent = null;
	/**
	 * Stays null until checkSimOperator obtains a result. It also stays null while
	 * telekomProviderApp() is false.
	 */
	private static SimOperatorUtil.SimOperator premiumSimOperator = null;
	
	private static Integer regionTreeMode = null;
	
	/*
	 * This variable determines if a certain app instance is a pure theme app despite having regions assigned.
	 */
	public static boolean isThemeApp() {
		// The resource is read only on the first call. A missing resource is cached as false, so
		// the failed lookup and its stack trace happen at most once. Every boolean getter below
		// follows this same pattern.
		if (themeApp == null) {
			try {
				themeApp = MyApplication.getAppContext().getResources().getBoolean(R.bool.is_theme_app);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				themeApp = false;
				e.printStackTrace();
			}
		}
		return themeApp;
	}

	/*
	 * This variable determines if the application should include the region filter which specifies
	 * which regions should be included in the whole app.
	 */
	public static boolean includeRegionFilter() {
		if (includeRegionFilter == null) {
			try {
				includeRegionFilter = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_regionfilter);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeRegionFilter = false;
				e.printStackTrace();
			}
		}
		return includeRegionFilter;
	}
	
	/*
	 * This variable determines if the offline functionality (download buttons for regions) is active.
	 */
	public static boolean includeOfflineFunctionality() {
		if (includeOfflineFunctionality == null) {
			try {
				includeOfflineFunctionality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_offline_functionality);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeOfflineFunctionality = false;
				e.printStackTrace();
			}
		}
		return includeOfflineFunctionality;
	}
	
	/*
	 * This variable determines if AdMob ads should be shown for this app.
	 */
	public static boolean includeAdMob() {
		if (includeAdMob == null) {
			try {
				includeAdMob = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_admob);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeAdMob = false;
				e.printStackTrace();
			}
		}
		return includeAdMob;
	}
	
	/*
	 * This variable determines if augmented reality functionality is included
	 */
	public static boolean includeAugmentedReality() {
		if (includeAugmentedReality == null) {
			try {
				includeAugmentedReality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_augmented_reality);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeAugmentedReality = false;
				e.printStackTrace();
			}
		}
		return includeAugmentedReality;
	}
	
	/*
	 * This variable determines if the audio guide is included
	 */
	public static boolean includeAudioGuide() {
		if (includeAudioGuide == null) {
			try {
				includeAudioGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_audioguide);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeAudioGuide = false;
				e.printStackTrace();
			}
		}
		return includeAudioGuide;
	}
	
	/*
	 * This variable determines if the video guide is included
	 */
	public static boolean includeVideoGuide() {
		if (includeVideoGuide == null) {
			try {
				includeVideoGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_videoguide);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeVideoGuide = false;
				e.printStackTrace();
			}
		}
		return includeVideoGuide;

	}
	
	/*
	 * This variable determines if the OA winter maps are displayed
	 */
	public static boolean includeOAWinterMap() {
		if (includeOAWinterMap == null) {
			try {
				includeOAWinterMap = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_oa_wintermap);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeOAWinterMap = false;
				e.printStackTrace();
			}
		}
		return includeOAWinterMap;
	}
	
	/*
	 * This variable determines if swiss topo specific map functionality is included
	 */
	public static boolean includeSwissTopoMapStandalone() {
		if (includeSwissTopoMapStandalone == null) {
			try {
				includeSwissTopoMapStandalone = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_swisstopo_map_standalone);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeSwissTopoMapStandalone = false;
				e.printStackTrace();
			}
		}
		return includeSwissTopoMapStandalone;
	}
	
	/**
	 * This variable determines if swiss topo specific map should be displayed
	 */
	public static boolean includeSwissTopoMap() {
		if (includeSwissTopoMap == null) {
			try {
				includeSwissTopoMap = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_swisstopo_map);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				includeSwissTopoMap = false;
				e.printStackTrace();
			}
		}
		return includeSwissTopoMap;
	}
	
	/**
	 * This variable determines if only mirorix osm should be displayed
	 */
	public static boolean showOnlyMirorixOsm() {
		if (showOnlyMirorixOsm == null) {
			try {
				showOnlyMirorixOsm = MyApplication.getAppContext().getResources().getBoolean(R.bool.show_only_mirorix_osm);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				showOnlyMirorixOsm = false;
				e.printStackTrace();
			}
		}
		return showOnlyMirorixOsm;
	}
	
	/**
	 * This variable determines if cycle ways should be displayed
	 */
	public static boolean showCycleWaysOnMirorixOsm() {
		if (showCycleWaysOnMirorixOsm == null) {
			try {
				showCycleWaysOnMirorixOsm = MyApplication.getAppContext().getResources().getBoolean(R.bool.show_cycle_ways_on_mirorix_osm);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				showCycleWaysOnMirorixOsm = false;
				e.printStackTrace();
			}
		}
		return showCycleWaysOnMirorixOsm;
	}
	
	
	/**
	 * This variable determines if the swiss topo map should also be downloaded for the offline mode
	 */
	public static boolean swissTopoOfflineDualDownloadMode() {
		if (swissTopoOfflineDualDownloadMode == null) {
			try {
				swissTopoOfflineDualDownloadMode = MyApplication.getAppContext().getResources().getBoolean(R.bool.swiss_topo_offline_dual_download_mode);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				swissTopoOfflineDualDownloadMode = false;
				e.printStackTrace();
			}
		}
		return swissTopoOfflineDualDownloadMode;
	}
	
	/**
	 * This variable determines if the map should be started at the user 
	 * position and not at the center of offline map
	 */
	public static boolean startMapAtUserPosition() {
		if (startMapAtUserPosition == null) {
			try {
				startMapAtUserPosition = MyApplication.getAppContext().getResources().getBoolean(R.bool.start_map_at_user_position);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				startMapAtUserPosition = false;
				e.printStackTrace();
			}
		}
		return startMapAtUserPosition;
	}
	
	/**
	 * This variable determines if the app is a Telekom provider app
	 */
	public static boolean telekomProviderApp() {
		if (telekomProviderApp == null) {
			try {
				telekomProviderApp = MyApplication.getAppContext().getResources().getBoolean(R.bool.telekom_provider_app);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				telekomProviderApp = false;
				e.printStackTrace();
			}
		}
		return telekomProviderApp;
	}
	
	/**
	 * This variable determines if adac exclusive content should be displayed
	 */
	public static boolean showAdacExclusiveContent() {
		if (showAdacExclusiveContent == null) {
			try {
				showAdacExclusiveContent = MyApplication.getAppContext().getResources().getBoolean(R.bool.show_adac_exclusive_content);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of false.
				showAdacExclusiveContent = false;
				e.printStackTrace();
			}
		}
		return showAdacExclusiveContent;
	}
	
	/**
	 * This variable determines which regionTree should be used:<br/>
	 * 0) All regions<br/>
	 * 1) Only a German tree<br/>
	 * 2) Only an Austrian tree<br/>
	 * 3) Only a Swiss tree<br/>
	 */
	public static int getRegionTreeMode() {
		if (regionTreeMode == null) {
			try {
				// Any integer from the resource is accepted. Nothing checks it against the four
				// REGIONTREE constants.
				regionTreeMode = MyApplication.getAppContext().getResources().getInteger(R.integer.region_tree);
			} catch (Resources.NotFoundException e) {
				// When a certain resource is not found, a NotFoundException will be thrown. In that case, we'll assume the default 
				// value of 1 for REGIONTREE_GERMANY.
				regionTreeMode = AppProperties.REGIONTREE_GERMANY;
				e.printStackTrace();
			}
		}
		return regionTreeMode;
	}

	
	/**
	 * Initializes all properties.
	 */
	public static void init() {
		// All reads share one try block, so a missing resource stops the sequence. Fields before
		// it keep the values just read, and later fields keep whatever they held before. Fields
		// still null are filled on demand by their getters with the getter default. Example: if
		// include_admob is missing, themeApp through includeOfflineFunctionality are set, and
		// includeAdMob onward are left to their getters.
		try {
			// Overwrites any value already cached by an earlier getter call.
			themeApp = MyApplication.getAppContext().getResources().getBoolean(R.bool.is_theme_app);
			includeRegionFilter = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_regionfilter);
			includeOfflineFunctionality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_offline_functionality);
			includeAdMob = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_admob);
			includeAugmentedReality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_augmented_reality);
			includeAudioGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_audioguide);
			includeVideoGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_videoguide);
			includeOAWinterMap = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_oa_wintermap);
			includeSwissTopoMapStandalone = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_swisstopo_map_standalone);
			includeSwissTopoMap = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_swisstopo_map);
			showOnlyMirorixOsm = MyApplication.getAppContext().getResources().getBoolean(R.bool.show_only_mirorix_osm);
			showCycleWaysOnMirorixOsm = MyApplication.getAppContext().getResources().getBoolean(R.bool.show_cycle_ways_on_mirorix_osm);
			swissTopoOfflineDualDownloadMode = MyApplication.getAppContext().getResources().getBoolean(R.bool.swiss_topo_offline_dual_download_mode);
			startMapAtUserPosition = MyApplication.getAppContext().getResources().getBoolean(R.bool.start_map_at_user_position);
			telekomProviderApp = MyApplication.getAppContext().getResources().getBoolean(R.bool.telekom_provider_app);
			showAdacExclusiveContent = MyApplication.getAppContext().getResources().getBoolean(R.bool.show_adac_exclusive_content);
			
			// Read last, so it is skipped whenever any boolean resource is missing.
			regionTreeMode = MyApplication.getAppContext().getResources().getInteger(R.integer.region_tree);
		} catch (Resources.NotFoundException e) {
			Log.e(AppProperties.class, "Error executing AppProperties.init();");
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Checks which SIM operator has the sim card in this moment
	 */
	private static SimOperatorUtil.SimOperator checkSimOperator() {
		// When this is false, premiumSimOperator is left unchanged, so the result is whatever was
		// stored before, normally null.
		if (telekomProviderApp()) {
			premiumSimOperator = SimOperatorUtil.isTelekomPremium(MyApplication.getAppContext());
		}
		return premiumSimOperator;
	}
	
	
	/**
	 * Checks if sim operator is telekom
	 */
	public static SimOperatorUtil.SimOperator isTelekomPremium() {
		// Only a non-null result is cached. While the check yields null, every call repeats
		// checkSimOperator. Once a result is stored, a later SIM change is not picked up.
		if (premiumSimOperator == null) {
			checkSimOperator();
		}
		return premiumSimOperator;
	}

}
