/*
 * Models one entry of a navigation tree: either a leaf with a title and a URI, or a menu whose
 * child list holds further items. Only menu items get a list from the public constructors. For
 * leaves, size, indexOfItem and the lookups answer 0, -1 or null, while getNavigationItem and
 * addNavigationItem need a menu. Two static flags record whether certain entries were added, and
 * items travel between components as Parcelables, children included.
 */
package de.mirorix.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NavigationItem implements Parcelable {
    private String title;
    private String uri;
    private int expectedSize;
    private boolean isMenu;
    /**
     * Null for leaves built by the public constructors; the Parcel constructor always creates it,
     * so an unparcelled leaf has an empty list yet still reports size 0.
     */
    private ArrayList<NavigationItem> navigationItems = null;
    /**
     * Static, so one item's addNavigationItem call sets it for every instance; neither flag is
     * written to the Parcel.
     */
    private static boolean includeOfflineSettings = false;
    private static boolean includeTopTipps = false;

    public NavigationItem(String title, String uri) {
        this(title, uri, false, 0);
    }

    /**
     * pExpectedSize counts the name/URI pairs that follow this entry in the helper's source array
     * and belong to it.
     */
    public NavigationItem(String pTitle, String pUri, boolean pIsMenu, int pExpectedSize) {
        this.title = pTitle;
        this.uri = pUri;
        this.expectedSize = pExpectedSize;
        this.isMenu = pIsMenu;
        if (isMenu) {
            navigationItems = new ArrayList<NavigationItem>();
        }
    }

    private NavigationItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        expectedSize = in.readInt();
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        isMenu = booleans[0];
        navigationItems = new ArrayList<NavigationItem>();
        in.readTypedList(navigationItems, NavigationItem.CREATOR);
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * Leaves report 0, so the helper's skip of getExpectedSize() * 2 array entries moves past
     * nothing for them.
     */
    public int getExpectedSize() {
        if (isMenu()) {
            return this.expectedSize;
        } else {
            return 0;
        }
    }

    public void increaseExpectedSize(int add) {
        this.expectedSize += add;
    }

    public boolean isMenu() {
        return this.isMenu;
    }

    /**
     * The offline-settings entry only raises its flag and is never stored as a child; the top-tips
     * entry raises its flag and is stored as well.
     */
    public void addNavigationItem(NavigationItem item) {
        if (item.getUri().equals("menu://offlineSettings")) {
            includeOfflineSettings = true;
        } else if (item.getUri().equals("menu://toptips")) {
            includeTopTipps = true;
            navigationItems.add(item);
        } else {
            navigationItems.add(item);
        }
    }

    public int size() {
        if (isMenu()) {
            return navigationItems.size();
        } else {
            return 0;
        }
    }

    /**
     * Matches through equals, which compares URI, title and menu flag only, not children or
     * expected size.
     */
    public int indexOfItem(NavigationItem navItem) {
        if (isMenu()) {
            return this.navigationItems.indexOf(navItem);
        } else {
            return -1;
        }
    }

    public NavigationItem getNavigationItem(int position) {
        return navigationItems.get(position);
    }

    public NavigationItem getNavigationItemByTitle(String name) {
        if (isMenu()) {
            for (NavigationItem item : navigationItems) {
                if (item.getTitle().equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    public NavigationItem getNavigationItemByUri(String uri) {
        if (isMenu()) {
            for (NavigationItem item : navigationItems) {
                if (item.getUri().equals(uri)) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean includesOfflineSettings() {
        return includeOfflineSettings;
    }

    public boolean includesTopTipps() {
        return includeTopTipps;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof NavigationItem) {
            NavigationItem oItem = (NavigationItem) o;
            if (getUri().equals(oItem.getUri()) && getTitle().equals(oItem.getTitle()) && isMenu() == oItem.isMenu()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NavigationItem> CREATOR = new Parcelable.Creator<NavigationItem>() {
        public NavigationItem createFromParcel(Parcel in) {
            return new NavigationItem(in);
        }

        public NavigationItem[] newArray(int size) {
            return new NavigationItem[size];
        }
    };

    /**
     * The order must match the Parcel constructor: title, URI, expected size, the flag as a
     * one-element array, then the children, written recursively.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean[] booleans = new boolean[1];
        booleans[0] = isMenu;
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeInt(expectedSize);
        dest.writeBooleanArray(booleans);
        dest.writeTypedList(navigationItems);

    }

}
