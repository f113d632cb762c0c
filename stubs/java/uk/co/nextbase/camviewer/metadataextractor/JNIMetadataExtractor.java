// Stand-in for a native metadata-extraction library (not served by any registry): a plain
// extractor that reports what the file system knows of the file.
package uk.co.nextbase.camviewer.metadataextractor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JNIMetadataExtractor {

    /** The file's "size" in bytes and "lastModified" (ms since the epoch); null when it can't be read. */
    public Map<String, Object> extractMetadata(String path) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return null;
        }
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("size", file.length());
        metadata.put("lastModified", file.lastModified());
        return metadata;
    }
}
