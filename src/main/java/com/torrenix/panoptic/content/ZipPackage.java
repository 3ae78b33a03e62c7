/*
 * Reads a package from a zip archive whose manifest.json is parsed once and cached, so the getters
 * read their values from that JSON. The public constructor opens the zip, loads the manifest and
 * requires an "id", keeping the ZipFile open for later open() calls. getId joins the manifest id
 * with an order number set through setOrderId, while getPackageId returns the bare manifest id.
 * Optional manifest keys fall back to defaults such as "1.0" for the version or the full id for
 * the name.
 */
package com.torrenix.panoptic.content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

/**
 * A zip file containing a manifest.json and the files of the package.
 *
 */
public class ZipPackage implements Package {

    private static final String tag = "ZipPackage";

    ZipFile mZipFile;
    String mFilename;
    JSONObject mManifest;
    String mId;
    /**
     * Starts at 1, so a package whose order is never set reports an id ending in ":1".
     */
    int mOrderId = 1;


    protected ZipPackage() {
    }


    public ZipPackage(File file) throws IOException, JSONException {
        mFilename = file.getAbsolutePath();
        mZipFile = new ZipFile(file);

        // getString throws JSONException when the manifest has no "id", so construction fails
        // instead of leaving mId null; the zip is closed then.
        try {
            JSONObject manifest = getManifest();
            mId = manifest.getString("id");
        } catch (IOException | JSONException e) {
            mZipFile.close();
            throw e;
        }
    }


    @Override
    public String getId() {
        // For manifest id "clock" and order 3 this returns "clock:3".
        return mId + ":" + mOrderId;
    }


    @Override
    public String getPackageId() {
        return mId;
    }


    @Override
    public int getOrderId() {
        return mOrderId;
    }


    @Override
    public void setOrderId(int orderId) {
        mOrderId = orderId;
    }


    @Override
    public String getName() {
        // Falls back to the id with its order suffix, such as "clock:1", when the manifest has no
        // name.
        return mManifest.optString("name", getId());
    }


    @Override
    public String getCategory() {
        return mManifest.optString("category", null);
    }



    @Override
    public String getMainEntry() {
        return mManifest.optString("main", null);
    }


    @Override
    public String getSummary() {
        return mManifest.optString("sdescription", "");
    }


    @Override
    public ArrayList<String> getInfo() {
        // Returns null when "info" is absent or not an array, or when any element cannot be read
        // as a string; otherwise the entries in array order.
        ArrayList<String> info = null;
        JSONArray infoarray = mManifest.optJSONArray("info");

        if (infoarray != null) {
            try {
                info = new ArrayList<>(infoarray.length());
                for (int i = 0; i < infoarray.length(); i++) {
                    info.add(infoarray.getString(i));
                }
            } catch (JSONException e) {
                Log.d(tag, "failed to parse info files in manifest");
                info = null;
            }
        }

        return info;
    }


    @Override
    public String getIconUrl() {
        return mManifest.optString("icon", null);
    }


    @Override
    public String getPath() {
        return mFilename;
    }


    @Override
    public String getVersion() {
        return mManifest.optString("version", "1.0");
    }


    @Override
    public InputStream open(String filename) throws IOException {
        // A missing entry gives null rather than an exception, so callers must check the result
        // before reading.
        ZipEntry ze = mZipFile.getEntry(filename);
        return ze == null ? null : mZipFile.getInputStream(ze);
    }


    /**
     * Parses only on the first call; later calls return the cached object even if the archive
     * changed since.
     */
    protected JSONObject getManifest() throws IOException, JSONException {
        if (mManifest == null) {
            // The "\\A" delimiter makes next() return the whole stream as one token. An empty
            // manifest makes next() throw NoSuchElementException; a missing one is an IOException.
            InputStream is = open("manifest.json");
            if (is == null) {
                throw new IOException("No manifest.json in " + mFilename);
            }
            try (Scanner s = new Scanner(is).useDelimiter("\\A")) {
                mManifest = new JSONObject(s.next());
            }
        }

        return mManifest;
    }

}
