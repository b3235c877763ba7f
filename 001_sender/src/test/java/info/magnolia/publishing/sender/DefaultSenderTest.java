/*
 * Checks the plain sender against two non-transactional receivers, receiver0 and receiver1. It
 * covers which operations install registers, what a package holds, that publish and unpublish
 * reach every receiver, and how failures of further receivers are reported.
 */
package info.magnolia.publishing.sender;

import static org.junit.Assert.*;

import host.Receiver;
import info.magnolia.publishing.sender.operation.*;
import info.magnolia.publishing.sender.packager.*;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.http.util.EntityUtils;
import org.junit.*;

import com.sun.net.httpserver.HttpServer;

public class DefaultSenderTest extends AbstractSenderTestCase {

    /**
     * Runs after the base setUp, so the injector and the node already exist.
     */
    @Before
    public void addPlainReceivers() throws Exception {
        sender = injector.getInstance(DefaultSender.class);
        addReceiver(false);
        addReceiver(false);
    }

    @Test
    public void installRegistersPublishAndUnpublish() {
        assertEquals(HttpPublicationOperation.class, registered("publish"));
        assertEquals(HttpUnpublicationOperation.class, registered("unpublish"));
    }

    @Test
    public void packagesNodeWithAllowedChildrenAndDisposesFiles() throws Exception {
        HttpPackage pckg = new HttpPackager().createPackage(node, RULE);
        String entity = EntityUtils.toString(pckg.combine());
        assertTrue(entity.contains("travels"));
        assertFalse(entity.contains("stays"));
        pckg.dispose();
        // dispose deletes every temporary file of the package.
        assertFalse(pckg.getFiles().values().stream().anyMatch(File::exists));
    }

    @Test
    public void publishReachesEveryReceiver() throws Exception {
        send("publish");
        for (Receiver receiver : receivers) {
            // A receiver holds the parent path, a line break, then the request body; the parent of
            // /news/a is /news.
            assertTrue(receiver.getHoldings().get(node.getIdentifier()).startsWith("/news\n"));
        }
    }

    @Test
    public void unpublishRemovesFromEveryReceiver() throws Exception {
        send("publish");
        send("unpublish");
        // Plain receivers apply a change at once, so holdings are empty straight after unpublish.
        receivers.forEach(receiver -> assertTrue(receiver.getHoldings().isEmpty()));
    }

    @Test
    public void failingReceiversEndInPublicationException() throws Exception {
        // receiver2 is stopped, so connecting fails; receiver3 answers 500; receiver4 answers 200
        // but reports the status failed with message Refused. receiver0 and receiver1 succeed and
        // are absent from the message.
        addReceiver(false).stop();
        addReceiver(answering(500));
        addReceiver(answering(200));
        String message = publishFailure();
        assertTrue(message, message.contains("receiver2: ConnectException"));
        assertTrue(message, message.contains("receiver3: PublicationException: The receiver answered with HTTP status 500."));
        assertTrue(message, message.contains("receiver4: SendOperation.OperationExecutionException: Refused"));
    }

    /**
     * Starts a server on a free port that answers every request with the given status, no body and
     * the headers of a refused change, then returns its URL.
     */
    private String answering(int statusCode) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("sa_attribute_status", "failed");
            exchange.getResponseHeaders().add("sa_attribute_message", "Refused");
            exchange.sendResponseHeaders(statusCode, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
