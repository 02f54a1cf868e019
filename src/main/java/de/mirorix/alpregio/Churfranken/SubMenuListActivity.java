/*
 * Shows one level of a category or navigation menu as a list and, on a tap, opens the next level
 * or a detail screen. onCreate reads the mode ("CASE"), tree type and header from the launching
 * intent or from saved state, then starts PopulateListTask. That task walks the JSON category tree
 * or a navigation item off the UI thread and publishes one row name at a time. onProgressUpdate
 * appends each name to the elements vector that backs the adapter. In top-level mode the task also
 * fills listedCats and droppedCats, which onItemClick reads to map a row back to its category
 * index. When ads are enabled a banner is added, and orientation changes re-split the vertical
 * space between two placeholders and the list.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.mirorix.objects.CatTree.TreeType;
import de.mirorix.themenapp.RegionFilterActivity;
import de.mirorix.utils.DefaultListAdapter;
import de.mirorix.utils.Log;
import de.mirorix.utils.MyAnimations;
import de.mirorix.utils.NavigationItem;
import de.mirorix.utils.NavigationItemsHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own row click listener and as the listener for banner ad callbacks.
 */
public class SubMenuListActivity extends ListActivity implements OnItemClickListener, AdListener {

	/**
	 * Id of the only options item; onOptionsItemSelected compares against it.
	 */
	private static final int MENU_HOME = Menu.FIRST;

	private TextView subMenuHeader;
	/**
	 * Row texts in display order; the adapter wraps this same vector, so a row appears once a name
	 * is added and the adapter is notified.
	 */
	private Vector<String> elements;
	private DefaultListAdapter defaultListAdapter;
	/**
	 * Top-level category indexes whose single child is listed in their place; onItemClick checks
	 * membership to go straight to the detail list.
	 */
	private Vector<Integer> droppedCats;
	// the category array index of each list row
	private Vector<Integer> listedCats;
	
	/**
	 * One of the PopulateListTask mode constants; it selects both how the list is filled and what
	 * a tap does. 0 matches no mode, so nothing would load.
	 */
	private int thisCase = 0;
	private TreeType treeType;
	private String headerText;
	/**
	 * Parent category index in SUBSUBMENULIST mode; it becomes the second entry of the positions
	 * array sent on a tap.
	 */
	private int parentPosition;
	private OAApi api;
	private Resources resources;
	private View placeHolderViewTop;
	private View placeHolderViewBottom;
	/**
	 * Set only in SUBMENULIST_ADDITIONAL mode; tapped rows are looked up in it by title.
	 */
	private NavigationItem navigationSubMenu;

