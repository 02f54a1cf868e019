package de.mirorix.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.objects.CatTree;
import de.mirorix.saveoffline.SaveMapTilesTaskDB;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Handles fetching and storing from the database.
 *
 *
 *
 */
public class DatabaseHelper {

    /**
     * Every cached tree is one row in this table, with a "key", a "value" blob and a
     * "last_updated" time.
     */
    private static final String KEY_VALUE_CACHE_TABLE_NAME = "key_value_cache";

    // File name of database, for copy-db-from-assets-to-internal storage purpose
    private static final String DB_FILENAME = "ApiCache.sqlite";

    // Database is saved and found here
    private static final String DB_INTERNAL_PATH = "/data/data/de.mirorix.alpregio.Churfranken/databases/";

    // The one and only instance of this class
    private static DatabaseHelper unique = null;

    private SQLiteDatabase database;
    private JsonSerializer jsonSerializer;


    private DatabaseHelper() {
        // The asset copy runs only when the file is absent, so an internal database that already
        // exists is never overwritten.
        if (!databaseExists()) {
            // copy database from assets to internal storage
            try {
                copyDatabaseToInternalStorage();
                Log.v(getClass(), "database successfully copied from assets to internal storage");
            } catch (IOException e) {
                // A failed copy is only logged. The constructor still goes on to open or create
                // the database at the same path.
                Log.e(getClass(), "ERROR: could not copy assets database to internal storage)");
                e.printStackTrace();
            }
        } else {
            Log.v(getClass(), "no need to copy from assets, database already present in internal storage");
        }
        // This runs after the copy step, so any copy has finished before the database is opened.
        database = SaveMapTilesTaskDB.openOrCreateDatabase(DB_INTERNAL_PATH + DB_FILENAME);
        jsonSerializer = JsonSerializer.instance();
    }

    /**
     * @return The global instance.
     */
    protected static DatabaseHelper instance() {
        // The instance is built on first call, and that call may copy the asset file and open the
        // database, so it does file I/O.
        if (unique == null) {
            unique = new DatabaseHelper();
        }
        return unique;
    }


    private boolean databaseExists() {
        File file = new File(DB_INTERNAL_PATH + DB_FILENAME);
        return file.exists();
    }


    /**
     * Copies the database from the assets-folder to the internal storage
     *
     * @throws IOException
     */
    private void copyDatabaseToInternalStorage() throws IOException {
        // copy database from assets
        InputStream in = MyApplication.getAppContext().getAssets().open(DB_FILENAME); // the database is saved in the assets-folder
        String outFileName = DB_INTERNAL_PATH + DB_FILENAME;
        new File(DB_INTERNAL_PATH).mkdirs(); // absent on a fresh install
        FileOutputStream out = new FileOutputStream(outFileName);

        // Copies in 1024-byte chunks. The loop stops once read returns 0 or -1.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        out.flush();
        out.close();
        in.close();
    }


    /**
     * Get informations from the given tree from the DB.
     *
     * @param treeType
     * @param language
     * @return The tree.
     * @throws java.io.IOException
     * @throws ClassNotFoundException
     */
    protected CatTree loadCatTree(CatTree.TreeType treeType, String language) throws IOException, ClassNotFoundException {
        String key = null;
        // Keys are "tourtree-full-<language>" or "poitree-full-<language>", so TOUR with "en"
        // gives "tourtree-full-en". storeCatTree builds the same keys, and the two must stay in
        // step. Any other tree type leaves the key null.
        switch (treeType) { //key is built like this: tourtree|poitree-full-language
            case TOUR:
                key = "tourtree-full-" + language;
                break;
            case POI:
                key = "poitree-full-" + language;
                break;
        }

        Cursor cursor = database.query(KEY_VALUE_CACHE_TABLE_NAME,
                new String[]{"value"},
                "key = ?",
                new String[]{key},
                null, null, null);

        // A missing key is reported as IOException, after the cursor is closed.
        if (cursor.getCount() <= 0) {
            cursor.close();
            Log.e(getClass(), "getTourtree(): key=" + key + " not found in database");
            throw new IOException("getTourtree(): key=" + key + " not found in database");
        }

        // If several rows share the key, only the first is read.
        cursor.moveToFirst();
        byte[] value = cursor.getBlob(0);
        cursor.close();

        return jsonSerializer.deserializeFromJsonBlob(value, CatTree.class);
    }


    /**
     * Add information of the given tree to the DB.
     *
     * @param treeType
     * @param language
     * @param tourOrPoiTree
     * @return If the operation is successful.
     * @throws java.io.IOException
     */
    protected boolean storeCatTree(CatTree.TreeType treeType, String language, CatTree tourOrPoiTree) throws IOException {
        String key = null;
        switch (treeType) {
            case TOUR:
                key = "tourtree-full-" + language;
                break;
            case POI:
                key = "poitree-full-" + language;
                break;
        }
        // 3 is the initial capacity, one for each column put below.
        ContentValues values = new ContentValues(3);
        values.put("key", key);
        values.put("value", jsonSerializer.serializeToJsonBlob(tourOrPoiTree, CatTree.class));

        // update timestamp
        values.put("last_updated", System.currentTimeMillis());
        // insert returns -1 instead of throwing when SQLite rejects the row, and that becomes
        // false here.
        long status = database.insert(KEY_VALUE_CACHE_TABLE_NAME, null, values);

        return status != -1;
    }

}
