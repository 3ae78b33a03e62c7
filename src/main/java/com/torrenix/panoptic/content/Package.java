/*
 * Declares read access to a package's identity, metadata, info lines and icon URL, a settable
 * order id, and opening a named file within it as a stream.
 */
package com.torrenix.panoptic.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public interface Package {

    String getId();

    String getName();

    String getMainEntry();

    String getCategory();

    String getPackageId();

    String getVersion();

    String getPath();

    ArrayList<String> getInfo();

    String getIconUrl();

    String getSummary();

    int getOrderId();

    void setOrderId(int orderId);

    InputStream open(String filename) throws IOException;
}
