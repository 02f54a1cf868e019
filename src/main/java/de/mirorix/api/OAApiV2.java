/*
 * Serves the tour and POI category trees to the app and finds categories in them. Each tree is
 * read lazily from the local cache through DatabaseHelper, in the language chosen by getLanguage,
 * and kept in a field of the single shared instance. updateAndSaveTree instead downloads a tree
 * through WebHelper and writes it to the cache. The lookup methods pick the tree by TreeType,
 * return a sentinel when it could not be loaded, and search only the main and sub levels.
 */
package de.mirorix.api;

import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class OAApiV2 {

    private static OAApiV2 unique = null;
    /**
     * Resource string of language codes; getLanguage tests the system language against it by
     * substring containment, not by exact list entry.
     */
    private String allowedContentLanguageCodes;

    //Trees needed for many functions
    private CatTree poitree;
    /**
     * Each tree field stays null until its getter loads it, and again after a failed load, so the
     * next call retries the database read; updateAndSaveTree never resets these fields, so a tree
     * already in memory is kept even after a newer one is stored.
     */
    private CatTree tourtree;
    private CatTree toptiptree;


    private DatabaseHelper databaseHelper;
    private WebHelper webHelper;

    /**
     * Creating this instance also creates the DatabaseHelper singleton, which copies the bundled
     * cache database into internal storage when it is absent.
     */
    private OAApiV2() {
        databaseHelper = DatabaseHelper.instance();
        webHelper = WebHelper.instance();
        allowedContentLanguageCodes = MyApplication.getAppContext().getResources().getString(R.string.allowed_content_language_codes);
    }

    public static OAApiV2 instance() {
        if (unique == null) {
            unique = new OAApiV2();
        }
        return unique;
    }

    public String getLanguage() {
        String systemLanguage = Locale.getDefault().getLanguage();
        Log.d(getClass(), "test language " + systemLanguage);
        // Example: if the resource held "de,en", a system language of "en" would be returned as
        // is, while "fr" would fall back to "de".
        if (allowedContentLanguageCodes.contains(systemLanguage)) {
            Log.d(getClass(), "getLanguage: takes allowed_content_language");
            return systemLanguage;
        } else {
            Log.d(getClass(), "getLanguage: takes de");
            return "de";
        }
    }

    /**
     * get basic category tree
     */
    public synchronized CatTree getTourtree() {
        // On IOException or ClassNotFoundException only the stack trace is printed and null is
        // returned, so callers must handle a null tree.
        if (tourtree == null) {
            try {
                tourtree = databaseHelper.loadCatTree(CatTree.TreeType.TOUR, getLanguage());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return tourtree;
        } else {
            return tourtree;
        }
    }

    /**
     * get basic category tree
     */
    public synchronized CatTree getPoitree() {
        if (poitree == null) {
            try {
                poitree = databaseHelper.loadCatTree(CatTree.TreeType.POI, getLanguage());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return poitree;
        } else {
            return poitree;
        }
    }

    /**
     * get basic category tree
     */
    public synchronized CatTree getToptiptree() {
        if (toptiptree == null) {
            try {
                // Loaded with TreeType.TOPTIP; the lookup methods below never read this tree,
                // since their switches only cover TOUR and POI.
                toptiptree = databaseHelper.loadCatTree(CatTree.TreeType.TOPTIP, getLanguage());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return toptiptree;
        } else {
            return toptiptree;
        }
    }

    /**
     * Returns false on IOException or when the cache insert reports failure; exceptions of other
     * types are not caught here and propagate.
     */
    public boolean updateAndSaveTree(CatTree.TreeType treeType) {
        try {
            //download catTree from web
            CatTree catTree = webHelper.fetchCatTree(treeType, getLanguage());

            //store catTree to DB and write the outcome message
            return databaseHelper.storeCatTree(treeType, getLanguage(), catTree);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * For TourList and POIList:
     * Fill method to get the index of the maincategory and subcategory for a category name in the poiTree or tourTree.
     * @param category name of the category, not null
     * @param categoryId id of the category to search, null if you want to search by name
     * @return array of two integer with index maincategory and index sub category
     */
    public int[] getPositionInTree(String category,String categoryId,CatTree.TreeType treeType) {
        Log.d(getClass(), "getPositionInTree category = "+category);
        Log.d(getClass(), "getPositionInTree categoryId = "+categoryId);
        // Result is {subIndex, mainIndex}: a match on a main category gives {-1, mainIndex}, while
        // no match, an unloaded tree or the TOPTIP type keeps {-1, -1}.
        int[] toReturn = {-1, -1};
        CatTree tree = null;
        switch (treeType){
            case TOUR:
                tree = getTourtree();
                break;
            case POI: 
                tree = getPoitree();  
                break;
        }

        if (tree == null) { // the cache database could not be read
            return toReturn;
        }
        ArrayList<Category> cats = tree.getCategory();
        if (cats != null) {
            // Depth-first: each main category is tested before its own subcategories, and the
            // first hit wins. Example: with mains [A, B] where B holds [x, y], searching "y"
            // returns {1, 1} and searching "B" returns {-1, 1}.
            for(int iterMain = 0; iterMain < cats.size(); iterMain++){
                Category tempCat = cats.get(iterMain);
                if (tempCat != null){
                    String tempCatName = tempCat.getName();
                    String tempCatId = tempCat.getId();
                    // && binds tighter than ||, so a name match or an id match is enough; a null
                    // categoryId never matches an id because equals(null) is false.
                    if(tempCatName != null && tempCatName.equals(category) ||
                            tempCatId != null && tempCatId.equals(categoryId)){
                        toReturn[0]=-1;
                        toReturn[1]=iterMain;
                        Log.d(getClass(), "getPositionInTree, cats!=null " + toReturn[0] + ", " + toReturn[1]);
                        return toReturn;
                    }
                    ArrayList<Category> cats2 = tempCat.getCategory();
                    if(cats2 != null){
                        for(int iterSub = 0; iterSub < cats2.size(); iterSub++){
                            Category tempCat2 = cats2.get(iterSub);
                            if (tempCat2 != null) {
                                String tempCat2Name = tempCat2.getName();
                                String tempCat2Id = tempCat2.getId();
                                if(tempCat2Name != null && tempCat2Name.equals(category) ||
                                        tempCat2Id != null && tempCat2Id.equals(categoryId)){
                                    toReturn[0]=iterSub;
                                    toReturn[1]=iterMain;
                                    Log.d(getClass(), "getPositionInTree, cats!=null " + toReturn[0] + ", " + toReturn[1]);
                                    return toReturn;
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.d(getClass(), "getPositionInTree, cats==null " + toReturn[0] + ", " + toReturn[1]);
        return toReturn;
    }

    /**
     * Takes the indices in reverse order to the array from getPositionInTree: parentIndexInTree is
     * its element 1 and catIndexInTree its element 0. Only a subcategory id is returned, and an
     * index out of range, including -1 from a main-category match, makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public String getCategoryIdFromPositions(int parentIndexInTree, int catIndexInTree,CatTree.TreeType treeType){
        CatTree tree = null;
        switch (treeType){
            case TOUR:
                tree = getTourtree();
                break;
            case POI:
                tree = getPoitree();
                break;
        }

        if (tree == null) { // the cache database could not be read
            return null;
        }
        ArrayList<Category> cats = tree.getCategory();
        Category tempCat = cats.get(parentIndexInTree);
        if (tempCat != null){
            ArrayList<Category> cats2 = tempCat.getCategory();
            if(cats2 != null){
                Category tempSubCat = cats2.get(catIndexInTree);
                if(tempSubCat != null){
                    return tempSubCat.getId();
                }
            }
        }
        return null;
    }



    /**
     * get image url for category id
     */
    public String getIconUrl(String categoryId,CatTree.TreeType treeType) {
        CatTree tree = null;
        switch (treeType){
            case TOUR:
                tree = getTourtree();
                break;
            case POI:
                tree = getPoitree();
                break;
        }

        if (tree == null) { // the cache database could not be read
            return null;
        }
        ArrayList<Category> cats = tree.getCategory();
        if (cats != null) {
            // Only subcategories are searched, by id; a main category is skipped even when its own
            // id matches.
            for(int iterMain = 0; iterMain < cats.size(); iterMain++){
                Category tempCat = cats.get(iterMain);
                if (tempCat != null){
                    ArrayList<Category> cats2 = tempCat.getCategory();
                    if(cats2 != null){
                        for(int iterSub = 0; iterSub < cats2.size(); iterSub++){
                            Category tempCat2 = cats2.get(iterSub);
                            if (tempCat2 != null) {
                                if(tempCat2.getId().equals(categoryId)){
                                    Log.d(getClass(), "getIconUrl(): iconUrl found in tree");
                                    // Removes every backslash from the stored URL, so an escaped
                                    // "a\/b" becomes "a/b".
                                    return tempCat2.getIconMapUrl().replace("\\", "");
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
