/*
 * Adds a second phase to publishing on top of the inherited send flow. Publication and
 * unpublication tasks send each operation to a receiver, and publication additionally requires a
 * version name back. When sending ends, onSendDone looks at every result. If none failed, it runs
 * the configured "commit" operation; otherwise it runs "rollback". Each receiver that has a
 * matching result gets the call, with its returned version name. The commit or rollback results
 * are appended to the same list before the base class handles it.
 */
package info.magnolia.publishing.transactional.sender;

import info.magnolia.cms.util.Rule;
import info.magnolia.context.Context;
import info.magnolia.context.SystemContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.publishing.PublishingCoreModule;
import info.magnolia.publishing.definition.ReceiverDefinition;
import info.magnolia.publishing.exception.PublicationException;
import info.magnolia.publishing.operation.SendOperation;
import info.magnolia.publishing.packager.Packager;
import info.magnolia.publishing.pool.ThreadPool;
import info.magnolia.publishing.sender.AbstractSender;
import info.magnolia.publishing.sender.DefaultSender;
import info.magnolia.publishing.transactional.sender.operation.AbstractHttpTransactionalOperation;
import info.magnolia.publishing.util.PublicationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.Node;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of the {@link DefaultSender}.
 * Works with operations supporting two phase commit, like authorized {@link info.magnolia.publishing.transactional.sender.operation.AbstractHttpTransactionalOperation}.
 */
public class TransactionalSender extends DefaultSender {

    private static final Logger log = LoggerFactory.getLogger(TransactionalSender.class);

    /**
     * Kept so the receiver list is read from the module on every call rather than fixed at
     * construction.
     */
    private final Provider<PublishingCoreModule> moduleProvider;
    private final SimpleTranslator i18n;

    /**
     * Passes every dependency to DefaultSender and keeps the module provider and translator for
     * the two-phase handling here.
     */
    @Inject
    public TransactionalSender(Context context,
                               Provider<PublishingCoreModule> moduleProvider,
                               ComponentProvider componentProvider,
                               Packager packager,
                               Provider<SystemContext> systemContextProvider,
                               ThreadPool threadPool,
                               SimpleTranslator i18n) {

        super(context, moduleProvider, componentProvider, packager, systemContextProvider, threadPool, i18n);
        this.moduleProvider = moduleProvider;
        this.i18n = i18n;
    }

    @Override
    protected void onSendDone(List<SendOperation.OperationResult> results, String command, Node node, Rule rule) throws PublicationException {
        // An empty result list also takes this branch. The commit operation is then looked up, but
        // executeOperation finds no matching result for any receiver and sends nothing.
        if (results.stream().filter(result -> !result.isSuccess()).count() == 0) {
            Optional<SendOperation> commitOperationOptional = getOperationByName("commit");

            if (!commitOperationOptional.isPresent()) {
                log.warn("Operation {} not found in configuration.", "commit");
                // Thrown before any commit request goes out, so no receiver is committed and the
                // base onSendDone is not reached.
                throw new PublicationException(i18n.translate("publication-core.sender.operationNotFound", "commit"));
            }

            // Unpublish results without a version name are left out of the commit. Every other
            // result is kept. For example, an unpublish result with a null result is dropped,
            // while a publish result is committed.
            List<SendOperation.OperationResult> resultsToCommit = results
                    .stream()
                    .filter(operationResult -> !"unpublish".equals(operationResult.getOperation()) || operationResult.getResult() != null)
                    .collect(Collectors.toList());

            // The list must be mutable: commit results are appended so the later base handling
            // sees both phases.
            results.addAll(executeOperation(resultsToCommit, commitOperationOptional.get(), node));
        } else {
            Optional<SendOperation> rollbackOperationOptional = getOperationByName("rollback");

            if (!rollbackOperationOptional.isPresent()) {
                log.warn("Operation {} not found in configuration.", "rollback");
                throw new PublicationException(i18n.translate("publication-core.sender.operationNotFound", "rollback"));
            }

            // Only successful results are rolled back, since failed receivers hold nothing to
            // undo. Example: A succeeded with version "1.2" and B failed, so rollback is sent to A
            // only. As with commit, unpublish results with a null version name are skipped.
            List<SendOperation.OperationResult> resultsToRollback = results
                    .stream()
                    .filter(operationResult -> operationResult.isSuccess() && (!"unpublish".equals(operationResult.getOperation()) || operationResult.getResult() != null))
                    .collect(Collectors.toList());

            results.addAll(executeOperation(resultsToRollback, rollbackOperationOptional.get(), node));
        }

        // Runs after the commit or rollback so the base handling sees the appended second-phase
        // results.
        super.onSendDone(results, command, node, rule);
    }

