/*
 * Shows Region rows in a spinner and greys out the ones the caller has disabled. disableItem only
 * records a Region. The greyed positions are worked out again from that record each time
 * notifyDataSetChanged runs, and both the closed view and the drop-down rows read them to choose
 * grey or black text. Call notifyDataSetChanged after disabling items before relying on
 * isItemDisabled or getFirstUsefullPosition.
 */
package de.mirorix.themenapp;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.mirorix.objects.Region;

import java.util.List;
import java.util.Vector;

public class CustomSpinnerAdapter extends ArrayAdapter<Region> implements SpinnerAdapter {
	
	private Vector<Region> disabledItems; // store all disabled items here
	/**
	 * Holds indexes into objects, rebuilt from disabledItems on each notifyDataSetChanged; if the
	 * list changes without that call, they no longer match.
	 */
	private Vector<Integer> blankedOutPositions;
	private List<Region> objects;

	public CustomSpinnerAdapter(Context context, int textViewResourceId, List<Region> objects) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
		
		disabledItems = new Vector<Region>();
		blankedOutPositions = new Vector<Integer>();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tmp = (TextView) super.getView(position, convertView, parent);
		if (blankedOutPositions.contains(position)) {
			tmp.setClickable(true);
			tmp.setTextColor(Color.LTGRAY);
		} else {
			tmp.setClickable(false);
			tmp.setTextColor(Color.BLACK);
		}

		return tmp;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView tmp = (TextView) super.getDropDownView(position, convertView, parent);
		if (blankedOutPositions.contains(position)) {
			tmp.setClickable(true);
			tmp.setTextColor(Color.LTGRAY);
		} else {
			tmp.setClickable(false);
			tmp.setTextColor(Color.BLACK);
		}

		return tmp;
	}
	
	public void disableItem(Region item){
		disabledItems.add(item);
	}
	
	public boolean isItemDisabled(int pos){
		return blankedOutPositions.contains(pos);
	}
	
	public void notifyDataSetChanged(){
		// the data has changed mark all the items who shall be greyed out

		blankedOutPositions.clear();
		
		for (Region region : disabledItems) {
			// indexOf returns the first match only, so when a Region appears twice only its first
			// copy is greyed.
			if(objects.contains(region))
				blankedOutPositions.add(objects.indexOf(region));
		}

		// now redraw
		super.notifyDataSetChanged();
	}
	
	public int getFirstUsefullPosition(){
		// Returns the first row that is not greyed; if every row is greyed or the list is empty,
		// it still returns 0.
		for (int i = 0; i < objects.size(); i++) {
			if(!blankedOutPositions.contains(i)) return i;
		}
		
		return 0;
		
	}

}
