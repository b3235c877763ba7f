package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.*;

/** Stand-in for the host's task that sets a property on an existing node. */
public class SetPropertyTask implements Task {

    private final String workspace;
    private final String path;
    private final String name;
    private final String value;

    public SetPropertyTask(String workspace, String path, String name, String value) {
        this.workspace = workspace;
        this.path = path;
        this.name = name;
        this.value = value;
    }

    @Override
    public void execute(InstallContext installContext) throws RepositoryException {
        Session session = installContext.getJCRSession(workspace);
        session.getNode(path).setProperty(name, value);
        session.save();
    }
}
