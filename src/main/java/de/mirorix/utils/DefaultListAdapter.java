/*
 * Adapter that shows each string of a shared Vector as one text row and reuses the row views the
 * list hands back.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.mirorix.alpregio.Churfranken.R;

import java.util.Vector;

/**
 * Lists plain titles, one row of layout default_list_item each.
 */
public class DefaultListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Held by reference, so the caller fills it and calls notifyDataSetChanged.
	 */
	private Vector<String> elements;

	public DefaultListAdapter(Activity activity, Vector<String> elements) {
		this.elements = elements;
		mInflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		// The size is read on each call, so rows added by the caller count once the list asks
		// again.
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions and change when the list is
		// reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The adapter inflates only when no recycled row is given; a recycled row keeps its layout
		// and just gets new text.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.default_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.TextViewItem)).setText(elements.get(position));
		return convertView;
	}
}
