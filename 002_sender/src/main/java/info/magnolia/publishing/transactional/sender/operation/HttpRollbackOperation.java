/*
 * Second-phase operation that asks a receiver to undo the change sent in the first phase. It
 * inherits the whole HTTP request and result handling and only names itself "rollback". That name
 * is sent as the action header and makes a successful call increment the rolled-back-transactions
 * counter.
 */
package info.magnolia.publishing.transactional.sender.operation;

import info.magnolia.context.SystemContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.publishing.definition.PublicationOperationDefinition;
import info.magnolia.publishing.monitor.PublishingMonitor;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Rollback operation.
 */
public class HttpRollbackOperation extends AbstractHttpTransactionalOperation {

    /**
     * Passes everything to the base class; this subclass keeps no state of its own.
     */
    @Inject
    public HttpRollbackOperation(PublicationOperationDefinition definition,
                                 String userName,
                                 SimpleTranslator i18n,
                                 Provider<SystemContext> systemContextProvider,
                                 PublishingMonitor publishingMonitor) {
        super(definition, userName, i18n, systemContextProvider, publishingMonitor);
    }

    @Override
    public String getOperationName() {
        // Must match the "rollback" string the base class compares to pick the
        // rolled-back-transactions counter.
        return "rollback";
    }
}
