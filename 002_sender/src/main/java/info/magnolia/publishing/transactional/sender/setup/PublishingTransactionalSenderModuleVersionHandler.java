/*
 * During module installation, registers commit and rollback send operations under the
 * publishing-core configuration, each pointing at its HTTP operation class, then appends the
 * default extra install tasks. The registration runs first and the inherited tasks after it.
 */
package info.magnolia.publishing.transactional.sender.setup;

import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.ArrayDelegateTask;
import info.magnolia.module.delta.CreateNodePathTask;
import info.magnolia.module.delta.SetPropertyTask;
import info.magnolia.module.delta.Task;
import info.magnolia.publishing.transactional.sender.operation.HttpCommitOperation;
import info.magnolia.publishing.transactional.sender.operation.HttpRollbackOperation;

import java.util.ArrayList;
import java.util.List;

public class PublishingTransactionalSenderModuleVersionHandler extends
        DefaultModuleVersionHandler {
    @Override
    protected List<Task> getExtraInstallTasks(InstallContext installContext) {
        List<Task> tasks = new ArrayList<Task>();

        // The two path-creation tasks come before the property tasks, so the commit and rollback
        // nodes exist by the time their sendOperationClass property is set. Index 0 keeps this
        // group ahead of anything added to the list later.
        tasks.add(0, new ArrayDelegateTask("Register publishing transactional operations",
                "Register publishing transactional operations in publishing-core module.",
                new Task[] { new CreateNodePathTask("",
                        "/modules/publishing-core/config/operations/commit",
                        NodeTypes.ContentNode.NAME),
                        new CreateNodePathTask("",
                                "/modules/publishing-core/config/operations/rollback",
                                NodeTypes.ContentNode.NAME),
                        new SetPropertyTask("config",
                                "/modules/publishing-core/config/operations/commit",
                                "sendOperationClass",
                                HttpCommitOperation.class.getName()),
                        new SetPropertyTask("config",
                                "/modules/publishing-core/config/operations/rollback",
                                "sendOperationClass",
                                HttpRollbackOperation.class.getName()) }));

        // The inherited extra tasks are appended after the registration group, so they run once
        // the operations are configured.
        tasks.addAll(super.getExtraInstallTasks(installContext));

        return tasks;
    }

}
