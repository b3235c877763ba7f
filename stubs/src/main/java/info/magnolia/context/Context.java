package info.magnolia.context;

import info.magnolia.cms.security.User;

import javax.jcr.*;

/** Stand-in for the host's context: the sessions and the user of the current request. */
public interface Context {

    Session getJCRSession(String workspace) throws RepositoryException;

    User getUser();
}
