package info.magnolia.publishing;

import info.magnolia.publishing.definition.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for publishing-core's module configuration: the receivers and the registered operations. */
public class PublishingCoreModule {

    private final List<ReceiverDefinition> receivers = new CopyOnWriteArrayList<>();
    private final List<PublicationOperationDefinition> operations = new CopyOnWriteArrayList<>();

    public List<ReceiverDefinition> getReceivers() {
        return receivers;
    }

    public List<PublicationOperationDefinition> getOperations() {
        return operations;
    }
}
