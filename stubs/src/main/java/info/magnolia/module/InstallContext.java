package info.magnolia.module;

import javax.jcr.*;

/** Stand-in for the host's install context. */
public interface InstallContext {

    Session getJCRSession(String workspace) throws RepositoryException;
}
