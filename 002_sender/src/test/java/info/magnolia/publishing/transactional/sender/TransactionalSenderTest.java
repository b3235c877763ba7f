/*
 * Checks the transactional sender against transactional receivers, which keep each change pending
 * under a version name until a commit or rollback. The PublishingMonitor counters show what was
 * committed and what was rolled back.
 */
package info.magnolia.publishing.transactional.sender;

import static org.junit.Assert.*;

import info.magnolia.publishing.monitor.PublishingMonitor;
import info.magnolia.publishing.sender.AbstractSenderTestCase;
import info.magnolia.publishing.transactional.sender.operation.*;
import info.magnolia.publishing.transactional.sender.setup.PublishingTransactionalSenderModuleVersionHandler;

import java.util.Set;

import org.junit.*;

public class TransactionalSenderTest extends AbstractSenderTestCase {

    private PublishingMonitor monitor;

    @Before
    public void installTransactionalSender() throws Exception {
        // Installing a second module rereads the registered operations, so commit and rollback
        // join publish and unpublish on the module instance the injector already holds.
        host.install(new PublishingTransactionalSenderModuleVersionHandler());
        sender = injector.getInstance(TransactionalSender.class);
        monitor = injector.getInstance(PublishingMonitor.class);
        addReceiver(true);
        addReceiver(true);
    }

    @Test
    public void installRegistersCommitAndRollback() {
        assertEquals(HttpCommitOperation.class, registered("commit"));
        assertEquals(HttpRollbackOperation.class, registered("rollback"));
    }

    @Test
    public void publishCommitsEachReceiversVersion() throws Exception {
        String identifier = node.getIdentifier();
        send("publish");
        receivers.forEach(receiver -> assertTrue(receiver.getHoldings().containsKey(identifier)));
        assertEquals(2, monitor.getCommittedTransactions());
        assertEquals(Set.of("receiver0", "receiver1"), monitor.getSubscriberResponseTimes().keySet());
    }

    @Test
    public void unpublishCommitsOnlyWhereAVersionWaits() throws Exception {
        send("publish");
        addReceiver(true);
        send("unpublish");
        receivers.forEach(receiver -> assertTrue(receiver.getHoldings().isEmpty()));
        // Two commits come from publish and two from unpublish; receiver2, added after publish,
        // holds nothing, so it keeps no pending version for the unpublish and nothing is committed
        // there.
        assertEquals(4, monitor.getCommittedTransactions());
    }

    @Test
    public void failedReceiverRollsBackTheOthers() throws Exception {
        addReceiver(true).stop();
        String message = publishFailure();
        assertTrue(message, message.contains("receiver2: ConnectException"));
        receivers.forEach(receiver -> assertTrue(receiver.getHoldings().isEmpty()));
        // receiver2's failure means nothing is committed, and the pending versions of receiver0
        // and receiver1 are rolled back.
        assertEquals(0, monitor.getCommittedTransactions());
        assertEquals(2, monitor.getRolledBackTransactions());
    }

    @Test
    public void plainReceiverFailsAndTheOthersRollBack() throws Exception {
        addReceiver(false);
        String message = publishFailure();
        // A plain receiver applies the publish at once and sends no version name, which counts as
        // a failure; the transactional receivers are rolled back.
        assertTrue(message, message.contains("receiver2: PublicationException: The receiver sent no version name"));
        assertTrue(receivers.get(0).getHoldings().isEmpty() && receivers.get(1).getHoldings().isEmpty());
        assertEquals(2, monitor.getRolledBackTransactions());
    }

    @Test
    public void missingCommitOperationIsNotFound() {
        module.getOperations().removeIf(definition -> definition.getName().equals("commit"));
        // With commit removed from the configuration, publish fails with exactly the not-found
        // message.
        assertEquals("Operation commit not found in configuration.", publishFailure());
    }
}
