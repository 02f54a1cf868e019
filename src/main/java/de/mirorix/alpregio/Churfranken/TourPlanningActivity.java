/*
 * Lets the user arrange the waypoints held in the shared RoutingContainer singleton in a
 * drag-and-drop list, choose a routing network, and save the arranged route as a tour. onCreate
 * builds the network selectors and wires a drag listener, and every list edit goes through
 * DnDListAdapter followed by checkSaveButton, which reads the container size. Saving opens a title
 * dialog that builds a DetailedTourOrPoi and asks the container which leg results are missing. If
 * none are missing, distance, duration and geometry are stored at once through OAApi; otherwise
 * CalculateRouteTask fetches the missing legs in the background and stores the tour the same way
 * in onPostExecute. The don't-save button and onDestroy clear the container.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.utils.DnDListAdapter;
import de.mirorix.utils.DnDListView;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TourPlanningActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {


	// MENU
	private static final int MENU_HOME = 1;
	
	// UI elements
	private FrameLayout trashcanView;
	private FrameLayout trashcanViewAnimationLayout;
	private Button saveButton;
	private Button mapButton;
	private Button dontSaveButton;
	private LinearLayout networksLayout;
	private LinearLayout networkSelectorsLayout;
	private TextView networkHint;
	
	// Routing container
	private DnDListView listView;
	private DnDListAdapter listAdapter;
	/**
	 * Set by the save dialog and read later by CalculateRouteTask.onPostExecute, so it must be
	 * assigned before the task starts.
	 */
	private DetailedTourOrPoi routingTour = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourplanning);
		
		// get UI elements
		trashcanView = (FrameLayout)findViewById(R.id.tourPlanningTrashcan);
		trashcanViewAnimationLayout = (FrameLayout)findViewById(R.id.tourPlanningTrashcanAnimationLayout);
		networksLayout = (LinearLayout)findViewById(R.id.tourPlanningNetworksLayout);
		networkSelectorsLayout = (LinearLayout)findViewById(R.id.tourPlanningNetworkSelectors);
		networkHint = (TextView)findViewById(R.id.tourPlanningNetworkHint);
		
		// organize network selectors
		this.organizeNetworkSelectors();
		
		// Button Listener
		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(this);
		dontSaveButton = (Button) findViewById(R.id.buttonDontSave);
		dontSaveButton.setOnClickListener(this);
		mapButton = (Button) findViewById(R.id.buttonRoutingMap);
		mapButton.setOnClickListener(this);
		
		// ListView
		listView = (DnDListView) findViewById(R.id.sortableDnDListView);

		listAdapter = new DnDListAdapter(this);

		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setDragPixelListener(new DnDListView.DragPixelListener() {
			
			public void startDragging(int itemPosition, int x, int y) {
				// The layout animation is set on each drag so the trashcan slides in again every
				// time it becomes visible.
				trashcanViewAnimationLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(TourPlanningActivity.this, R.anim.layout_animation_top_slide));
				trashcanView.setVisibility(View.VISIBLE);
			}
			
			public void drag(int x, int y) {
				// The threshold is raised by the network bar height only while that bar is shown.
				// Example: with trashcan top 700, trashcan height 80 and a visible 120 px bar, any
				// y of 500 or more counts as over the trashcan; with the bar hidden the threshold
				// is 620.
				int networkSelectorsLayoutsHeight = 0;
				if(networksLayout.getVisibility() == View.VISIBLE) {
					networkSelectorsLayoutsHeight = networksLayout.getHeight();
				}
				// Same test as stopDragging, so the red highlight always matches what a drop at
				// this point will do.
				if(y >= (trashcanViewAnimationLayout.getTop() - trashcanViewAnimationLayout.getHeight()) - networkSelectorsLayoutsHeight) {
					trashcanView.setBackgroundColor(Color.argb(200, 255, 50, 50));
				} else {
					trashcanView.setBackgroundColor(Color.argb(170, 170, 170, 170));
				}
			}
			
			public void stopDragging(int itemPositionFrom, int itemPositionTo, int x, int y) {
				int networkSelectorsLayoutsHeight = 0;
				if(networksLayout.getVisibility() == View.VISIBLE) {
					networkSelectorsLayoutsHeight = networksLayout.getHeight();
				}
				
				// A drop in the trashcan zone deletes the dragged item, whatever itemPositionTo
				// is.
				if(y >= (trashcanViewAnimationLayout.getTop() - trashcanViewAnimationLayout.getHeight()) - networkSelectorsLayoutsHeight) {
					listAdapter.deleteItem(itemPositionFrom);
					listAdapter.notifyDataSetChanged();
					checkSaveButton();
				} else {
					// INVALID_POSITION means the drop landed on no list position, so the order is
					// left unchanged.
					if(itemPositionTo != AdapterView.INVALID_POSITION) {
						listAdapter.moveItem(itemPositionFrom, itemPositionTo);
						listAdapter.notifyDataSetChanged();
						checkSaveButton();
					}
				}
				// Hidden again after every drop, including one that changed nothing.
				trashcanView.setVisibility(View.GONE);
			}			
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, getString(R.string.Startseite))
				.setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HOME:
			Intent i = new Intent(this, MainActivity.class);
			// CLEAR_TOP brings an existing MainActivity to the front and removes the activities
			// above it, and finish() also ends this one.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on each return to the foreground, not only after onCreate, so the list and the save
		// button are rebuilt after the edit or map screens started from here close.
		listAdapter.resetItems();
		listAdapter.notifyDataSetChanged();
		checkSaveButton();
	}

	public void onClick(View v) {
		if (v == this.saveButton) {
			showSaveRouteDialog();
		}

		if (v == this.dontSaveButton) {
			// Discards the planned route in the shared container, then rebuilds the list from it.
			RoutingContainer.clear();
			listAdapter.resetItems();
			listAdapter.notifyDataSetChanged();
			checkSaveButton();
		}
		
		if (v == this.mapButton) {
			Intent mapIntent = new Intent(this,
					MapsGroup.class);
			// The map screen receives this flag so it opens in routing mode rather than in its
			// usual mode.
			mapIntent.putExtra("ROUTING_MODE", true);
			startActivity(mapIntent);
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, TourPlanningSubActivity.class);
		// The tapped list position identifies the waypoint for the edit screen.
		i.putExtra("ROUTING_LISTPOSITION", position);
		startActivity(i);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final int pos = position;
		final CharSequence[] items = { getString(R.string.Bearbeiten),
				getString(R.string.Loeschen) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Optionen));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// Edit
					Intent i = new Intent(TourPlanningActivity.this, TourPlanningSubActivity.class);
					i.putExtra("ROUTING_LISTPOSITION", pos);
					startActivity(i);
				} else if (item == 1) {
					// Delete
					listAdapter.deleteItem(pos);
					listAdapter.notifyDataSetChanged();
					checkSaveButton();
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

		// Returning true consumes the long press, so onItemClick does not fire for the same
		// gesture.
		return true;
	}

	/**
	 * Check when element is added if the save route button should be enabled
	 * 
	 */
	private void checkSaveButton() {

		// A route needs at least two points: with 0 or 1 items saving stays disabled, and with 2
		// or more it is enabled. The save dialog reads item 0 and relies on this rule.
		if (RoutingContainer.instance().getItemsSize() > 1) {
			saveButton.setEnabled(true);
		} else {
			saveButton.setEnabled(false);
		}

	}

	@Override
	protected void onDestroy() {
		// Destroying the activity discards the planned route held in the singleton.
		RoutingContainer.clear();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The network bar is hidden in landscape and shown in portrait. The drag threshold reads
		// its visibility, so the trashcan zone moves with it.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(networksLayout != null) {
				networksLayout.setVisibility(View.GONE);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(networksLayout != null) {
				networksLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Will organize the TourPlannerNetwork selectors (which are defined inside tour_planner_network_selectors in the strings.xml).
	 */
	private void organizeNetworkSelectors() {
		String av = this.getResources().getString(R.string.tour_planner_network_selectors);
		// The resource holds a comma-separated list of network tags. Entries that Routing cannot
		// handle are dropped, and the kept ones keep their resource order.
		String[] avArray = av.split(",");
		ArrayList<String> availableSelectors = new ArrayList<String>();
		
		// check if available networks can be handled
		for(String avItem : avArray) {
			if(Routing.canHandleRoutingNetwork(avItem)) {
				availableSelectors.add(avItem);
			}
		}
		
		// add available networks
		if(availableSelectors.size() > 1) {
			// The toggle buttons act as a radio group. A ToggleButton flips its checked state
			// before onClick runs, so an unchecked button here means the user tapped the one
			// already selected, and it is checked again.
			OnClickListener radioListener = new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ToggleButton tb = (ToggleButton)arg0;
                    if(!tb.isChecked()) {
                        tb.setChecked(true);
                    } else {
                        // Assumes every child of networkSelectorsLayout is a FrameLayout whose
                        // first child is the ToggleButton, as inflated from
                        // network_selector_layout below.
                        for(int i = 0; i < networkSelectorsLayout.getChildCount(); i++) {
                            FrameLayout fl = (FrameLayout)networkSelectorsLayout.getChildAt(i);
                            ToggleButton tmp = (ToggleButton)fl.getChildAt(0);
                            if(!tmp.equals(arg0)) {
                                tmp.setChecked(false);
                            }
                        }
                        Log.e(getClass(),"RoutingNetwork applied_" + (String)tb.getTag());
                        Routing.setSelectedRoutingNetwork((String)tb.getTag());
                        TourPlanningActivity.this.displayNetworkHint((String)tb.getTag());
                        // the network changed, so old results no longer apply
                        Log.e(getClass(),"TourplanningActivity: cleared old results");
                        // Switching networks drops the stored leg results, so the next save
                        // recalculates every leg with the new network.
                        RoutingContainer.instance().clearResults();
                    }
                }

            };

            LayoutInflater lInflater = this.getLayoutInflater();
            for(int i=0; i < availableSelectors.size(); i++) {
                FrameLayout fl = (FrameLayout)lInflater.inflate(R.layout.network_selector_layout, null);

                ToggleButton tb = (ToggleButton)fl.findViewById(R.id.network_selector_togglebutton);
                // The tag carries the network name that the listener passes to Routing and
                // displayNetworkHint.
                tb.setTag(availableSelectors.get(i));
                tb.setOnClickListener(radioListener);
                ImageView iconTmp = (ImageView)fl.findViewById(R.id.network_selector_imageview);
                iconTmp.setImageDrawable(Routing.getDrawableForNetworkSelector(availableSelectors.get(i)));

                this.networkSelectorsLayout.addView(fl);
                // Layout params are read only after addView, because a view inflated with a null
                // root has none until a parent assigns default LinearLayout params.
                LayoutParams lp = (LayoutParams) fl.getLayoutParams();
                // Equal weights make the selectors share the layout's space evenly.
                lp.weight = 1f;
                lp.height = this.getResources().getDimensionPixelSize(R.dimen.tourplanner_networkselector_height);
                fl.setLayoutParams(lp);
                // The first usable network is selected and applied at startup, which matches
                // Routing's selection to the checked button.
                if(i==0) {
                    tb.setChecked(true);
                    Log.e(getClass(),"RoutingNetwork applied_" + (String)tb.getTag());
                    Routing.setSelectedRoutingNetwork((String)tb.getTag());
                    this.displayNetworkHint((String)tb.getTag());
                } else {
                    tb.setChecked(false);
                }
            }

            this.networksLayout.setVisibility(View.VISIBLE);
		} else {
			Log.e(getClass(),"RoutingNetwork applied_" + av);
			// A single supported entry is applied; with none, the resource string is passed on and
			// Routing falls back to Outdoor. No hint is shown.
			Routing.setSelectedRoutingNetwork(availableSelectors.size() == 1 ? availableSelectors.get(0) : av);
			
			networksLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * will display a hint for the user to hint the routing network for what the route has been calculated
	 * @param routingNetworkTag
	 */
	private void displayNetworkHint(String routingNetworkTag) {
		// Made visible first, then hidden again only for an unknown tag.
		this.networkHint.setVisibility(View.VISIBLE);
		// A null, empty or "Outdoor" tag falls through to the hiking label. Known cycling tags get
		// their own label, and any other tag hides the hint.
		if (routingNetworkTag != null
				&& !routingNetworkTag.equals("")
				&& !routingNetworkTag.equals("Outdoor")) {
			if (routingNetworkTag.equals("Cycling")) {
				this.networkHint.setText(this.getString(R.string.Radfahren));
			} else if (routingNetworkTag.equals("LongDistanceCycling")) {
				this.networkHint.setText(this.getString(R.string.Fernradwege));
			} else if (routingNetworkTag.equals("MTB")) {
				this.networkHint.setText("Mountainbike");
			} else if (routingNetworkTag.equals("RacingBike")) {
				this.networkHint.setText(this.getString(R.string.Rennrad));
			} else if (routingNetworkTag.equals("Transalp")) {
				this.networkHint.setText("Moutainbike Transalp");
			} else {
				this.networkHint.setVisibility(View.GONE);
			}
		} else {
			this.networkHint.setText(this.getString(R.string.Wandern));
		}
	}
	
	/**
	 * GUI for saving the routing tour with a tour name and check for errors
	 * 
	 */
	private void showSaveRouteDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.Tourname));
		dialog.setContentView(R.layout.routing_save_dialog);
		final EditText editText = (EditText) dialog
				.findViewById(R.id.routing_save_dialog_edittext);
		Button buttonCancel = (Button) dialog
				.findViewById(R.id.routing_save_dialog_btn_cancel);
		// Cancel only closes the dialog; no tour object is created.
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button buttonSave = (Button) dialog
				.findViewById(R.id.routing_save_dialog_btn_save);
		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With an empty title a toast is shown and the dialog stays open, because dismiss
				// is reached only in the else branch.
				if (editText.length() == 0) {
					Toast.makeText(
							TourPlanningActivity.this,
							getString(R.string.Bitte_geben_Sie_einen_Titel_ein_),
							Toast.LENGTH_SHORT).show();
				} else {
					RoutingContainer routingContainer = RoutingContainer
							.instance();

					routingTour = new DetailedTourOrPoi();
					routingTour.setRoutingTour(true);
					// fake id from the current time
					routingTour.setId(Long.toString(System.currentTimeMillis()));
					routingTour.setTitle(editText.getText().toString());
					routingTour.setType("tour");
					// The tour position is the first waypoint; the enabled save button guarantees
					// there is more than one.
					routingTour.setLatitude(routingContainer.getItem(0)
							.getLatitude());
					routingTour.setLongitude(routingContainer.getItem(0)
							.getLongitude());
					

					// checkResults returns the indices of legs with no stored result. An empty
					// list means the whole route can be saved right away.
					ArrayList<Integer> missingRoutes = routingContainer
							.checkResults();

					if (missingRoutes.size() == 0) {
						double distance = Routing
								.getTourDistance(routingContainer);
						double duration = Routing
								.getTourDuration(routingContainer);
						String geometry = Routing
								.getTourGeometryString(routingContainer);

						routingTour.setLength(distance);
						// The duration is cast to int, which drops any fractional part.
						routingTour.setTime((int) duration);
						routingTour.setGeometry(geometry);
						OAApi api = OAApi.instance(TourPlanningActivity.this);
						api.addToMerkzettel(routingTour);
						api.cacheDetailedGsonToInternalStorage(routingTour.getId(), MODE_PRIVATE, routingTour);
						Toast.makeText(
								TourPlanningActivity.this,
								getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_),
								Toast.LENGTH_LONG).show();
						
					} else {
						// The missing indices go to the task as one array. The dialog is dismissed
						// right after, while the calculation continues in the background.
						new CalculateRouteTask().execute(missingRoutes
								.toArray(new Integer[missingRoutes.size()]));

					}

					dialog.dismiss();
				}
			}
		});
		dialog.show();

	}

	private class CalculateRouteTask extends
			AsyncTask<Integer[], Integer, Integer> {

		ProgressDialog progressDialog;
		private Timer progressTimer;
		/**
		 * Delay in milliseconds before the progress dialog may appear; shorter calculations show
		 * no dialog at all.
		 */
		private final int PROGRESS_TIMER = 400;
		/**
		 * Volatile because it is written on the UI thread and read on the Timer thread.
		 */
		private volatile boolean ON_PROGRESS = false;

		RoutingContainer routingContainer;

		@Override
		protected void onPreExecute() {
			ON_PROGRESS = true;
			this.progressTimer = new Timer();
			// show the progress dialog only if the calculation takes longer than PROGRESS_TIMER ms
			progressTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// First check on the timer thread; the calculation may already have finished
					// when the timer fires.
					if (ON_PROGRESS == true) {
						runOnUiThread(new Runnable() {

							public void run() {
								// a calculation that ended meanwhile shows none
								if (ON_PROGRESS) {
									// The dialog can be cancelled by the user, which only
									// dismisses it; the background calculation keeps running.
									progressDialog = ProgressDialog
											.show(TourPlanningActivity.this,
													"",
													getString(R.string._Ihre_Route_wir_berechnet___),
													true, true,
													new DialogInterface.OnCancelListener() {
														public void onCancel(
																DialogInterface dialog) {
															dialog.dismiss();
														}
													});
								}
							}
						});
					}
				}
			}, PROGRESS_TIMER);
		}

		@Override
		protected Integer doInBackground(Integer[]... params) {

			Integer[] missingRoutes = params[0];

			routingContainer = RoutingContainer.instance();

			for (int i = 0; i < missingRoutes.length; i++) {
				// A missing index is mapped to its leg endpoints by integer halving. Example:
				// index 4 or 5 gives from item 2 and to item 3.
				Address from = routingContainer.getItem(missingRoutes[i] / 2);
				Address to = routingContainer.getItem(missingRoutes[i] / 2 + 1);

				// The selected network is read on the background thread for each leg, so a network
				// change during the run affects the legs not yet fetched.
				RoutingResult routingResult = Routing.getRoutingGeometry(from,
						to, Routing.getSelectedRoutingNetwork());

				// cancel the task if the routing service gives no valid result
				if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
					Log.e(getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
					routingContainer.putResult(missingRoutes[i], routingResult);
				} else {
					// cancel(false) does not leave the loop, so later legs are still fetched and
					// stored. Once cancelled, AsyncTask calls onCancelled instead of
					// onPostExecute, so nothing is saved.
					this.cancel(false);
				}

			}
			return null;
		}

		@Override
		public void onPostExecute(Integer result) {
			// Stops a timer that has not fired yet, and clearing ON_PROGRESS stops a dialog
			// already queued on the UI thread.
			progressTimer.cancel();
			ON_PROGRESS = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Totals are built from the container, which now holds both the results stored earlier
			// and those fetched by this task.
			double distance = Routing.getTourDistance(routingContainer);
			double duration = Routing.getTourDuration(routingContainer);
			String geometry = Routing.getTourGeometryString(routingContainer);

			routingTour.setLength(distance);
			routingTour.setTime((int) duration);
			routingTour.setGeometry(geometry);
			// Same storing steps as the direct path in the save dialog: add the tour to the
			// Merkzettel and cache it privately under its id.
			OAApi api = OAApi.instance(TourPlanningActivity.this);
			api.addToMerkzettel(routingTour);
			api.cacheDetailedGsonToInternalStorage(routingTour.getId(), MODE_PRIVATE, routingTour);
			Toast.makeText(
					TourPlanningActivity.this,
					getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_),
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onCancelled() {
			// Same cleanup as onPostExecute, because only one of the two runs for a given
			// execution.
			progressTimer.cancel();
			ON_PROGRESS = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// The tour is not saved on this path, but legs fetched before cancellation stay in the
			// container for the next attempt.
			Toast.makeText(
					TourPlanningActivity.this,
					getString(R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_),
					Toast.LENGTH_LONG).show();
		}
	}
}
