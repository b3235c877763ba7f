/*
 * Sends the second phase of a two-phase publication: one HTTP GET to a receiver asking it to
 * commit or roll back a change. The change is identified by node, workspace, path and the version
 * name the receiver returned in the first phase. Subclasses supply only the operation name. That
 * name goes into the request headers and picks which monitor counter a success increments. The
 * version name is instance state, so setVersionName must precede each execute for the intended
 * receiver.
 */
package info.magnolia.publishing.transactional.sender.operation;

import info.magnolia.cms.core.version.VersionedNode;
import info.magnolia.cms.core.version.VersionedNodeChild;
import info.magnolia.cms.security.SecurityUtil;
import info.magnolia.context.SystemContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.publishing.Status;
import info.magnolia.publishing.definition.PublicationOperationDefinition;
import info.magnolia.publishing.definition.ReceiverDefinition;
import info.magnolia.publishing.definition.WorkspaceDefinition;
import info.magnolia.publishing.exception.PublicationException;
import info.magnolia.publishing.monitor.PublishingMonitor;
import info.magnolia.publishing.operation.SendOperation;
import info.magnolia.publishing.sender.operation.AbstractHttpOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs the (2 phase commit) commit/rollback operation, after the initial (un)publication operation.
 */
public abstract class AbstractHttpTransactionalOperation extends AbstractHttpOperation<Node> {

    private static final Logger log = LoggerFactory.getLogger(AbstractHttpTransactionalOperation.class);

    /**
     * Put into the authentication header value together with a timestamp and the operation name.
     */
    private final String userName;
    private final SimpleTranslator i18n;
    private final Provider<SystemContext> systemContextProvider;
    private final PublishingMonitor publishingMonitor;

    /**
     * Mutable per-instance state written by the sender before each execute. Null until set, and
     * sent as the mgnlExchangeVersionName header.
     */
    private String versionName;

    @Inject
    public AbstractHttpTransactionalOperation(PublicationOperationDefinition definition,
                                              String userName,
                                              SimpleTranslator i18n,
                                              Provider<SystemContext> systemContextProvider,
                                              PublishingMonitor publishingMonitor) {
        super(definition);
        this.userName = userName;
        this.i18n = i18n;
        this.systemContextProvider = systemContextProvider;
        this.publishingMonitor = publishingMonitor;
    }