    /**
     * Runs the unpublish operation on the task's receiver with the node itself. Its result is not
     * passed through checkResult, so a null version name is allowed here and filtered out later in
     * onSendDone.
     */
    protected AbstractSender.Task getUnpublicationCallable(SendOperation<Node> operation, Node node) {
        return new AbstractSender.Task() {
            public SendOperation.OperationResult doRun() throws Exception {
                return operation.execute(this.getReceiverDefinition(), node);
            }
        };
    }

    protected AbstractSender.Task getPublicationCallable(SendOperation<info.magnolia.publishing.packager.Package<HttpEntity>> operation, info.magnolia.publishing.packager.Package<HttpEntity> pckg, Node node) {
        return new AbstractSender.Task() {
            public SendOperation.OperationResult doRun() throws Exception {
                // The parent path is mapped through the task's workspace definition and sent as a
                // package property. The action name is taken from the operation's definition.
                pckg.addProperty("mgnlExchangeParentPath", PublicationUtil.getMappedPath(node.getParent().getPath(), this.getWorkspaceDefinition()));
                pckg.addProperty("mgnlExchangeAction", operation.getDefinition().getName());
                return checkResult(operation.execute(this.getReceiverDefinition(), pckg));
            }
        };
    }

    /**
     * Reads the current receiver list from the module on each call.
     */
    protected List<ReceiverDefinition> getReceivers() {
        return moduleProvider.get().getReceivers();
    }

    /**
     * For each configured receiver, takes the first result carrying that receiver's name and skips
     * receivers with none. The same operation instance is reused, so its version name is set just
     * before each call. Example: results A:"1.3" and B:"2.0" give setVersionName("1.3"), execute
     * for A, then setVersionName("2.0"), execute for B.
     */
    private List<SendOperation.OperationResult> executeOperation(List<SendOperation.OperationResult> results, SendOperation sendOperation, Node node) {
        List<SendOperation.OperationResult> res = new ArrayList<>();

        for (ReceiverDefinition receiverDefinition : moduleProvider.get().getReceivers()) {
            Optional<SendOperation.OperationResult> receiverResult = results
                    .stream()
                    .filter(result -> result.getReceiverName().equals(receiverDefinition.getName()))
                    .findFirst();

            if (receiverResult.isPresent()) {
                if (sendOperation instanceof AbstractHttpTransactionalOperation) {
                    ((AbstractHttpTransactionalOperation) sendOperation).setVersionName(receiverResult.get().getResult());
                }
                // The second phase is sent with the node, not a package, and its result is
                // collected for the caller to append.
                res.add(sendOperation.execute(receiverDefinition, node));
            }
        }

        return res;
    }

    /**
     * A successful publication that returns no version name cannot be committed or rolled back by
     * version, so it is turned into a PublicationException instead.
     */
    private SendOperation.OperationResult checkResult(SendOperation.OperationResult result) throws PublicationException {
        if (result.isSuccess() && result.getResult() == null) {
            throw new PublicationException(i18n.translate("publishing-transactional-receiver.sender.nonEEReceiver"));
        }

        return result;
    }
}
