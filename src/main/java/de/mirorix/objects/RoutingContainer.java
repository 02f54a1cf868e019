/*
 * Keeps an ordered list of route stops and the computed route between each pair of neighbouring
 * stops. Both are stored in static fields, so every instance sees the same state. Editing an item
 * drops the routes that touch it and renumbers later keys so each route stays with the same pair
 * of stops. checkResults then lists the keys that still need a route.
 */
package de.mirorix.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

public class RoutingContainer {

	/**
	 * instance() creates this lazily, and clear() resets it to null along with both collections.
	 */
	private static RoutingContainer unique = null;
	
	// the route between item i and item i+1 is stored under key i+i+1
	private static TreeMap<Integer, RoutingResult> routingResults = new TreeMap<Integer, RoutingResult>();
	private static Vector<android.location.Address> routingItems = new Vector<android.location.Address>();

	public static RoutingContainer instance(){
		if(unique == null){
			unique = new RoutingContainer();
		}
		return unique;
	}
	
	public static void clear() {
		routingResults.clear();
		routingItems.clear();
		unique = null;
	}

	/**
	 * Drops every route but keeps the stops, so checkResults will then report all neighbour pairs.
	 */
	public void clearResults() {
		routingResults.clear();
	}
	
	/**
	 * Key 2i+1 stands for the route from stop i to stop i+1; with three stops the keys are 1 and
	 * 3.
	 */
	public void putResult(int key, RoutingResult routingResult){
		routingResults.put(key, routingResult);
	}
	
	public RoutingResult getResult(int key){
		return routingResults.get(key);
	}
	
	public RoutingResult removeResult(int key){
		return routingResults.remove(key);
	}
	
	public int getResultSize(){
		return routingResults.size();
	}
	
	/**
	 * Live view of the map's values in ascending key order, which is the route order along the
	 * stops.
	 */
	public Collection<RoutingResult> getResultValues(){
		return routingResults.values();
	}
	
	public  void addItem(android.location.Address item) {
		routingItems.add(item);
	}
	
	public void addItem(int position, android.location.Address item) {
		// The route from position-1 to position is split by the new stop. At position 0 the key is
		// -1, which matches nothing.
		routingResults.remove(position-1+position);
		
		// shift from the end so no result is overwritten before it is moved
		for(int i=routingItems.size()-2; i>=position; i--){
			if((i+1)<routingItems.size()){
				RoutingResult rResult = routingResults.remove((i+i+1));
				// Example: with three stops, inserting at 1 removes key 1 and moves key 3 to 5,
				// leaving keys 1 and 3 missing. A moved key that had no route is stored with a
				// null value, which checkResults treats as missing.
				routingResults.put(((i+1)+(i+2)), rResult);
			}
		}
		routingItems.add(position, item);
	}
	
	public  void setItem(int position, android.location.Address item) {
		// Both routes that touch the replaced stop are dropped.
		routingResults.remove(position-1+position);
		routingResults.remove(position+position+1);
		routingItems.set(position,item);
	}
	
	public  android.location.Address removeItem(int position) {
		routingResults.remove(position-1+position);
		routingResults.remove(position+position+1);
		
		for(int i=position+1; i< routingItems.size(); i++){
			if((i+1)<routingItems.size()){
				RoutingResult rResult = routingResults.remove((i+i+1));
				// Example: with four stops, removing stop 1 drops keys 1 and 3 and moves key 5 to
				// 3, so only key 1, the route from stop 0 to the former stop 2, is missing.
				routingResults.put(((i-1)+i), rResult);
			}
		}
		
		return routingItems.remove(position);
	}
	
	public  android.location.Address getItem(int position) {
		return routingItems.get(position);
	}
	
	/**
	 * Returns the live shared Vector, so changes through it bypass the route bookkeeping.
	 */
	public  Vector<android.location.Address> getItems() {
		return routingItems;
	}	

	public  int getItemsSize() {
		return routingItems.size();
	}

	/**
	 * Example: with three stops and only key 1 stored, the result is [3]. Fewer than two stops
	 * gives an empty list.
	 */
	public  ArrayList<Integer> checkResults() {	
		ArrayList<Integer> missingRoutes = new ArrayList<Integer>();
		for(int i=0; i< routingItems.size(); i++){
			if((i+1)<routingItems.size()){
				if(routingResults.get(i+i+1)==null) missingRoutes.add(i+i+1);
			}
		}			
		
		return missingRoutes;
	}
}
