/*
 * Runs a demonstration from the command line, taking node paths in the website workspace plus the
 * flags --plain and --receiver URL. It installs the sender modules, starts two local receivers and
 * registers them, with each --receiver URL, as receivers named by their URL. It creates each path
 * with a title and a text child. It then publishes every path and prints what the local receivers
 * hold and the monitor's counters, then does the same for unpublish; a failed path is printed and
 * the run goes on.
 */
package example;

import host.*;
import info.magnolia.cms.util.Rule;
import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.publishing.PublishingCoreModule;
import info.magnolia.publishing.definition.*;
import info.magnolia.publishing.exception.PublicationException;
import info.magnolia.publishing.monitor.PublishingMonitor;
import info.magnolia.publishing.packager.Packager;
import info.magnolia.publishing.sender.DefaultSender;
import info.magnolia.publishing.sender.packager.HttpPackager;
import info.magnolia.publishing.sender.setup.PublishingSenderModuleVersionHandler;
import info.magnolia.publishing.transactional.sender.TransactionalSender;
import info.magnolia.publishing.transactional.sender.setup.PublishingTransactionalSenderModuleVersionHandler;

import java.util.*;

import javax.jcr.*;

import org.apache.jackrabbit.commons.JcrUtils;

import com.google.inject.Injector;

/** Plays the host: publishes, then unpublishes, each PATH to two receiver stand-ins and each --receiver URL. */
public class Main {

    public static void main(String[] args) throws Exception {
        List<String> paths = new ArrayList<>(Arrays.asList(args));
        // Removes only the first --plain; with it, the transactional module is not installed and
        // the local receivers apply changes at once.
        boolean plain = paths.remove("--plain");
        Host host = new Host();
        host.install(new PublishingSenderModuleVersionHandler());
        if (!plain) {
            host.install(new PublishingTransactionalSenderModuleVersionHandler());
        }
        Injector injector = host.createInjector(binder -> binder.bind(Packager.class).to(HttpPackager.class));
        List<Receiver> receivers = List.of(new Receiver(!plain), new Receiver(!plain));
        List<String> urls = new ArrayList<>(List.of(receivers.get(0).getUrl(), receivers.get(1).getUrl()));
        int i;
        while ((i = paths.indexOf("--receiver")) >= 0) {
            paths.remove(i);
            urls.add(paths.remove(i));
        }
        for (String url : urls) {
            injector.getInstance(PublishingCoreModule.class).getReceivers().add(new ReceiverDefinition(url, url, new WorkspaceDefinition("website", "/", "/")));
        }
        Session session = host.getJCRSession("website");
        for (String path : paths) {
            Node node = JcrUtils.getOrCreateByPath(path, NodeTypes.ContentNode.NAME, NodeTypes.ContentNode.NAME, session, false);
            node.setProperty("title", node.getName());
            node.addNode("text", NodeTypes.ContentNode.NAME);
            System.out.println(path + " is " + node.getIdentifier());
        }
        session.save();

        // The transactional sender is used through the DefaultSender type it can be assigned to.
        DefaultSender sender = plain ? injector.getInstance(DefaultSender.class) : injector.getInstance(TransactionalSender.class);
        PublishingMonitor monitor = injector.getInstance(PublishingMonitor.class);
        for (String command : List.of("publish", "unpublish")) {
            for (String path : paths) {
                try {
                    sender.send(command, session.getNode(path), new Rule(NodeTypes.ContentNode.NAME));
                } catch (PublicationException e) {
                    System.out.println(command + " " + path + " failed: " + e.getMessage());
                }
            }
            System.out.println("After " + command + ":");
            // Only the two local receivers are listed; URLs given with --receiver are sent to but
            // not inspected.
            receivers.forEach(receiver -> System.out.println(receiver.getUrl() + " holds " + receiver.getHoldings().keySet()));
            // The counters add up over both commands, so after unpublish they also include the
            // publish transactions.
            System.out.println(monitor.getCommittedTransactions() + " committed, " + monitor.getRolledBackTransactions() + " rolled back, response times " + monitor.getSubscriberResponseTimes());
        }
        receivers.forEach(Receiver::stop);
    }
}
