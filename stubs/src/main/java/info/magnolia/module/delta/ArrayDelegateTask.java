package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import javax.jcr.RepositoryException;

/** Stand-in for the host's task that runs its tasks in order. */
public class ArrayDelegateTask implements Task {

    private final Task[] tasks;

    public ArrayDelegateTask(String name, String description, Task... tasks) {
        this.tasks = tasks;
    }

    @Override
    public void execute(InstallContext installContext) throws RepositoryException {
        for (Task task : tasks) {
            task.execute(installContext);
        }
    }
}
