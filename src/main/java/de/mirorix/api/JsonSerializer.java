package de.mirorix.api;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Serialize and deserialize objects to and from json.
 *
 */
public class JsonSerializer {


    // The one and only instance of this class
    private static JsonSerializer unique = null;


    // Use GSON for JSON
    private Gson gson = new Gson();


    /**
     * The constructor is private so instance() is the only way to get a serializer.
     */
    private JsonSerializer() {
    }


    /**
     * Return the one and only instance of this class
     *
     * @return JsonSerializer
     */
    public static JsonSerializer instance() {
        if (unique == null) {
            unique = new JsonSerializer();
        }
        return unique;
    }


    /**
     * @param object
     * @param classOfT
     * @param <T>
     * @return JSON Blob
     * @throws IOException
     */
    protected <T> byte[] serializeToJsonBlob(Object object, Class<T> classOfT) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // This writer and the reader in deserializeFromJsonBlob both use the platform default
        // charset. They must agree for a stored blob to read back.
        final OutputStreamWriter osw = new OutputStreamWriter(baos);
        gson.toJson(object, classOfT, osw);
        // The writer buffers output. Without this flush, the byte array can come back short or
        // empty.
        osw.flush();
        return baos.toByteArray();
    }

    /**
     * @param blob
     * @param classOfT
     * @param <T>
     * @return The decoded object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected <T> T deserializeFromJsonBlob(byte[] blob, Class<T> classOfT) throws IOException, ClassNotFoundException {

        ByteArrayInputStream bais = new ByteArrayInputStream(blob);
        final InputStreamReader isr = new InputStreamReader(bais);

        // An empty blob makes Gson return null rather than throw.
        return gson.fromJson(isr, classOfT);
    }

    /**
     * @param inputStream
     * @param classOfT
     * @return The decoded object
     * @throws com.google.gson.JsonSyntaxException
     * @throws IOException
     */
    protected <T> T deserializeFromStream(InputStream inputStream, Class<T> classOfT) throws IOException {
        // Unlike the blob methods, this one reads UTF-8 explicitly. It closes the stream it is
        // given once parsing succeeds.
        final JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

        T t = gson.fromJson(reader, classOfT);

        reader.close();
        inputStream.close();

        return t;
    }

}
