package info.magnolia.module;

import info.magnolia.module.delta.Task;

import java.util.*;

import javax.jcr.RepositoryException;

/** Stand-in for the host's module version handler: runs a module's install tasks. */
public class DefaultModuleVersionHandler {

    protected List<Task> getExtraInstallTasks(InstallContext installContext) {
        return new ArrayList<>();
    }

    public void install(InstallContext installContext) throws RepositoryException {
        for (Task task : getExtraInstallTasks(installContext)) {
            task.execute(installContext);
        }
    }
}
