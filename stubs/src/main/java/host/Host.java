/*
 * In this stub, each workspace name opens its own in-memory Oak repository with mgnl:contentNode
 * registered, getUser always gives a user named admin, and install clears and rereads the
 * operation definitions from the config workspace.
 */
package host;

import info.magnolia.cms.security.User;
import info.magnolia.context.*;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.module.*;
import info.magnolia.publishing.PublishingCoreModule;
import info.magnolia.publishing.definition.PublicationOperationDefinition;
import info.magnolia.publishing.monitor.PublishingMonitor;
import info.magnolia.publishing.pool.ThreadPool;

import java.io.*;
import java.util.*;

import javax.jcr.*;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;

import com.google.inject.*;
import com.google.inject.Module;

/** Stand-in for the CMS core: in-memory workspaces, module install and the component container. */
public class Host implements SystemContext, InstallContext {

    private final Map<String, Session> sessions = new HashMap<>();
    private final PublishingCoreModule publishingCoreModule = new PublishingCoreModule();

    @Override
    public synchronized Session getJCRSession(String workspace) throws RepositoryException {
        Session session = sessions.get(workspace);
        if (session == null) {
            session = new Jcr(new Oak().with(workspace)).createRepository().login(new SimpleCredentials("admin", "admin".toCharArray()));
            try {
                CndImporter.registerNodeTypes(new StringReader("<mgnl='urn:mgnl'> [mgnl:contentNode] > nt:unstructured, mix:referenceable"), session);
            } catch (IOException | org.apache.jackrabbit.commons.cnd.ParseException e) {
                throw new RepositoryException(e);
            }
            sessions.put(workspace, session);
        }
        return session;
    }

    @Override
    public User getUser() {
        return () -> "admin";
    }

    /** Installs a module, then reads the registered operations. */
    public void install(DefaultModuleVersionHandler versionHandler) throws RepositoryException, ClassNotFoundException {
        versionHandler.install(this);
        publishingCoreModule.getOperations().clear();
        for (Node operation : JcrUtils.getChildNodes(getJCRSession("config").getNode("/modules/publishing-core/config/operations"))) {
            publishingCoreModule.getOperations().add(new PublicationOperationDefinition(operation.getName(),
                    Class.forName(operation.getProperty("sendOperationClass").getString()).asSubclass(info.magnolia.publishing.operation.SendOperation.class)));
        }
    }

    public Injector createInjector(Module... modules) {
        return Guice.createInjector(binder -> {
            binder.bind(Context.class).toInstance(this);
            binder.bind(SystemContext.class).toInstance(this);
            binder.bind(PublishingCoreModule.class).toInstance(publishingCoreModule);
            binder.bind(PublishingMonitor.class).toInstance(new PublishingMonitor());
            binder.bind(ThreadPool.class).toInstance(new ThreadPool());
            binder.bind(SimpleTranslator.class).toInstance(new SimpleTranslator());
        }).createChildInjector(modules);
    }
}
