/*
 * Publishes a package by POST to the receiver URL, sending each package property as a header and
 * the combined files as the body.
 */
package info.magnolia.publishing.sender.operation;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.publishing.definition.PublicationOperationDefinition;
import info.magnolia.publishing.definition.ReceiverDefinition;
import info.magnolia.publishing.operation.SendOperation;
import info.magnolia.publishing.packager.Package;

import javax.inject.Inject;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;

/**
 * Publication of a package, with its properties as headers.
 */
public class HttpPublicationOperation extends AbstractHttpOperation<Package<HttpEntity>> {

    private final String userName;
    private final SimpleTranslator i18n;

    @Inject
    public HttpPublicationOperation(PublicationOperationDefinition definition, String userName, SimpleTranslator i18n) {
        super(definition);
        this.userName = userName;
        this.i18n = i18n;
    }

    @Override
    public SendOperation.OperationResult execute(ReceiverDefinition receiverDefinition, Package<HttpEntity> pckg) {
        HttpPost httpPost = new HttpPost(getReceiverUrl(receiverDefinition));
        // The properties are copied at execute time, so they include the parent path and action
        // the task has just added; send then sets the action header again to the same operation
        // name.
        pckg.getProperties().forEach(httpPost::setHeader);
        httpPost.setEntity(pckg.combine());
        return send(receiverDefinition, httpPost, userName, i18n);
    }
}
