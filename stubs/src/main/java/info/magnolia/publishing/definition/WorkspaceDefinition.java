package info.magnolia.publishing.definition;

/** Stand-in for publishing-core's workspace of a receiver: what lies under rootPath goes under remotePath. */
public record WorkspaceDefinition(String workspace, String rootPath, String remotePath) {
}
