/*
 * Gives each test a fresh host with the sender module installed and an injector that binds
 * Packager to HttpPackager. It also saves a node /news/a in website with a child text of type
 * mgnl:contentNode and a child other of type nt:unstructured. Subclasses choose the sender and add
 * receivers through addReceiver, and tearDown stops every receiver made that way.
 */
package info.magnolia.publishing.sender;

import static org.junit.Assert.assertThrows;

import host.*;
import info.magnolia.cms.util.Rule;
import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.publishing.PublishingCoreModule;
import info.magnolia.publishing.definition.*;
import info.magnolia.publishing.exception.PublicationException;
import info.magnolia.publishing.packager.Packager;
import info.magnolia.publishing.sender.packager.HttpPackager;
import info.magnolia.publishing.sender.setup.PublishingSenderModuleVersionHandler;

import java.util.*;

import javax.jcr.Node;

import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.*;

import com.google.inject.Injector;

/**
 * A host with publishing-sender installed and a node /news/a, with one child the rule takes and one it leaves.
 */
public abstract class AbstractSenderTestCase {

    /**
     * Allows children of type mgnl:contentNode, so text is packaged and other is not.
     */
    protected static final Rule RULE = new Rule(NodeTypes.ContentNode.NAME);

    protected final Host host = new Host();
    protected final List<Receiver> receivers = new ArrayList<>();
    protected Injector injector;
    protected PublishingCoreModule module;
    protected DefaultSender sender;
    protected Node node;

    @Before
    public void setUp() throws Exception {
        host.install(new PublishingSenderModuleVersionHandler());
        injector = host.createInjector(binder -> binder.bind(Packager.class).to(HttpPackager.class));
        module = injector.getInstance(PublishingCoreModule.class);
        node = JcrUtils.getOrCreateByPath("/news/a", NodeTypes.ContentNode.NAME, NodeTypes.ContentNode.NAME, host.getJCRSession("website"), false);
        node.addNode("text", NodeTypes.ContentNode.NAME).setProperty("body", "travels");
        node.addNode("other", "nt:unstructured").setProperty("body", "stays");
        node.getSession().save();
    }

    @After
    public void tearDown() {
        receivers.forEach(Receiver::stop);
    }

    protected Receiver addReceiver(boolean transactional) throws Exception {
        Receiver receiver = new Receiver(transactional);
        receivers.add(receiver);
        addReceiver(receiver.getUrl());
        return receiver;
    }

    protected void addReceiver(String url) {
        // Names follow the count at the time of adding, so the first receiver is receiver0 and the
        // third receiver2, as the tests' failure messages expect; each maps the whole website
        // workspace from / to /.
        module.getReceivers().add(new ReceiverDefinition("receiver" + module.getReceivers().size(), url, new WorkspaceDefinition("website", "/", "/")));
    }

    protected Class<?> registered(String operationName) {
        // get throws when no operation of that name is registered.
        return module.getOperations().stream().filter(definition -> definition.getName().equals(operationName)).findFirst().get().sendOperationClass();
    }

    protected void send(String command) throws Exception {
        sender.send(command, node, RULE);
    }

    protected String publishFailure() {
        // Fails the test unless publish throws a PublicationException, and returns that
        // exception's message.
        return assertThrows(PublicationException.class, () -> send("publish")).getMessage();
    }
}