	// the Ad View part
	private AdView adView;
	/**
	 * Stays null when ads are off; onReceiveAd uses it, but that callback comes from adView, which
	 * is only created together with this layout.
	 */
	private RelativeLayout adViewLayout;
 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.submenu_listactivity);

		api = OAApi.instance(this);
		resources = getResources();
		droppedCats = new Vector<Integer>();
		listedCats = new Vector<Integer>();
		
		subMenuHeader = (TextView) findViewById(R.id.submenulistHeader);
		elements = new Vector<String>();
        
		// The adapter shares the elements vector rather than a copy made here, so later adds in
		// onProgressUpdate reach it directly.
		defaultListAdapter = new DefaultListAdapter(this, elements);
		setListAdapter(defaultListAdapter);
		getListView().setLayoutAnimation(MyAnimations.getListLayoutAnimController());
        getListView().setOnItemClickListener(this);

        // AdMobView: check for premium version first
		placeHolderViewTop = findViewById(R.id.submenu_placeholderTop);
		placeHolderViewBottom = findViewById(R.id.submenu_placeholderBottom);
        // Banner ads are set up only when AdMob is included and the premium check returns null;
        // otherwise adView stays null, which onDestroy checks.
        if (AppProperties.includeAdMob()&&AppProperties.isTelekomPremium()==null) {
    		// Create the adView
    	    adView = new AdView(this, AdSize.BANNER,  getResources().getString(R.string.admob_id));
    	    
    		adViewLayout = (RelativeLayout) findViewById(R.id.submenulistAdViewLayout);
    	    adViewLayout.addView(adView);
    		adView.setAdListener(this);
    		
    	    AdRequest adRequest =new AdRequest();
    	    adView.loadAd(adRequest);
        }
        
        
        // A fresh start reads from the intent; a recreation reads the keys written by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
	        String data = getIntent().getStringExtra("treeType");
	        if (data != null)
		        treeType = TreeType.valueOf(data);
	        headerText = getIntent().getStringExtra("headerText");
	        // Without a CASE extra the screen acts as the top-level category list.
	        thisCase = getIntent().getIntExtra("CASE", PopulateListTask.SUBMENULIST);
        }
        else {
        	// The saved location is restored only when the static current location is null, so an
        	// existing value is never overwritten. The array order is {latitude, longitude}, as
        	// written in onSaveInstanceState.
        	if(LocationManagement.CURRENT_LOCATION == null){
        		double[] lastLocation = savedInstanceState.getDoubleArray("currentLocation");
        		if(lastLocation != null){
        			Location l = new Location("current");
            		l.setLatitude(lastLocation[0]);
            		l.setLongitude(lastLocation[1]);
            		LocationManagement.CURRENT_LOCATION = l;
        		}
        	}
        	
        	String data = savedInstanceState.getString("treeType");
	        if (data != null)
	        treeType = TreeType.valueOf(data);
	    headerText = savedInstanceState.getString("headerText");
	    thisCase = savedInstanceState.getInt("CASE");
        }
        
        
        subMenuHeader.setText(headerText);

        Log.e(getClass(), "Submenulist onCreate(), CASE="+thisCase + " treeType="+(treeType != null ? treeType.name() : null));
        // Applies the orientation layout once at start; onConfigurationChanged repeats it on later
        // changes.
        setNeededBackgroundColor(getResources().getConfiguration());
        
        if (thisCase == PopulateListTask.SUBMENULIST){ 
        	PopulateListTask poplist = new PopulateListTask();
        	// Argument order must match the casts in doInBackground: mode, then tree type.
        	poplist.execute(thisCase, treeType);
        } else if (thisCase == PopulateListTask.SUBSUBMENULIST) { 
        	// Read from the launching intent on both the fresh and the restored path, since it is
        	// not put into the saved state.
        	parentPosition = getIntent().getIntExtra("position", 0);
        	PopulateListTask poplist = new PopulateListTask();
        	// Arguments are mode, parent index, tree type, in the order doInBackground casts them.
        	poplist.execute(thisCase, parentPosition, treeType);
        } else if (thisCase == PopulateListTask.SUBMENULIST_ADDITIONAL) {
        	// Like the parent position, this item is taken from the launching intent on both
        	// paths.
        	navigationSubMenu = (NavigationItem) getIntent().getParcelableExtra("navigationSubMenu");
        	PopulateListTask poplist = new PopulateListTask();
        	poplist.execute(thisCase, navigationSubMenu);
        }
	}

	
	// bei Rotation oder wenn kein Platz wird diese Methode ausgefuehrt um die Variablen mitzunehmen
	@Override
	public void onSaveInstanceState(Bundle outState) {
		   // treeType is left out when null; onCreate checks for null before calling valueOf.
		   if (treeType != null) {
			   outState.putString( "treeType", treeType.name());
		   }
		   outState.putString("headerText", headerText);
		   outState.putInt("CASE", thisCase);
		   if(LocationManagement.CURRENT_LOCATION != null){
	    		// Stored as {latitude, longitude}, the order onCreate reads back.
	    		double[] lastLocation = {LocationManagement.CURRENT_LOCATION.getLatitude(),
	    				LocationManagement.CURRENT_LOCATION.getLongitude()};
	    		outState.putDoubleArray("currentLocation", lastLocation);
		   }
		   super.onSaveInstanceState(outState);
		}
	
	@Override
	public void onDestroy() {
	    if (adView != null) {
	        adView.destroy();
	      }
	    super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_HOME, 0, getString(R.string.Startseite)).setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case MENU_HOME:
			Intent intent = new Intent(this, MainActivity.class);
			
			// CLEAR_TOP returns to an existing main screen by removing the activities above it;
			// finish() also closes this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			finish();
			
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setNeededBackgroundColor(newConfig);
	}
	
	
	/**
	 *  Call this method to set the layout configuration that is needed for the listview element. It's important
	 *  for landscape mode.
	 *  
	 *  @param newConfig the resulting <code>Configuration</code> within the parameter
	 */
	private void setNeededBackgroundColor(Configuration newConfig) {
		// Two levels above the list view must be a RelativeLayout, or this cast throws.
		RelativeLayout mainLayout = (RelativeLayout) getListView().getParent().getParent();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Height 0 with a weight lets the weights split the vertical space; in landscape both
			// placeholders get weight 0 and the list weight 100, so the list takes all of it.
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 0,0);
			placeHolderViewTop.setLayoutParams(params);
			placeHolderViewBottom.setLayoutParams(params);
			
			LayoutParams listParams = new LayoutParams(LayoutParams.FILL_PARENT, 0, 100);
			getListView().setLayoutParams(listParams);
			mainLayout.setBackgroundResource(R.color.landscape_background_color);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Weights come from string resources, and parseFloat throws if they are not numeric.
			// With top 10 and bottom 15 the list gets 100-10-15 = 75, so the three weights still
			// add up to 100.
			float topPercent = Float.parseFloat(resources.getString(R.string.submenulist_margin_top_percent));
			float bottomPercent = Float.parseFloat(resources.getString(R.string.submenulist_margin_bottom_percent));
			
			Log.e(getClass()," "+topPercent+" "+bottomPercent);
			
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 0,topPercent);
			placeHolderViewTop.setLayoutParams(params);
			LayoutParams paramsBottom = new LayoutParams(LayoutParams.FILL_PARENT, 0,bottomPercent);
			placeHolderViewBottom.setLayoutParams(paramsBottom);
			
			LayoutParams listParams = new LayoutParams(LayoutParams.FILL_PARENT, 0, 100-topPercent-bottomPercent);
			getListView().setLayoutParams(listParams);
			mainLayout.setBackgroundResource(R.drawable.tablebackground);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		// gets text from this position on the list
		String text = (String) av.getAdapter().getItem(pos);

		// depending on which case there can be 3 possible actions
		switch (thisCase) {
		case PopulateListTask.SUBMENULIST: // on click of a main category go to the submenu, or to detailview if the category has only one sub-category
			// categories without children are not listed, so the row's own category index is used
			int index = listedCats.get(pos);
    		
			// a dropped category has only one sub-category, which is opened directly
			if(droppedCats.contains(index)) {
				// Index 0 is the only sub-category of the dropped category, and index is the parent
				// category; this matches the {child, parent} order used for a sub-category.
				int[] positions = {0, index};
				// With the region filter enabled, its screen comes before the detail list and
				// receives the same extras.
				if (AppProperties.includeRegionFilter()) {
					Intent intent = new Intent(this, RegionFilterActivity.class);
					intent.putExtra("headerText", text);
					intent.putExtra("treeType", treeType.name());
					intent.putExtra("positions", positions);
					intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(this, DetailListTabActivity.class);
					intent.putExtra("treeType", treeType.name());
					intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
					intent.putExtra("headerText", text);
					intent.putExtra("positions", positions);
					startActivity(intent);
				}
			}
			else {
				// Opens another instance of this activity in SUBSUBMENULIST mode; the category
				// index sent as "position" becomes that instance's parentPosition.
				Intent intent = new Intent(this, SubMenuListActivity.class);
				intent.putExtra("headerText", text);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("position", index);
				intent.putExtra("CASE", PopulateListTask.SUBSUBMENULIST);
				startActivity(intent);
			}
			break;

		case PopulateListTask.SUBSUBMENULIST: // on click of a sub-category go to detailview
			// Sub-category rows are not filtered, so pos is already the child index; it pairs with
			// the parent in {child, parent} order.
			int[] positions = {pos, parentPosition};
			// TOPTIP trees always skip the region filter and go directly to the detail list.
			if (AppProperties.includeRegionFilter() && (treeType != TreeType.TOPTIP)) {
				Intent intent = new Intent(this, RegionFilterActivity.class);
				intent.putExtra("headerText", text);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("positions", positions);
				intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(this, DetailListTabActivity.class);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
				intent.putExtra("headerText", text);
				intent.putExtra("positions", positions);
				startActivity(intent);
			}
			break;
			
		case PopulateListTask.SUBMENULIST_ADDITIONAL:
			// The tapped row is matched back to its navigation item by its title text.
			NavigationItem action =  navigationSubMenu.getNavigationItemByTitle(text);
			
			// Leaf items become an intent built from their URI; a null intent does nothing, and a
			// start failure shows a toast instead of crashing.
			if (!action.isMenu()) {
				String uriString = action.getUri();
				
				Intent intent = NavigationItemsHelper.getIntentFromUri(this, uriString, text);
				
				if (intent != null) {
					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
			else {
				// Submenu items open a nested instance of this screen, carrying the child item as
				// a parcelable.
				Intent intent = new Intent(this, SubMenuListActivity.class);
				intent.putExtra("headerText", text);
				intent.putExtra("CASE", PopulateListTask.SUBMENULIST_ADDITIONAL);
				intent.putExtra("navigationSubMenu", action);
				
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			break;
			
		default:
			break;
		}  	

    }
	
    /**
     * Takes care of loading list Data.
     * 
     */
	public class PopulateListTask extends AsyncTask<Object, Object, Object> { 

		/**
		 * Mode constants, also sent between screens as the "CASE" extra.
		 */
		public static final int SUBMENULIST = 1;
		public static final int SUBSUBMENULIST = 2;
		public static final int SUBMENULIST_ADDITIONAL = 3;
		
		private int currentCase = 0;
		
		@Override
	    protected Object doInBackground(Object... params) {
	        // params[0] is always the mode; the remaining params depend on it, as passed in
	        // onCreate.
	        currentCase = (Integer) params[0];
	        
	        switch(currentCase) {
	        case SUBMENULIST:
	        	TreeType smTreeType = (TreeType) params[1];
	        	JSONArray JSarray;
				try {
					// Only TOUR and POI trees are handled here; any other type breaks out of the
					// switch and leaves the list empty.
					if(smTreeType==TreeType.TOUR)
						JSarray = api.getCatTreeTouren().getJSONArray("category");
					else if(smTreeType == TreeType.POI) 
						JSarray = api.getCatTreePOIs().getJSONArray("category");
					else break;
					
					String str;
					// iterate trough API-array to load all elements
					for (int i1 = 0; i1 < JSarray.length(); i1++) {
						JSONArray catArraySubCall;
						try {
							
							// Each top-level entry's "category" array holds its children.
							catArraySubCall = JSarray.getJSONObject(i1).getJSONArray("category");
							// A category without children gets no row and no listedCats entry, so
							// later rows shift; if category 1 is empty, row 1 maps to category 2
							// through listedCats = [0, 2, ...].
							if(catArraySubCall.length() == 0) {
								// do nothing
							}
							else if (catArraySubCall.length() == 1) { // if category has only one subsub, present this one
								// put category to later check if it is in list
								str = catArraySubCall.getJSONObject(0).getString("name");
								// The row shows the child's name but records the parent index in
								// both vectors. Every published row adds one listedCats entry in
								// the same loop order, so listedCats position i matches row i.
								droppedCats.add(i1);
								listedCats.add(i1);
								publishProgress(str);
							}
							else { // otherwise just the category
								// A category with several children is listed under its own name.
								str = JSarray.getJSONObject(i1).getString("name");
								listedCats.add(i1);
								publishProgress(str);
							}
						} catch (JSONException e) {
							// just don't add this element
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	break;
	        	
	        case SUBSUBMENULIST:
	        	int positionParent = (Integer) params[1];
	        	TreeType ssmTreeType = (TreeType) params[2];
	        	JSONObject jsmParent;
	        	
	        	try {
	        		if(ssmTreeType == TreeType.TOUR) {
		        		JSONArray ja = api.getCatTreeTouren().getJSONArray("category");
		        		// positionParent is a top-level index, as recorded through listedCats on
		        		// the parent screen.
		        		jsmParent = ja.getJSONObject(positionParent);	        			
	        		}
	        		else if(ssmTreeType == TreeType.POI) {
	        			JSONArray ja = api.getCatTreePOIs().getJSONArray("category");
		        		jsmParent = ja.getJSONObject(positionParent);
	        		}
	        		else jsmParent = api.getCatTreeTopTipps();
	        		
	        		JSONArray JSarraySub = jsmParent.getJSONArray("category");
	        		for (int i = 0; i < JSarraySub.length(); i++) {
	        			String name = JSarraySub.getJSONObject(i).getString("name");
		        		publishProgress(name);
	        		}
	        	} catch (JSONException jEx) {
	        		jEx.printStackTrace();
	        	}
	           	break;
	       
	        case SUBMENULIST_ADDITIONAL:
	        	NavigationItem navigationSubMenu = (NavigationItem) params[1];
	        	
				// Titles are published in item order; onItemClick later finds items again by these
				// titles.
				for (int i = 0; i < navigationSubMenu.size(); i++) {
	        		publishProgress(navigationSubMenu.getNavigationItem(i).getTitle());
	        	}
	        	break;
	        }
	            
	        // The result is not used; rows arrive only through progress updates.
	        return null;
		}

		@Override
	    protected void onProgressUpdate(Object... names) {

			// Each publishProgress call carries exactly one name.
			String name = (String) names[0];
	    	
	    	// Populate Elements
	    	elements.add(name);
	    	// Runs on the UI thread, so elements and the adapter change only there; notifying per
	    	// row shows rows while loading continues.
	    	defaultListAdapter.notifyDataSetChanged();
	    }
		
		@Override
		protected void onPostExecute(Object result) {
			defaultListAdapter.notifyDataSetChanged();
		}

	}


	/**
	 * The empty ad callbacks exist only to satisfy the AdListener interface.
	 */
	@Override
	public void onDismissScreen(Ad arg0) {
		
	}


	@Override
	public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
		
	}


	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}


	@Override
	public void onPresentScreen(Ad arg0) {
		
	}


	@Override
	public void onReceiveAd(Ad adView) {
		// The GONE check means the padding grows only once: after the layout turns visible, later
		// ads skip this block.
		if (adViewLayout.getVisibility() == View.GONE) {
			// set padding for list
			int originalPadding = ((LinearLayout) getListView().getParent()).getPaddingBottom();
			// New bottom padding = current padding plus the dimension resource, so the list ends
			// above the banner space.
			int padding = originalPadding+getResources().getDimensionPixelSize(R.dimen.merkzettel_mode_list_margin_bottom);
			((LinearLayout) getListView().getParent()).setPadding(0, 0, 0, padding);
			
			adViewLayout.setVisibility(View.VISIBLE);
		}
	}
}
