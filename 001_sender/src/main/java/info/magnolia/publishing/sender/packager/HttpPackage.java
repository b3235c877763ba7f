/*
 * Holds named temporary files and string properties for one publication and combines the files
 * into a single multipart HTTP entity. Callers register content with addFile and addProperty, call
 * combine to get the entity, and call dispose to release it. combine caches its result in
 * httpEntity, and dispose clears that cache and deletes the files from disk unless debug logging
 * is enabled.
 */
package info.magnolia.publishing.sender.packager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link info.magnolia.publishing.packager.Package} which uses Apache HttpEntity as storage.
 */
public class HttpPackage implements info.magnolia.publishing.packager.Package<HttpEntity> {

    private static final Logger log = LoggerFactory.getLogger(HttpPackage.class);

    /**
     * The fixed boundary and the form-data subtype are both passed to the builder, so every
     * combined entity uses the same part separator.
     */
    private static final String BOUNDARY = "mgnlExchange-cfc93688d385";
    private static final String MIME_SUBTYPE = "form-data";

    private Map<String, File> files = new HashMap<String, File>();
    /**
     * A ConcurrentHashMap rejects null keys and values, so a null property key or value fails with
     * a NullPointerException.
     */
    private Map<String, String> properties = new ConcurrentHashMap<String, String>();
    private HttpEntity httpEntity = null;

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public Map<String, File> getFiles() {
        return files;
    }

    @Override
    public void addProperty(String key, String value) {
        // Putting an existing key again replaces its previous value.
        properties.put(key, value);
    }

    /**
     * A HashMap is used here, so a repeated file name replaces the earlier file and only the last
     * one is sent or deleted.
     */
    public void addFile(String fileName, File file) {
        files.put(fileName, file);
    }

    @Override
    public HttpEntity combine() {
        // After the first call the cached entity is returned, so files added later are not
        // included until dispose resets the cache.
        if (httpEntity != null) {
            return httpEntity;
        }

        // TODO properties are not set yet
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create().setContentType(ContentType.APPLICATION_OCTET_STREAM).setBoundary(BOUNDARY).setMimeSubtype(MIME_SUBTYPE);
        for (Map.Entry<String, File> entry : files.entrySet()) {
            // Each file becomes a binary part whose form name is its map key.
            builder.addBinaryBody(entry.getKey(), entry.getValue());
        }

        // store combined entity for further use
        httpEntity = builder.build();

        return httpEntity;
    }

    public void dispose() {
        // With debug logging on, neither the cache, the properties nor the files are touched, so
        // the temporary files stay on disk.
        if (log.isDebugEnabled()) {
            log.debug("Debugging is enabled. Keeping temporary files in store for debugging purposes. Clean the store manually once done with debugging.");
        } else {
            // clean resources
            httpEntity = null;
            properties.clear();
            // remove tmp files

            for (Map.Entry<String, File> entry : files.entrySet()) {
                log.debug("Removing temporary file {}", entry.getKey());

                // File.delete reports failure by returning false instead of throwing, so one
                // failed deletion does not stop the remaining files from being processed.
                if (!entry.getValue().delete()) {
                    // unable to delete file
                    log.debug("Failed to remove temporary file {}", entry.getKey());
                }
            }
        }
    }
}
