package info.magnolia.cms.core.version;

import javax.jcr.Node;

/** Stand-in for a child of the host's frozen version of a node. */
public interface VersionedNodeChild extends Node {
}
