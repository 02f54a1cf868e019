package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of the routing engine, read by Gson: status ("OK" on success) and routes, each made of
 * legs, each made of steps. A step carries its distance in metres, its duration in seconds and
 * its geometry as space-separated "lon,lat" pairs.
 */
public class RoutingResult implements Serializable {
	private String status;
	private ArrayList<Route> routes;

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return the routes
	 */
	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public static class Route implements Serializable {
		private ArrayList<Leg> legs;

		public ArrayList<Leg> getLegs() {
			return legs;
		}
	}

	public static class Leg implements Serializable {
		private ArrayList<Step> steps;

		public ArrayList<Step> getSteps() {
			return steps;
		}
	}

	public static class Step implements Serializable {
		private Value distance;
		private Value duration;
		private String geom;

		/**
		 * @return the distance in metres
		 */
		public Value getDistance() {
			return distance;
		}

		/**
		 * @return the duration in seconds
		 */
		public Value getDuration() {
			return duration;
		}

		/**
		 * @return the geometry, "lon,lat lon,lat ..."
		 */
		public String getGeom() {
			return geom;
		}
	}

	public static class Value implements Serializable {
		private double value;

		public double getValue() {
			return value;
		}
	}
}
