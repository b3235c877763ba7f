package info.magnolia.publishing.packager;

import java.io.File;
import java.util.Map;

/** Stand-in for publishing-core's package of content sent to receivers. */
public interface Package<T> {

    Map<String, String> getProperties();

    Map<String, File> getFiles();

    void addProperty(String key, String value);

    T combine();
}
