package info.magnolia.publishing.packager;

import info.magnolia.cms.util.Rule;

import java.io.IOException;

import javax.jcr.*;

/** Stand-in for publishing-core's packager: makes a package of a node and the children its rule allows. */
public interface Packager {

    Package<?> createPackage(Node node, Rule rule) throws RepositoryException, IOException;
}
