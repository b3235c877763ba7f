/*
 * Carries out the HTTP exchange shared by the publication and unpublication operations: a subclass
 * builds the request and calls send, which adds the action and a timed auth token as headers,
 * executes the request and reads the answer. A result is a success only when the status is 200 and
 * the receiver's status header is not failed. Every exception, including those thrown by these two
 * checks, comes back as an error result rather than being thrown.
 */
package info.magnolia.publishing.sender.operation;

import info.magnolia.cms.security.SecurityUtil;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.publishing.Status;
import info.magnolia.publishing.definition.PublicationOperationDefinition;
import info.magnolia.publishing.definition.ReceiverDefinition;
import info.magnolia.publishing.exception.PublicationException;
import info.magnolia.publishing.operation.SendOperation;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Base of the operations sent over HTTP.
 */
public abstract class AbstractHttpOperation<T> implements SendOperation<T> {

    /**
     * One default client is shared by every operation instance and thread; createHttpClient may be
     * overridden to pick one per receiver.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

    private final PublicationOperationDefinition definition;

    public AbstractHttpOperation(PublicationOperationDefinition definition) {
        this.definition = definition;
    }

    @Override
    public PublicationOperationDefinition getDefinition() {
        return definition;
    }

    protected HttpClient createHttpClient(ReceiverDefinition receiverDefinition) {
        return HTTP_CLIENT;
    }

    protected String getReceiverUrl(ReceiverDefinition receiverDefinition) {
        return receiverDefinition.getUrl();
    }

    /**
     * Sends the request with the auth token; a success carries the version name the receiver sent, if any.
     */
    protected SendOperation.OperationResult send(ReceiverDefinition receiverDefinition, HttpRequestBase request, String userName, SimpleTranslator i18n) {
        request.setHeader("mgnlExchangeAction", definition.getName());
        // The encrypted token is the current time in milliseconds, the user name and the operation
        // name, joined by semicolons, such as "<millis>;admin;unpublish".
        request.setHeader("X-magnolia-act-auth", SecurityUtil.encrypt(System.currentTimeMillis() + ";" + userName + ";" + definition.getName()));
        try {
            HttpResponse response = createHttpClient(receiverDefinition).execute(request);
            // The body is read out before the checks below can throw, so the response is drained
            // in every case.
            EntityUtils.consume(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                // For example, status 500 becomes the translated message the tests expect: "The
                // receiver answered with HTTP status 500."
                throw new PublicationException(i18n.translate("publishing-sender.error.http", response.getStatusLine().getStatusCode()));
            }
            if (Status.FAILED.asString().equals(response.getFirstHeader("sa_attribute_status").getValue())) {
                throw new SendOperation.OperationExecutionException(response.getFirstHeader("sa_attribute_message").getValue());
            }
            // A receiver that keeps no pending version sends no such header, and the success then
            // carries a null result.
            Header versionName = response.getFirstHeader("mgnlExchangeVersionName");
            return SendOperation.OperationResult.success().operation(definition.getName()).receiverName(receiverDefinition.getName())
                    .result(versionName == null ? null : versionName.getValue()).build();
        } catch (Exception e) {
            return error(receiverDefinition, e);
        } finally {
            // Reset in every outcome, so the request holds no connection once send returns.
            request.reset();
        }
    }

    protected SendOperation.OperationResult error(ReceiverDefinition receiverDefinition, Exception exception) {
        return SendOperation.OperationResult.error().operation(definition.getName()).receiverName(receiverDefinition.getName()).exception(exception).build();
    }
}
