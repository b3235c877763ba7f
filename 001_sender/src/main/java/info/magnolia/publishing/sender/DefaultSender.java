/*
 * Publishes or unpublishes one node to the configured receivers in parallel and folds their
 * answers into one outcome. send looks up the named operation and builds one package, only for the
 * command publish. It then submits a separate Task to the thread pool for each receiver whose
 * workspace definition matches the node's path and workspace. It waits on every future in receiver
 * order and hands all results to onSendDone, which by default throws one PublicationException
 * naming each failure. The package's temporary files are disposed in every outcome, after all
 * tasks have finished.
 */
package info.magnolia.publishing.sender;

import info.magnolia.cms.util.Rule;
import info.magnolia.context.Context;
import info.magnolia.context.SystemContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.publishing.PublishingCoreModule;
import info.magnolia.publishing.definition.ReceiverDefinition;
import info.magnolia.publishing.definition.WorkspaceDefinition;
import info.magnolia.publishing.exception.PublicationException;
import info.magnolia.publishing.operation.SendOperation;
import info.magnolia.publishing.packager.Package;
import info.magnolia.publishing.packager.Packager;
import info.magnolia.publishing.pool.ThreadPool;
import info.magnolia.publishing.sender.packager.HttpPackage;
import info.magnolia.publishing.util.PublicationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;

/**
 * Sends an operation to every receiver whose workspace definition matches the node, in parallel.
 */
public class DefaultSender extends AbstractSender {

    private final Context context;
    /**
     * Read again on each send, so operations and receivers added to the module after construction
     * are seen.
     */
    private final Provider<PublishingCoreModule> moduleProvider;
    private final ComponentProvider componentProvider;
    private final Packager packager;
    private final ThreadPool threadPool;
    private final SimpleTranslator i18n;

    @Inject
    public DefaultSender(Context context,
                         Provider<PublishingCoreModule> moduleProvider,
                         ComponentProvider componentProvider,
                         Packager packager,
                         Provider<SystemContext> systemContextProvider,
                         ThreadPool threadPool,
                         SimpleTranslator i18n) {
        this.context = context;
        this.moduleProvider = moduleProvider;
        this.componentProvider = componentProvider;
        this.packager = packager;
        this.threadPool = threadPool;
        this.i18n = i18n;
    }

    public void send(String command, Node node, Rule rule) throws PublicationException, RepositoryException, IOException {
        // An unknown command fails here, before any package is built or any request is sent.
        SendOperation operation = getOperationByName(command)
                .orElseThrow(() -> new PublicationException(i18n.translate("publication-core.sender.operationNotFound", command)));
        // Any other command, such as unpublish, leaves this null and so gets unpublication tasks
        // carrying the node itself; the cast relies on the bound Packager producing an
        // HttpPackage, as HttpPackager does.
        HttpPackage pckg = "publish".equals(command) ? (HttpPackage) packager.createPackage(node, rule) : null;
        try {
            // Insertion order keeps the results, and so the failure message, in the order of the
            // configured receivers; Task keeps identity equality, so each task is its own key.
            Map<Task, Future<SendOperation.OperationResult>> futures = new LinkedHashMap<>();
            for (ReceiverDefinition receiverDefinition : getReceivers()) {
                Optional<WorkspaceDefinition> workspaceDefinition = receiverDefinition.getWorkspaceDefinition(node.getPath(), node.getSession().getWorkspace().getName());
                // A receiver with no matching workspace definition gets no task and no result, so
                // it can never make the send fail.
                if (workspaceDefinition.isPresent()) {
                    Task task = pckg != null ? getPublicationCallable(operation, pckg, node) : getUnpublicationCallable(operation, node);
                    // A fresh task per receiver is needed because the definitions are state of the
                    // task, and they must be set before submit because doRun reads them.
                    task.setDefinitions(receiverDefinition, workspaceDefinition.get());
                    futures.put(task, threadPool.submit(task));
                }
            }
            List<SendOperation.OperationResult> results = new ArrayList<>();
            for (Map.Entry<Task, Future<SendOperation.OperationResult>> future : futures.entrySet()) {
                try {
                    results.add(future.getValue().get());
                } catch (InterruptedException | ExecutionException e) {
                    // A failed or interrupted wait yields no result, so an error result is built
                    // here, taking the receiver's name from the task that produced the future.
                    results.add(SendOperation.OperationResult.error().operation(command).receiverName(future.getKey().getReceiverDefinition().getName()).exception(e).build());
                }
            }
            onSendDone(results, command, node, rule);
        } finally {
            if (pckg != null) {
                pckg.dispose();
            }
        }
    }

    /**
     * Throws a {@link PublicationException} naming each failed result.
     */
    protected void onSendDone(List<SendOperation.OperationResult> results, String command, Node node, Rule rule) throws PublicationException {
        // Example: with receiver2 refused and receiver3 answering status 500, the message reads
        // "receiver2: ConnectException: ...; receiver3: PublicationException: ...", each root
        // cause's simple class name and message joined by semicolons; an empty or all-success list
        // throws nothing.
        String failures = results.stream()
                .filter(result -> !result.isSuccess())
                .map(result -> result.getReceiverName() + ": " + ExceptionUtils.getRootCauseMessage(result.getException()))
                .collect(Collectors.joining("; "));
        if (!failures.isEmpty()) {
            throw new PublicationException(failures);
        }
    }

    protected Optional<SendOperation> getOperationByName(String name) {
        // The first definition with that name wins; a new operation instance is made on every
        // send, with the definition and the current user's name offered as constructor arguments.
        return moduleProvider.get().getOperations().stream()
                .filter(definition -> definition.getName().equals(name))
                .findFirst()
                .map(definition -> componentProvider.newInstance(definition.sendOperationClass(), definition, context.getUser().getName()));
    }

    protected List<ReceiverDefinition> getReceivers() {
        return moduleProvider.get().getReceivers();
    }

    protected AbstractSender.Task getUnpublicationCallable(SendOperation<Node> operation, Node node) {
        return new AbstractSender.Task() {
            public SendOperation.OperationResult doRun() throws Exception {
                return operation.execute(this.getReceiverDefinition(), node);
            }
        };
    }

    protected AbstractSender.Task getPublicationCallable(SendOperation<Package<HttpEntity>> operation, Package<HttpEntity> pckg, Node node) {
        return new AbstractSender.Task() {
            public SendOperation.OperationResult doRun() throws Exception {
                // The parent path is mapped through this receiver's workspace definition, so with
                // website mapped from / to / the node /news/a gives /news; the properties are
                // added just before execute so that the request headers carry them.
                pckg.addProperty("mgnlExchangeParentPath", PublicationUtil.getMappedPath(node.getParent().getPath(), this.getWorkspaceDefinition()));
                pckg.addProperty("mgnlExchangeAction", operation.getDefinition().getName());
                return operation.execute(this.getReceiverDefinition(), pckg);
            }
        };
    }
}
