package info.magnolia.publishing.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for publishing-core's monitor: response times and committed or rolled back transactions. */
public class PublishingMonitor {

    private final Map<String, Long> subscriberResponseTimes = new ConcurrentHashMap<>();
    private int committedTransactions;
    private int rolledBackTransactions;

    public void setSubscriberResponseTime(String receiverName, long millis) {
        subscriberResponseTimes.put(receiverName, millis);
    }

    public Map<String, Long> getSubscriberResponseTimes() {
        return subscriberResponseTimes;
    }

    public synchronized void addCommittedTransaction() {
        committedTransactions++;
    }

    public synchronized int getCommittedTransactions() {
        return committedTransactions;
    }

    public synchronized void addRolledBackTransaction() {
        rolledBackTransactions++;
    }

    public synchronized int getRolledBackTransactions() {
        return rolledBackTransactions;
    }
}
