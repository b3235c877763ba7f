package info.magnolia.cms.util;

import java.util.*;

import javax.jcr.*;

/** Stand-in for the host's rule: the node types of the children that travel with their parent. */
public class Rule {

    private final Set<String> allowedTypes;

    public Rule(String... allowedTypes) {
        this.allowedTypes = new HashSet<>(Arrays.asList(allowedTypes));
    }

    public boolean isAllowed(Node node) throws RepositoryException {
        return allowedTypes.contains(node.getPrimaryNodeType().getName());
    }
}
