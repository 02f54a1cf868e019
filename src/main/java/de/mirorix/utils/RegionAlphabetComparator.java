/*
 * Orders regions by name through one shared StringAlphabetComparator, so names get its trimming,
 * umlaut folding and leading-number ordering.
 */
package de.mirorix.utils;

import de.mirorix.objects.Region;

import java.util.Comparator;

public class RegionAlphabetComparator implements Comparator<Region> {

    private static final StringAlphabetComparator stringComparator = new StringAlphabetComparator();

    @Override
    public int compare(Region region1, Region region2) {
        return stringComparator.compare(region1.getName(), region2.getName());
    }

}
