/*
 * Asks a receiver by GET to remove a node, naming it in headers by workspace, identifier and
 * mapped path. The matching workspace definition is looked up again for each receiver; without
 * one, the result is a success and no request is made.
 */
package info.magnolia.publishing.sender.operation;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.publishing.definition.PublicationOperationDefinition;
import info.magnolia.publishing.definition.ReceiverDefinition;
import info.magnolia.publishing.definition.WorkspaceDefinition;
import info.magnolia.publishing.operation.SendOperation;
import info.magnolia.publishing.util.PublicationUtil;

import java.util.Optional;

import javax.inject.Inject;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.http.client.methods.HttpGet;

/**
 * Unpublication of a node; no request where no workspace definition matches.
 */
public class HttpUnpublicationOperation extends AbstractHttpOperation<Node> {

    private final String userName;
    private final SimpleTranslator i18n;

    @Inject
    public HttpUnpublicationOperation(PublicationOperationDefinition definition, String userName, SimpleTranslator i18n) {
        super(definition);
        this.userName = userName;
        this.i18n = i18n;
    }

    @Override
    public SendOperation.OperationResult execute(ReceiverDefinition receiverDefinition, Node node) {
        HttpGet httpGet = new HttpGet(getReceiverUrl(receiverDefinition));
        try {
            String workspace = node.getSession().getWorkspace().getName();
            Optional<WorkspaceDefinition> workspaceDefinition = receiverDefinition.getWorkspaceDefinition(node.getPath(), workspace);
            if (!workspaceDefinition.isPresent()) {
                return SendOperation.OperationResult.success().operation(getDefinition().getName()).receiverName(receiverDefinition.getName()).build();
            }
            httpGet.setHeader("mgnlExchangeWorkspaceName", workspace);
            httpGet.setHeader("mgnlExchangeNodeUUID", node.getIdentifier());
            // The path is mapped as in publication: with website mapped from / to /, /news/a stays
            // /news/a.
            httpGet.setHeader("mgnlExchangePath", PublicationUtil.getMappedPath(node.getPath(), workspaceDefinition.get()));
        } catch (RepositoryException e) {
            // A repository failure while reading the node becomes this receiver's error result
            // instead of being thrown.
            return error(receiverDefinition, e);
        }
        return send(receiverDefinition, httpGet, userName, i18n);
    }
}
