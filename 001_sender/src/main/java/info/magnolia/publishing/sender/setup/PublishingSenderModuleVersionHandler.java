/*
 * Adds an install step that registers this module's HTTP publish and unpublish operation classes
 * in the publishing-core module configuration. The step first ensures that both operation nodes
 * exist and then sets each node's sendOperationClass property to the matching class name. These
 * tasks are appended after the tasks inherited from the parent handler.
 */
package info.magnolia.publishing.sender.setup;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.ArrayDelegateTask;
import info.magnolia.module.delta.CreateNodePathTask;
import info.magnolia.module.delta.SetPropertyTask;
import info.magnolia.module.delta.Task;
import info.magnolia.publishing.sender.operation.HttpPublicationOperation;
import info.magnolia.publishing.sender.operation.HttpUnpublicationOperation;

import java.util.ArrayList;
import java.util.List;

public class PublishingSenderModuleVersionHandler extends DefaultModuleVersionHandler {

    @Override
    protected List<Task> getExtraInstallTasks(InstallContext installContext) {
        // The inherited tasks are copied into a new list so the extra task can be appended without
        // changing the parent's list.
        List<Task> tasks = new ArrayList<Task>(super.getExtraInstallTasks(installContext));
        // The node paths are created before the property tasks, because each SetPropertyTask
        // writes to one of the nodes created just before it.
        tasks.add(new ArrayDelegateTask(
                "Register publishing operations",
                "Register publishing operations in publishing-core module.",
                new CreateNodePathTask("", "/modules/publishing-core/config/operations/publish", "mgnl:contentNode"),
                new CreateNodePathTask("", "/modules/publishing-core/config/operations/unpublish", "mgnl:contentNode"),
                new SetPropertyTask("config", "/modules/publishing-core/config/operations/publish", "sendOperationClass", HttpPublicationOperation.class.getName()),
                new SetPropertyTask("config", "/modules/publishing-core/config/operations/unpublish", "sendOperationClass", HttpUnpublicationOperation.class.getName())
        ));
        // The returned list keeps the inherited tasks first, followed by the registration task.
        return tasks;
    }
}
