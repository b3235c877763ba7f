package info.magnolia.jcr.util;

/** Stand-in for the host's node type names. */
public final class NodeTypes {

    public static final class ContentNode {
        public static final String NAME = "mgnl:contentNode";
    }
}
