package de.mirorix.objects;

import java.io.Serializable;

/**
 * Five rating scores as plain ints. transform copies all of them onto DetailedTourOrPoi. No range
 * is enforced, so any int is accepted, and 0 is indistinguishable from an unset value.
 */
public class Rating implements Serializable {
	private int difficulty;
	private int condition;
	private int technique;
	private int qualityOfExperience;
	private int landscape;

	/**
	 * @return the difficulty
	 */
	public int getDifficulty() {
		return difficulty;
	}

	/**
	 * @param difficulty
	 *            the difficulty to set
	 */
	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	/**
	 * @return the condition
	 */
	public int getCondition() {
		return condition;
	}

	/**
	 * @return the technique
	 */
	public int getTechnique() {
		return technique;
	}

	/**
	 * @return the qualityOfExperience
	 */
	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	/**
	 * @return the landscape
	 */
	public int getLandscape() {
		return landscape;
	}

	/**
	 * @param condition the condition to set
	 */
	public void setCondition(int condition) {
		this.condition = condition;
	}

	/**
	 * @param technique the technique to set
	 */
	public void setTechnique(int technique) {
		this.technique = technique;
	}

	/**
	 * @param qualityOfExperience the qualityOfExperience to set
	 */
	public void setQualityOfExperience(int qualityOfExperience) {
		this.qualityOfExperience = qualityOfExperience;
	}

	/**
	 * @param landscape the landscape to set
	 */
	public void setLandscape(int landscape) {
		this.landscape = landscape;
	}


}
