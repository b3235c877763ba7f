package info.magnolia.cms.core.version;

import javax.jcr.Node;

/** Stand-in for the host's frozen version of a node. */
public interface VersionedNode extends Node {
}
