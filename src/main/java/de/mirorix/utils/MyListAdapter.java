/*
 * Feeds a list of tours and points of interest into a list view, one row per element, and offers a
 * letter index for fast scrolling. The three sort methods reorder the shared element list in
 * place, record which order is active, rebuild the section index from that flag and then notify
 * the list. getView fills each row with the title, the distance from
 * LocationManagement.CURRENT_LOCATION, tour details and a preview image. It also shows a delete
 * button or a checkbox depending on the two mode flags. Checkbox changes are written back to the
 * elements through onCheckedChanged, using the row position stored in the checkbox tag.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.mirorix.alpregio.Churfranken.DetailListTabActivity;
import de.mirorix.alpregio.Churfranken.LocationManagement;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MyListAdapter extends BaseAdapter implements SectionIndexer, CompoundButton.OnCheckedChangeListener {

	private LayoutInflater mInflater;
	private ArrayList<TourOrPoi> elements;
	/**
	 * Starts as an empty array, and getSections turns a null value into an empty array, so null
	 * here simply means there is no index.
	 */
	private String[] sections = new String[0];
	/**
	 * Maps each section key to the position of the first element whose title yields that key.
	 */
	private HashMap<String, Integer> indexer;
	/**
	 * Each sort method leaves exactly one of these three flags true, and initializeSectionIndexer
	 * builds sections only while the title flag is set.
	 */
	private boolean sortedByTitle;
	private boolean sortedByDistance;
	private boolean sortedByTime;
	private ViewHolder holder;
	private ListViewPreviewLoader lvPreviewLoader;
	private Context activity;
	/**
	 * Both mode flags are read in getView, so a change shows only after the list redraws its rows.
	 */
	private boolean deleteModeEnabled = false;
	private boolean savingModeEnabled = false;

	public MyListAdapter(Activity activity, ArrayList<TourOrPoi> elements) {
		this.elements = elements;
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);

		sortedByTitle = true;
		sortedByDistance = false;
		sortedByTime = false;

		lvPreviewLoader = new ListViewPreviewLoader(activity);
	}

	/**
	 * Replaces only the list reference, so sections and indexer keep describing the old list until
	 * initializeSectionIndexer or a sort method runs.
	 */
	public void setElements(ArrayList<TourOrPoi> elements) {
		this.elements = elements;
	}

	public ListViewPreviewLoader getLvPreviewLoader() {
		return lvPreviewLoader;
	}

	public void resetSectionIndexer() {
		sections = null;
	}

	/**
	 * Keys come from the first character of the trimmed title, and null or blank titles are
	 * skipped. The loop runs from the end, so each put overwrites a key with a smaller index and
	 * leaves the position of its first element.
	 */
	public void initializeSectionIndexer() {
		indexer = new HashMap<String, Integer>();
		int size = elements.size();

		if (sortedByDistance == false && sortedByTime == false) {

			if (sortedByTitle == true) {

				for (int i = size - 1; i >= 0; i--) {
					String element = elements.get(i).getTitle();
					if (element == null || element.trim().length() == 0) {
						continue;
					}
					element = element.trim();

					// A leading symbol is dropped and the next character is used instead, so a
					// title starting with a quotation mark before Alm gives the key A. A title
					// made of a single symbol keeps that symbol as its key.
					if (!Character.isLetterOrDigit(element.charAt(0)) && element.length() > 1) {
						element = element.substring(1, 2).toUpperCase();
					}
					// Only the first character is tested, but every umlaut in the string is
					// replaced, so titles starting with Ä, Ö or Ü fall under A, O or U.
					if (istUmlaut(element.charAt(0))) {
						element = element
								.replace('Ü', 'U')
								.replace('Ö', 'O')
								.replace('Ä', 'A')
								.replace('ü', 'u')
								.replace('ö', 'o')
								.replace('ä', 'a');
					}
					// Numbers get one key per digit count: the first digit followed by a zero for
					// each further leading digit. So "125 Jahre" gives "100" and "7 Seen" gives
					// "7".
					if (Character.isDigit(element.charAt(0))) {
						StringBuffer tmp = new StringBuffer();
						tmp.append(element.charAt(0));

						for (int j = 1; j < element.length(); j++) {
							if (Character.isDigit(element.charAt(j))) {
								tmp.append("0");
							} else {
								break;
							}
						}
						indexer.put(tmp.toString().toUpperCase(), i);
					} else {
						element = element.substring(0, 1).toUpperCase();
						indexer.put(element, i);
					}
				}

				Set<String> keys = indexer.keySet();
				Iterator<String> it = keys.iterator();
				ArrayList<String> keyList = new ArrayList<String>();

				while (it.hasNext()) {
					String key = it.next();
					keyList.add(key);
				}

				// The HashMap keeps no order, so the keys are sorted before they become the
				// section array shown by the fast scroller.
				Collections.sort(keyList, new StringAlphabetComparator());
				sections = new String[keyList.size()];
				keyList.toArray(sections);
			}

		} else {
			sections = null;
		}
	}

	/**
	 * The flags must be set before initializeSectionIndexer runs, because it reads them to decide
	 * whether to build sections.
	 */
	public void sortByTitle() {
		Collections.sort(elements, new TourOrPoiAlphabetComparator());

		sortedByTitle = true;
		sortedByDistance = false;
		sortedByTime = false;

		initializeSectionIndexer();
		notifyDataSetChanged();
	}

	public boolean isSortedByTitle() {
		return sortedByTitle;
	}

	/**
	 * Distance order and time order leave sections null, so no letter index is shown for them.
	 */
	public void sortByDistance() {
		Collections.sort(elements, new TourOrPoiDistanceComparator());

		sortedByDistance = true;
		sortedByTitle = false;
		sortedByTime = false;

		initializeSectionIndexer();
		notifyDataSetChanged();
	}

	public void sortByTime() {
		Collections.sort(elements, new TourOrPoiTimeComparator());

		sortedByTime = true;
		sortedByTitle = false;
		sortedByDistance = false;

		initializeSectionIndexer();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TourOrPoi detailItem = elements.get(position);

		// Rows are recycled. A new row caches its child views in a ViewHolder stored as its tag,
		// and a reused row reads them back from that tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_list_item, parent, false);

			holder = new ViewHolder();
			holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.Button01);
			holder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkBox01);
			holder.title = (TextView) convertView.findViewById(R.id.TextView01);
			holder.distance = (TextView) convertView.findViewById(R.id.TextView02);
			holder.icon = (ImageView) convertView.findViewById(R.id.ImageView01);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String distance;
		Location tmp = new Location("POI");
		double longitude = detailItem.getLongitude();
		double latitude = detailItem.getLatitude();
		Location currentLocation = LocationManagement.CURRENT_LOCATION;

		// A coordinate of exactly 0, or an unknown current location, counts as missing and shows
		// the Keine_Angabe string.
		if (longitude == 0 || latitude == 0 || currentLocation == null) {
			distance = MyApplication.getAppContext().getString(R.string.Keine_Angabe);
		} else {
			tmp.setLongitude(longitude);
			tmp.setLatitude(latitude);
			distance = getRoundedDistanceString(currentLocation, tmp);
		}

		// Elements saved offline get a second line under the distance.
		if (detailItem.isSavedOffline()) {
			distance = distance.concat("\n"
					+ MyApplication.getAppContext().getString(R.string.Offline_gespeichert));
		}

		holder.title.setText(detailItem.getTitle());

		/*
		 * Prüfen, ob Element ein POI ist
		 */
		boolean tour;
		// Any type other than "poi" is treated as a tour.
		if (detailItem.getType().equals("poi")) {
			tour = false;
		} else {
			tour = true;
		}

		// Tours show a details line of length, duration and difficulty before the distance, and a
		// length or time of zero drops that part.
		if (tour == true) {
			double lengthDouble = detailItem.getLength();
			String length;
			if (lengthDouble == 0) {
				length = "";
			} else {
				length = getLengthString(lengthDouble);
			}
			int timeInt = detailItem.getTime();
			String time;
			if (timeInt == 0) {
				time = "";
			} else {
				time = getTimeString(timeInt);
			}
			int difficultyInt = detailItem.getDifficulty();
			String difficulty = getDifficultyString(difficultyInt);
			String tourDetails = getTourDetailsString(length, time, difficulty);
			holder.distance.setText(tourDetails + MyApplication.getAppContext().getString(R.string.Entfernung__) + distance);
		} else {
			holder.distance.setText(MyApplication.getAppContext().getString(R.string.Entfernung__) + distance);
		}

		/*
		 * ClickListener für Delete-Button
		 */
		if (deleteModeEnabled == true) {

			// The delete button's tag carries the element id, and the hosting activity handles the
			// click, so activity must be a DetailListTabActivity while delete mode is on.
			String id = detailItem.getId();
			LinearLayout buttonLayout = holder.buttonLayout;
			View child = buttonLayout.getChildAt(0);
			child.setTag(id);
			child.setOnClickListener((DetailListTabActivity) activity);
			buttonLayout.setVisibility(View.VISIBLE);

		} else {
			holder.buttonLayout.setVisibility(View.GONE);
		}
		
		/*
		 * Checkbox-Listener im Speichermodus
		 */
		if (savingModeEnabled == true) {
			boolean isChecked = detailItem.isCheckedInListView();
			LinearLayout checkBoxLayout = holder.checkBoxLayout;
			CheckBox checkBox = (CheckBox) checkBoxLayout.getChildAt(0);
			// The tag is set before setChecked. On a recycled row that still holds this listener,
			// the resulting callback therefore writes the state to the current element and not the
			// previous one.
			checkBox.setTag(position);
			checkBox.setChecked(isChecked);
			checkBox.setOnCheckedChangeListener(this);
			checkBoxLayout.setVisibility(View.VISIBLE);
		} else {
			holder.checkBoxLayout.setVisibility(View.GONE);
		}

		/*
		 * Bild setzen
		 */
		String imageId = detailItem.getImageid();
		// Without an image id, a default icon for the element's kind is shown. Otherwise the icon
		// is tagged with the id and the preview loader fills it.
		if (imageId == null) {
			if (tour == true)
				holder.icon.setImageResource(R.drawable.tourdefault);
			else
				holder.icon.setImageResource(R.drawable.poidefault);
		} else {
			holder.icon.setTag(imageId);
			lvPreviewLoader.showPreview(imageId, holder.icon, tour);
		}

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		int pos = 0;
		if (sections != null && section < sections.length) {
			String letter = sections[section];
			pos = indexer.get(letter);
		}
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections != null ? sections : new String[0];
	}

	/**
	 * Prüft, ob übergebenes Zeichen ein Deutscher Umlaut ist
	 * 
	 * @param c
	 *            Zeichen, das überprüft werden soll
	 * @return Umlaut oder nicht
	 */
	private boolean istUmlaut(char c) {
		switch (c) {
		case 'ü':
		case 'Ü':
		case 'ö':
		case 'Ö':
		case 'ä':
		case 'Ä':
			return true;
		}
		return false;
	}

	/**
	 * gerundeter Distanz String
	 * 
	 * @param l1
	 * @param l2
	 * @return DistanzString ,Angabe in Meter oder Kilometer abhängig von der
	 *         Entfernung
	 */
	private String getRoundedDistanceString(Location l1, Location l2) {
		String s;

		if (l1 == null || l2 == null) {
			s = MyApplication.getAppContext().getString(R.string.Keine_Angabe);
		} else {

			int rund;
			double rund2;
			float distanz;

			distanz = l1.distanceTo(l2);

			if (distanz >= 1000) {

				distanz = distanz / 1000;
				rund2 = ((double) Math.round((distanz * 10)) / 10);

				s = new String(rund2 + " km");

			} else {

				rund = Math.round(distanz);
				s = new String(rund + " m");
			}

		}
		return s;
	}

	/**
	 * Gibt einen String mit gesamter Streckenlänge zurück, entweder in Meter
	 * oder KM
	 * 
	 * @param lengthDouble
	 * @return
	 */
	private String getLengthString(double lengthDouble) {
		String length;
		if (lengthDouble >= 1000) {
			lengthDouble = Math.round(lengthDouble / 100) / 10.0;
			length = Double.toString(lengthDouble) + " km";
		} else {
			int lengthInt = (int) Math.round(lengthDouble);
			length = Integer.toString(lengthInt) + " m";
		}
		return length;
	}

	/**
	 * Gibt einen String mit gesamter Tourdauer zurück, in Minuten wenn Stecke
	 * kürzer als eine Stunde, sonst in Std.
	 * 
	 * @param timeInt
	 *            , gewünschte Zeit in Minuten
	 * @return Zeitstring
	 */
	private String getTimeString(int timeInt) {

		// Input is in minutes. 45 gives "45 min", 120 gives "2 h" and 125 gives "2:05 h", with
		// minutes zero-padded to two digits.
		int hoursInt = timeInt / 60;
		int minutesInt = timeInt % 60;
		String time;

		if (hoursInt == 0) { // weniger als 1 h
			time = Integer.toString(minutesInt) + " min";

		} else {
			time = Integer.toString(hoursInt);
			if (minutesInt != 0)
				time = time.concat(":" + (minutesInt < 10 ? "0" : "") + Integer.toString(minutesInt));

			time = time.concat(" h");
		}
		return time;
	}

	/**
	 * 
	 * @param difficultInt
	 *            , Wert der Schwierigkeit als Ganzzahl, -1 bedeutet keine
	 *            Angabe
	 * @return String, Schwierigkeit als String, übersetzt
	 */
	private String getDifficultyString(int difficultInt) {
		String difficulty = "";
		if (difficultInt != -1) {
			if (difficultInt > 2)
				difficulty = MyApplication.getAppContext().getString(R.string.schwer);
			else if (difficultInt < 2)
				difficulty = MyApplication.getAppContext().getString(R.string.leicht);
			else
				difficulty = MyApplication.getAppContext().getString(R.string.mittel);
		}
		return difficulty;
	}

	/**
	 * 
	 * @param length
	 * @param time
	 * @param difficulty
	 * @return String, kombiniert aus Länge |Zeit|Schwierigkeit
	 */
	private String getTourDetailsString(String length, String time, String difficulty) {
		String tourDetails = "";
		if (!length.equals("")) {
			tourDetails = tourDetails.concat(length);
		}
		if (!time.equals("")) {
			if (length.equals(""))
				tourDetails = tourDetails.concat(time);
			else
				tourDetails = tourDetails.concat(" | " + time);
		}
		if (!difficulty.equals("")) {
			if (length.equals("") && time.equals(""))
				tourDetails = tourDetails.concat(difficulty);
			else
				tourDetails = tourDetails.concat(" | " + difficulty);
		}

		if (!tourDetails.equals("")) {
			tourDetails = tourDetails.concat("\n");
		}

		return tourDetails;
	}

	private static class ViewHolder {
		
		TextView title;
		TextView distance;
		ImageView icon;
		LinearLayout buttonLayout;
		LinearLayout checkBoxLayout;
	}

	public boolean isDeleteModeEnabled() {
		return deleteModeEnabled;
	}

	/**
	 * delete modus, zeigt Löschoption in der Liste
	 * 
	 * @param deleteModeEnabled
	 */
	public void setDeleteModeEnabled(boolean deleteModeEnabled) {
		this.deleteModeEnabled = deleteModeEnabled;
	}

	public boolean isSavingModeEnabled() {
		return savingModeEnabled;
	}

	/**
	 * Turning saving mode off clears the checked flag on every element, so all checkboxes start
	 * unchecked the next time the mode is turned on.
	 */
	public void setSavingModeEnabled(boolean savingModeEnabled) {
		this.savingModeEnabled = savingModeEnabled;
		
		if (savingModeEnabled == false) {
			Log.e("DRIN", "SAVEMODEDISABLED");
			for (TourOrPoi poi : elements) {
				poi.setCheckedInListView(false);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the row position set in getView and indexes the current element list, so
		// it relies on the list being unchanged since the row was drawn.
		int position = (Integer) buttonView.getTag();
		TourOrPoi element = elements.get(position);
		element.setCheckedInListView(isChecked);
	}
}
