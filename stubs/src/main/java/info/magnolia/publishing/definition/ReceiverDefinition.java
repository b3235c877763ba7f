package info.magnolia.publishing.definition;

import java.util.*;

import org.apache.commons.lang3.StringUtils;

/** Stand-in for publishing-core's receiver: its name, its URL and the workspaces it takes. */
public record ReceiverDefinition(String name, String url, WorkspaceDefinition... workspaceDefinitions) {

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Optional<WorkspaceDefinition> getWorkspaceDefinition(String path, String workspace) {
        return Arrays.stream(workspaceDefinitions)
                .filter(definition -> definition.workspace().equals(workspace)
                        && StringUtils.appendIfMissing(path, "/").startsWith(StringUtils.appendIfMissing(definition.rootPath(), "/")))
                .findFirst();
    }
}
