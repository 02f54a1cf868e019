/*
 * Backs a drag-and-drop list of route stops, shown as rows lettered A, B, C. The adapter keeps its
 * own list mirroring the shared RoutingContainer's addresses, padded with null entries that show
 * as empty hint rows to drop onto. moveItem and deleteItem change both lists at the same index, so
 * the two are expected to line up position by position. newItem keeps at least two rows and, below
 * 26 rows, one empty row.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;
import java.util.Vector;

public class DnDListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<Address> items;
	private RoutingContainer routingContainer;
	private ViewHolder holder;
	/**
	 * Position 0 is labelled A, position 1 B, and so on.
	 */
	private static final char START_CHAR = 'A';

	public DnDListAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity);
		resetItems();
	}

	/**
	 * Rebuilds the list from the container: no addresses give [null, null], one gives [a, null],
	 * and two give [a, b], after which newItem appends an empty third row.
	 */
	public void resetItems() {
		items = new ArrayList<Address>();
		routingContainer = RoutingContainer.instance();

		Vector<Address> routingItems = routingContainer.getItems();
		for (Address item : routingItems)
			items.add(item);
		
		// add an empty position when the list is empty
		if (items.size() == 0) {
			items.add(null);
		}
		// add another empty position to allow dnd between the two points
		if (items.size() == 1) {
			items.add(null);
		}
		// add additional place for dnd on regular basis
		if (!hasUnusedItem()) {
			newItem();
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public void setItem(int pos, Address item) {
		items.set(pos, item);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public void moveItem(int from, int to) {
		// When an empty row exists, a drop onto the last row inserts one place earlier so the
		// empty row stays last; for example, with rows [a, b, null], moving 0 to 2 yields [b, a,
		// null].
		if (hasUnusedItem() && to == items.size() - 1) {
			routingContainer.addItem(to - 1, routingContainer.removeItem(from));
			items.add(to - 1, items.remove(from));
		} else {
			routingContainer.addItem(to, routingContainer.removeItem(from));
			items.add(to, items.remove(from));
		}
	}

	public void newItem() {
		// Appends an empty row when there are fewer than two rows, or when none is empty and the
		// count is under 26, the number of letters A to Z that getView can show.
		if (items.size() < 2
				|| (items.size() < 26 && !hasUnusedItem()))
			items.add(null);
	}

	public ArrayList<GeoPoint> getItemsAsGeoPoints() {
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		// Converts degrees to the microdegrees GeoPoint takes, for example latitude 47.5 becomes
		// 47500000; empty rows are skipped.
		for (Address item : items)
			if (item != null)
				geoPoints.add(new GeoPoint((int) (item.getLatitude() * 1e6),
						(int) (item.getLongitude() * 1e6)));
		return geoPoints;
	}

	private boolean hasUnusedItem() {
		for (Address item : items)
			if (item == null)
				return true;

		return false;
	}

	public void deleteItem(int position) {
		// Empty rows are never removed; if only one row is left, for example [a, null] becomes
		// [null] after deleting a, newItem pads it back to two rows.
		if (items.get(position) != null) {
			items.remove(position);
			routingContainer.removeItem(position);
		}
		if (items.size() == 1)
			newItem();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled row views carry their ViewHolder as tag, so the findViewById lookups run only
		// when a view is first inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dnd_list_item, null);
			holder = new ViewHolder();
			holder.letter = (TextView) convertView
					.findViewById(R.id.dndItem_textViewLetter);
			holder.desc = (TextView) convertView
					.findViewById(R.id.dndItem_textViewDesc);
			holder.hint = (TextView) convertView
					.findViewById(R.id.dndItem_textViewHint);
			holder.dragIndicator = (ImageView) convertView
					.findViewById(R.id.dndItem_dragIndicator);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Address item = items.get(position);
		// The letter follows the position, for example position 2 gives START_CHAR + 2, which is
		// 'C'.
		char letter = (char) (START_CHAR + position);

		holder.letter.setText(Character.toString(letter));

		if (item != null) {
			holder.hint.setVisibility(View.GONE);
			holder.dragIndicator.setVisibility(View.VISIBLE);
			holder.desc.setVisibility(View.VISIBLE);
			holder.desc.setText(convertAddressToString(item));
		} else {
			holder.hint.setVisibility(View.VISIBLE);
			holder.dragIndicator.setVisibility(View.GONE);
			holder.desc.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView letter;
		TextView desc;
		TextView hint;
		ImageView dragIndicator;
	}
	
	/**
	 * Joins address parts with commas, skipping any part equal to the feature name, and skipping
	 * the feature name when it equals the house number. For example, feature "12", thoroughfare
	 * "Main Street", subThoroughfare "12", locality "Town" and country "Land" give "Main Street
	 * 12, Town, Land".
	 */
	public static String convertAddressToString(Address address) {
		String result = new String();

		if (address.getFeatureName() != null
				&& !address.getFeatureName().equals(address.getSubThoroughfare())) {
			result = result.concat(address.getFeatureName());
		}

		if (address.getThoroughfare() != null
				&& !address.getThoroughfare().equals(address.getFeatureName())) {
			if (result.length() > 0)
				result = result.concat(", ");
			result = result.concat(address.getThoroughfare());
			if (address.getSubThoroughfare() != null)
				result = result.concat(" " + address.getSubThoroughfare());
		}

		if (address.getLocality() != null
				&& !address.getLocality().equals(address.getFeatureName())) {
			if (result.length() > 0)
				result = result.concat(", ");
			result = result.concat(address.getLocality());
			if (address.getSubLocality() != null
					&& !address.getSubLocality()
							.equals(address.getFeatureName())) {
				// The sub-locality follows the locality directly in parentheses, as in
				// "Town(Centre)".
				result = result.concat("(" + address.getSubLocality() + ")");
			}
		}

		if (address.getAdminArea() != null
				&& !address.getAdminArea().equals(address.getFeatureName())) {
			result = result.concat(", " + address.getAdminArea());
		}

		if (address.getCountryName() != null
				&& !address.getCountryName().equals(address.getFeatureName())) {
			result = result.concat(", " + address.getCountryName());
		}

		return result;
	}

}
