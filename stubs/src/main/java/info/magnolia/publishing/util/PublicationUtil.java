package info.magnolia.publishing.util;

import info.magnolia.publishing.definition.WorkspaceDefinition;

import org.apache.commons.lang3.StringUtils;

/** Stand-in for publishing-core's path mapping. */
public final class PublicationUtil {

    public static String getMappedPath(String path, WorkspaceDefinition workspaceDefinition) {
        String mappedPath = StringUtils.removeEnd(workspaceDefinition.remotePath(), "/")
                + path.substring(StringUtils.removeEnd(workspaceDefinition.rootPath(), "/").length());
        return mappedPath.isEmpty() ? "/" : mappedPath;
    }
}
