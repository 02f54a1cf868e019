package de.mirorix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.DetailListTabActivity;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.alpregio.Churfranken.EmergencyCallActivity;
import de.mirorix.alpregio.Churfranken.MapsGroup;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.alpregio.Churfranken.SubMenuListActivity;
import de.mirorix.alpregio.Churfranken.TourPlanningActivity;
import de.mirorix.alpregio.Churfranken.WebViewActivity;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CatTree.TreeType;
import de.mirorix.themenapp.RegionFilterActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NavigationItemsHelper {

    public static boolean canHandleUri(String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")
                || uri.startsWith("market://") || uri.startsWith("file://")
                || uri.startsWith("feed://") || uri.startsWith("shortcut://poi")
                || uri.startsWith("shortcut://tour") || uri.startsWith("menu://categories")
                || uri.startsWith("menu://tours") || uri.startsWith("menu://memos")
                || uri.startsWith("menu://favourites") || uri.startsWith("menu://toptips")
                || uri.startsWith("menu://map") || uri.startsWith("menu://emergencyCall")
                || uri.startsWith("menu://tourPlanner") || uri.startsWith("menu://feedback")
                || uri.startsWith("menu://offlineSettings") || uri.startsWith("submenu://")
                || uri.startsWith("menu://full") && AppProperties.isThemeApp()) {

            return true;
        } else {
            return false;
        }
    }

    public static Intent getIntentFromUri(Context contextFrom, String uri, String titleForActivity) {
        Intent intent = null;

        if ((uri.startsWith("http://") || uri.startsWith("https://")) || uri.startsWith("file://")
                || uri.startsWith("feed://")) {
            intent = new Intent(contextFrom, WebViewActivity.class);
            intent.putExtra("headerText", titleForActivity);
            intent.putExtra("url", URLDecoder.decode(uri));
        } else if (uri.startsWith("market://")) {

            uri = uri.replace("market://", "http://");
            uri = uri.replace(" ", "+");

            uri = uri.replace("&", "%26");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));

        } else if (uri.startsWith("shortcut://poi") || uri.startsWith("shortcut://tour")) {

            // cut objectId out of link
            String objectId = uri.substring(uri.lastIndexOf('/') + 1);
            // remove objectId out of link to end up with uri/groupId
            String groupLink = uri.replace("/" + objectId, "");
            // cut groupId out of link
            String groupId = groupLink.substring(groupLink.lastIndexOf('/') + 1);

            TreeType treeType = null;
            if (uri.startsWith("shortcut://tour")) {
                treeType = TreeType.TOUR;
            } else {
                treeType = TreeType.POI;
            }

            // The returned pair decides the target. Both -1 opens the object's details directly.
            // Only the first at -1 opens a sub-sub-menu list at positions[1]. Otherwise the whole
            // pair is passed on to a list screen.
            int[] positions = OAApi.instance(contextFrom).getPositionInTree(objectId, groupId,
                    treeType);
            if (positions[0] == -1 && positions[1] == -1) {
                intent = new Intent(contextFrom, DetailsTabActivity.class);
                intent.putExtra("headerText", titleForActivity);
                intent.putExtra("treeType", treeType.name());
                intent.putExtra("objectId", objectId);
                intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
            } else if (positions[0] == -1) {
                intent = new Intent(contextFrom, SubMenuListActivity.class);
                intent.putExtra("headerText", titleForActivity);
                intent.putExtra("treeType", treeType.name());
                intent.putExtra("position", positions[1]);
                intent.putExtra("CASE", SubMenuListActivity.PopulateListTask.SUBSUBMENULIST);
            } else {

                if (AppProperties.includeRegionFilter()) {
                    intent = new Intent(contextFrom, RegionFilterActivity.class);
                    intent.putExtra("headerText", titleForActivity);
                    intent.putExtra("treeType", treeType.name());
                    intent.putExtra("positions", positions);
                    intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);

                } else {
                    intent = new Intent(contextFrom, DetailListTabActivity.class);
                    intent.putExtra("headerText", titleForActivity);
                    intent.putExtra("treeType", treeType.name());
                    intent.putExtra("positions", positions);
                    intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
                }
            }

        } else if (uri.startsWith("menu://categories") || uri.startsWith("menu://tours")
                || uri.startsWith("menu://toptips")) {

            TreeType treeType = null;
            // Toptips is the only entry in this branch with SUBSUBMENULIST.
            int CASE = 0;

            if (uri.startsWith("menu://tours")) {
                treeType = TreeType.TOUR;
                CASE = SubMenuListActivity.PopulateListTask.SUBMENULIST;
            } else if (uri.startsWith("menu://categories")) {
                treeType = TreeType.POI;
                CASE = SubMenuListActivity.PopulateListTask.SUBMENULIST;
            } else {
                treeType = TreeType.TOPTIP;
                CASE = SubMenuListActivity.PopulateListTask.SUBSUBMENULIST;
            }

            intent = new Intent(contextFrom, SubMenuListActivity.class);
            intent.putExtra("headerText", titleForActivity);
            intent.putExtra("treeType", treeType.name());
            intent.putExtra("CASE", CASE);
            Log.e(NavigationItemsHelper.class, "intent returned successfully");
        } else if (uri.startsWith("menu://memos") || uri.startsWith("menu://favourites")) {

            intent = new Intent(contextFrom, DetailListTabActivity.class);
            intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_MERKZETTEL);
            intent.putExtra("headerText", titleForActivity);
            intent.putExtra("treeType", TreeType.POI.name());
            intent.putExtra("onMerkzettel", true);
        } else if (uri.startsWith("menu://map")) {
            intent = new Intent(contextFrom, MapsGroup.class);
        } else if (uri.startsWith("menu://emergencyCall")) {
            intent = new Intent(contextFrom, EmergencyCallActivity.class);
        } else if (uri.startsWith("menu://tourPlanner")) {
            intent = new Intent(contextFrom, TourPlanningActivity.class);
        } else if (uri.startsWith("menu://feedback")) {

            // Builds a send intent whose recipient and subject come from string resources; the
            // subject is the Feedback_fuer_ text with the app name appended. The message/rfc822
            // type offers the intent to mail apps. Resources are read from the application
            // context, not from contextFrom.
            intent = new Intent(Intent.ACTION_SEND);

            Resources res = MyApplication.getAppContext().getResources();
            String recipient = res.getString(R.string.feedback_recipient);
            String subject = MyApplication.getAppContext().getString(R.string.Feedback_fuer_);
            subject = subject.concat(res.getString(R.string.app_name));

            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                recipient
            });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.setType("message/rfc822");

        } else if (uri.startsWith("menu://full") && AppProperties.isThemeApp()) {
            // Guarded by the same theme-app check as canHandleUri. The full URI, not a parsed part
            // of it, is passed as topicUrl.
            if (AppProperties.includeRegionFilter()) {
                intent = new Intent(contextFrom, RegionFilterActivity.class);
                intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_THEMEAPP);
                intent.putExtra("headerText", titleForActivity);
                intent.putExtra("treeType", CatTree.TreeType.TOUR.name());
                intent.putExtra("topicUrl", uri);
            } else {
                intent = new Intent(contextFrom, DetailListTabActivity.class);
                intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_THEMEAPP);
                intent.putExtra("headerText", titleForActivity);
                intent.putExtra("topicUrl", uri);
                intent.putExtra("treeType", CatTree.TreeType.TOUR.name());
            }
        }

        return intent;
    }

    public static NavigationItem getNavigationMenu(String[] addNavItems) {
        NavigationItem result = new NavigationItem(null, null, true, addNavItems.length / 2);
        NavigationItem item;
        for (int i = 0; i < addNavItems.length; i = i + 2) {
            item = generateNavigationItem(addNavItems, i);
            if (item != null) {
                if (item.isMenu()) {
                    // Skips the entries the submenu already read. A submenu that kept no children
                    // is dropped, but its entries are still skipped.
                    i = i + item.getExpectedSize() * 2;
                    if (item.size() != 0) {
                        result.addNavigationItem(item);
                    }
                } else {
                    result.addNavigationItem(item);
                }
            }
        }
        Log.e(NavigationItemsHelper.class, "NavigationMenu " + result.size());
        for (int i = 0; i < result.size(); i = i + 1) {
            Log.e(NavigationItemsHelper.class, i + " " + result.getNavigationItem(i).getTitle());
            if (result.getNavigationItem(i).isMenu()) {
                Log.e(NavigationItemsHelper.class,
                        "isSubMenu " + result.getNavigationItem(i).size());
            }
        }
        return result;
    }

    /**
     * Reads the title at itemPosition and the URL-encoded URI at itemPosition + 1. It returns
     * null, after logging, when the URI is not handled. A submenu count larger than the pairs that
     * follow reads past the end of the array and throws ArrayIndexOutOfBoundsException.
     */
    private static NavigationItem generateNavigationItem(String[] addNavItems, int itemPosition) {

        NavigationItem result = null;
        String uri;
        try {
            uri = URLDecoder.decode(addNavItems[itemPosition + 1], "utf-8");

            if (uri.startsWith("menu://exclusive") && AppProperties.isTelekomPremium() != null) {
                uri = uri.substring(17);
            }

            if (NavigationItemsHelper.canHandleUri(uri)) {
                if (uri.startsWith("submenu://")) {
                    int expectedSize = Integer.parseInt(uri.substring(10));
                    result = new NavigationItem(addNavItems[itemPosition], uri, true, expectedSize);
                    NavigationItem subItem;
                    for (int i = 0; i < result.getExpectedSize() * 2; i = i + 2) {
                        subItem = generateNavigationItem(addNavItems, itemPosition + 2 + i);
                        // An unhandled child yields null but still uses one slot of the count, so
                        // its pair is skipped.
                        if (subItem != null) {
                            if (subItem.isMenu()) {
                                // The parent's count grows by the nested count, so callers skip
                                // the nested children too, and so does this loop: they were read
                                // with the nested submenu.
                                result.increaseExpectedSize(subItem.getExpectedSize());
                                i = i + subItem.getExpectedSize() * 2;
                                if (subItem.size() != 0) {
                                    result.addNavigationItem(subItem);
                                }
                            } else {
                                result.addNavigationItem(subItem);
                            }
                        }
                    }
                } else {
                    result = new NavigationItem(addNavItems[itemPosition], uri);
                }
            } else {
                Log.e(NavigationItemsHelper.class, "Cant handle navigation uri: " + uri);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
