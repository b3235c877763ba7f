package info.magnolia.publishing.operation;

import info.magnolia.publishing.Status;
import info.magnolia.publishing.definition.*;

/** Stand-in for publishing-core's operation sent to one receiver. */
public interface SendOperation<T> {

    OperationResult execute(ReceiverDefinition receiverDefinition, T t);

    PublicationOperationDefinition getDefinition();

    class OperationResult {
        private Status status;
        private String operation;
        private String receiverName;
        private String result;
        private Exception exception;

        public static OperationResult success() {
            return new OperationResult().status(Status.SUCCESS);
        }

        public static OperationResult error() {
            return new OperationResult().status(Status.FAILED);
        }

        public OperationResult status(Status status) {
            this.status = status;
            return this;
        }

        public OperationResult operation(String operation) {
            this.operation = operation;
            return this;
        }

        public OperationResult receiverName(String receiverName) {
            this.receiverName = receiverName;
            return this;
        }

        public OperationResult result(String result) {
            this.result = result;
            return this;
        }

        public OperationResult exception(Exception exception) {
            this.exception = exception;
            return this;
        }

        public OperationResult build() {
            return this;
        }

        public boolean isSuccess() {
            return status == Status.SUCCESS;
        }

        public String getOperation() {
            return operation;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public String getResult() {
            return result;
        }

        public Exception getException() {
            return exception;
        }
    }

    class OperationExecutionException extends Exception {
        public OperationExecutionException(String message) {
            super(message);
        }
    }
}
