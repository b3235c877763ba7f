package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.JcrUtils;

/** Stand-in for the host's task that creates each missing node of a path in the config workspace. */
public class CreateNodePathTask implements Task {

    private final String path;
    private final String nodeType;

    public CreateNodePathTask(String name, String path, String nodeType) {
        this.path = path;
        this.nodeType = nodeType;
    }

    @Override
    public void execute(InstallContext installContext) throws RepositoryException {
        JcrUtils.getOrCreateByPath(path, nodeType, nodeType, installContext.getJCRSession("config"), true);
    }
}
