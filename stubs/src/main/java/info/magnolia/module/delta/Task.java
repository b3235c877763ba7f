package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/** Stand-in for the host's install task. */
public interface Task {

    void execute(InstallContext installContext) throws RepositoryException;
}
