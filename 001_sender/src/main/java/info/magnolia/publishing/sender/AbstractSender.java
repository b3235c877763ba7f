package info.magnolia.publishing.sender;

import info.magnolia.publishing.definition.ReceiverDefinition;
import info.magnolia.publishing.definition.WorkspaceDefinition;
import info.magnolia.publishing.operation.SendOperation;

import java.util.concurrent.Callable;

/**
 * Sends a node to the receivers, one {@link Task} per receiver.
 */
public abstract class AbstractSender {

    /**
     * Sends to one receiver; the sender sets the receiver and its matching workspace definition.
     */
    public abstract static class Task implements Callable<SendOperation.OperationResult> {

        private ReceiverDefinition receiverDefinition;
        private WorkspaceDefinition workspaceDefinition;

        public ReceiverDefinition getReceiverDefinition() {
            return receiverDefinition;
        }

        public WorkspaceDefinition getWorkspaceDefinition() {
            return workspaceDefinition;
        }

        void setDefinitions(ReceiverDefinition receiverDefinition, WorkspaceDefinition workspaceDefinition) {
            this.receiverDefinition = receiverDefinition;
            this.workspaceDefinition = workspaceDefinition;
        }

        @Override
        public SendOperation.OperationResult call() throws Exception {
            return doRun();
        }

        public abstract SendOperation.OperationResult doRun() throws Exception;
    }
}