    @Override
    public SendOperation.OperationResult execute(ReceiverDefinition receiverDefinition, Node node) {
        log.debug("Attempting to {} (un)publication {}", getOperationName(), receiverDefinition.getName());

        HttpClient client = createHttpClient(receiverDefinition);
        HttpGet httpGet = new HttpGet(getReceiverUrl(receiverDefinition));
        SendOperation.OperationResult operationResult;
        try {
            String path = node.getPath();
            // The workspace definition is looked up by path and workspace name. A receiver that
            // does not map this content gets no request and the result is still a success.
            Optional<WorkspaceDefinition> workspaceDefinition = receiverDefinition.getWorkspaceDefinition(path, node.getSession().getWorkspace().getName());
            if (workspaceDefinition.isPresent()) {
                // Done after the workspace lookup so the headers describe the node that
                // getOriginalNode returns.
                node = getOriginalNode(node);
                httpGet.setHeaders(getHeaders(node, getVersionName()));

                // Only the HTTP call is timed, and the time is recorded per receiver name in the
                // monitor.
                long executeStart = System.currentTimeMillis();
                HttpResponse response = client.execute(httpGet);
                long executeEnd = System.currentTimeMillis();
                publishingMonitor.setSubscriberResponseTime(receiverDefinition.getName(), executeEnd - executeStart);

                // Only 200 and 204 count as a reply. Any other code, for example 500, gives a
                // FAILED result whose message carries the status code.
                if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                    log.debug("Failed to contact receiver {}, status code: {}", receiverDefinition.getName(), response.getStatusLine().getStatusCode());
                    operationResult = SendOperation.OperationResult.error().status(Status.FAILED).receiverName(receiverDefinition.getName()).exception(new PublicationException(i18n.translate("publishing-sender.error.http", response.getStatusLine().getStatusCode()))).build();
                } else {
                    // The receiver reports its own outcome in a header. A FAILED value becomes an
                    // exception with the receiver's message, which the catch below turns into a
                    // failed result.
                    String status = response.getFirstHeader("sa_attribute_status").getValue();
                    if (StringUtils.equals(status, Status.FAILED.asString())) {
                        String message = response.getFirstHeader("sa_attribute_message").getValue();
                        throw new SendOperation.OperationExecutionException(message);
                    }
                    // A 204 carries no body. Other replies have their entity consumed so the
                    // connection can be released.
                    if (response.getStatusLine().getStatusCode() != 204) {
                        EntityUtils.consume(response.getEntity());
                    }
                    log.debug("{} request sent to {}", getOperationName(), receiverDefinition.getName());
                    operationResult = SendOperation.OperationResult.success().status(Status.SUCCESS).operation(getDefinition().getName()).receiverName(receiverDefinition.getName()).build();
                }
            } else {
                log.debug("No matching workspace definition detected for {} on path {}", receiverDefinition.getName(), path);
                operationResult = SendOperation.OperationResult.success().status(Status.SUCCESS).operation(getDefinition().getName()).receiverName(receiverDefinition.getName()).build();
            }
        } catch (Exception e) {
            log.debug("Exception occurred when trying to send {} request to {}", getOperationName(), receiverDefinition.getName());
            operationResult = SendOperation.OperationResult.error().status(Status.FAILED).operation(getDefinition().getName()).receiverName(receiverDefinition.getName()).exception(e).build();
        } finally {
            httpGet.reset();
        }

        // Counters rise only on success, and the no-workspace branch counts too. A name other than
        // "commit" or "rollback" increments neither.
        if (operationResult.isSuccess()) {
            if ("commit".equals(getOperationName())) {
                publishingMonitor.addCommittedTransaction();
            } else if ("rollback".equals(getOperationName())) {
                publishingMonitor.addRolledBackTransaction();
            }
        }

        return operationResult;
    }

    /**
     * Builds the six headers the receiver reads. The auth value is SecurityUtil.encrypt of
     * "<currentMillis>;<userName>;<operation>", for example "…;alice;commit" for a commit.
     */
    private Header[] getHeaders(Node node, String versionName) throws RepositoryException {
        Collection<Header> headers = new ArrayList<>();
        String identifier = node.getIdentifier();

        String pass = System.currentTimeMillis() + ";" + userName + ";" + getOperationName();

        headers.add(new BasicHeader("X-magnolia-act-auth", SecurityUtil.encrypt(pass)));
        headers.add(new BasicHeader("mgnlExchangeWorkspaceName", node.getSession().getWorkspace().getName()));
        headers.add(new BasicHeader("mgnlExchangeNodeUUID", identifier));
        headers.add(new BasicHeader("mgnlExchangePath", node.getPath()));
        headers.add(new BasicHeader("mgnlExchangeVersionName", versionName));
        headers.add(new BasicHeader("mgnlExchangeAction", getOperationName()));

        return headers.toArray(new Header[0]);
    }

    /**
     * A versioned node, or a child of one, is swapped for the node at the same path in the live
     * workspace, opened through the system context. Any other node is returned unchanged.
     */
    private Node getOriginalNode(Node node) throws RepositoryException {
        if ((node instanceof VersionedNode) || (node instanceof VersionedNodeChild)) {
            Session session = systemContextProvider.get().getJCRSession(node.getSession().getWorkspace().getName());
            return session.getNode(node.getPath());
        }

        return node;
    }

    /**
     * The value is used in log messages, the auth and action headers, and to pick the monitor
     * counter.
     */
    public abstract String getOperationName();

    /**
     * @return name of activation version.
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * Sets the version name. Activation version name is known only after initial (un)publication operation is executed.
     *
     * @param versionName
     */
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
