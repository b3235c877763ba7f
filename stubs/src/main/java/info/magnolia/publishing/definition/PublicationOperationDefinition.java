package info.magnolia.publishing.definition;

import info.magnolia.publishing.operation.SendOperation;

/** Stand-in for publishing-core's registered operation: its name and class. */
public record PublicationOperationDefinition(String name, Class<? extends SendOperation> sendOperationClass) {

    public String getName() {
        return name;
    }
}
