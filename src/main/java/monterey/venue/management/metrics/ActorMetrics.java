/*
 * Keeps running counts, clocks and sampled values for one actor, and converts them to and from JMX
 * open data. Event methods update atomic counters, two start/stop clocks and a forwarding count as
 * messages flow and the actor moves. refreshMetrics samples the queue length supplier and the
 * metric provider, so queue length and custom metrics reflect only the last refresh.
 * toJmxCompositeData packs everything into a CompositeData whose three map items are key/value
 * tables. fromJmxCompositeData, fromMap and immutableCopy rebuild a snapshot through the private
 * constructor, with frozen clocks and no supplier or provider.
 */
package monterey.venue.management.metrics;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.MetricProvider;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;

/**
 * The metrics a venue keeps for one actor, carried out and back in as JMX open data.
 */
public class ActorMetrics {
    /**
     * The order must match the types array in compositeType and the values array in
     * toJmxCompositeData, index by index.
     */
    private static final String[] ITEM_NAMES = {"actorId", "actorStatus", "totalMessagesReceived",
        "totalMessagesSent", "upTime", "processingTime", "queueLength", "customProperties",
        "customMetrics", "messageSourceCounts"};
    /**
     * Item names of each table row. "key" is also the table's index, so each key may appear only
     * once per table.
     */
    private static final String[] ROW_NAMES = {"key", "value"};

    private final ActorRef actorRef;
    private volatile ActorStatus actorStatus;
    private final AtomicLong totalMessagesReceived = new AtomicLong();
    private final AtomicLong totalMessagesSent = new AtomicLong();
    private final Clock upTime = new Clock();
    private final Clock processingTime = new Clock();
    private volatile Supplier<Integer> queueLengthSupplier;
    /**
     * Written only by refreshMetrics or the snapshot constructor, so it stays 0 until the first
     * refresh.
     */
    private volatile int queueLength;
    /** Messages held for forwarding while the actor moves between venues. */
    private final AtomicInteger forwardingMessages = new AtomicInteger();
    private final Map<String, String> customProperties = new ConcurrentHashMap<>();
    private volatile MetricProvider metricProvider;
    /**
     * Replaced wholesale at each refresh rather than mutated, so readers always see one consistent
     * immutable map.
     */
    private volatile Map<String, String> customMetrics = ImmutableMap.of();
    private volatile boolean messageSourceCountingEnabled;
    /**
     * Keyed by ActorRef equality. For BasicActorRef that means by id, so separate refs with the
     * same id share one count.
     */
    private final Map<ActorRef, Long> messageSourceCounts = new ConcurrentHashMap<>();

    public ActorMetrics(ActorRef actorRef, ActorStatus actorStatus) {
        this.actorRef = actorRef;
        this.actorStatus = actorStatus;
    }

    /**
     * Snapshot constructor. The clocks get only a total and stay stopped, so their elapsed time
     * never grows. Calling refreshMetrics on such an object resets queue length to 0 and custom
     * metrics to empty, since it has no supplier or provider.
     */
    private ActorMetrics(ActorRef actorRef, ActorStatus actorStatus, long totalMessagesReceived,
            long totalMessagesSent, long upTime, long processingTime, int queueLength,
            Map<String, String> customProperties, Map<String, String> customMetrics,
            Map<ActorRef, Long> messageSourceCounts) {
        this(actorRef, actorStatus);
        this.totalMessagesReceived.set(totalMessagesReceived);
        this.totalMessagesSent.set(totalMessagesSent);
        this.upTime.total = upTime;
        this.processingTime.total = processingTime;
        this.queueLength = queueLength;
        this.customProperties.putAll(customProperties);
        this.customMetrics = ImmutableMap.copyOf(customMetrics);
        this.messageSourceCounts.putAll(messageSourceCounts);
    }

    /**
     * A copy holding the values of the given metrics now, with no clock, supplier or provider of
     * its own.
     */
    public static ActorMetrics immutableCopy(ActorMetrics metrics) {
        // Queue length is copied through getQueueLength, so a copy taken mid-move folds the
        // forwarding count into its queueLength and holds 0 forwarding. Up time includes the
        // interval running at the moment of copying.
        return new ActorMetrics(metrics.getActorRef(), metrics.getActorStatus(),
            metrics.getTotalMessagesReceived(), metrics.getTotalMessagesSent(), metrics.getUpTime(),
            metrics.getProcessingTime(), metrics.getQueueLength(), metrics.getCustomProperties(),
            metrics.getCustomMetrics(), metrics.getMessageSourceCounts());
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public ActorStatus getActorStatus() {
        return actorStatus;
    }

    public void onStatusChanged(ActorStatus actorStatus) {
        this.actorStatus = actorStatus;
    }

    public void setCustomProperty(String key, String value) {
        customProperties.put(key, value);
    }

    public void clearCustomProperty(String key) {
        customProperties.remove(key);
    }

    public void clearCustomProperties() {
        customProperties.clear();
    }

    public Map<String, String> getCustomProperties() {
        // Copied so that callers get a snapshot that later puts and removes do not change.
        return ImmutableMap.copyOf(customProperties);
    }

    public void setMetricProvider(MetricProvider metricProvider) {
        this.metricProvider = metricProvider;
    }

    public void clearMetricProvider() {
        metricProvider = null;
    }

    public Map<String, String> getCustomMetrics() {
        return customMetrics;
    }

    public void setQueueLengthSupplier(Supplier<Integer> queueLengthSupplier) {
        this.queueLengthSupplier = queueLengthSupplier;
    }

    /**
     * Samples the queue length and asks the metric provider for the custom metrics again.
     */
    public void refreshMetrics() {
        queueLength = sampleQueueLength();
        MetricProvider provider = metricProvider;
        // The volatile field is read once into a local, so the null check and the call see the
        // same provider even if clearMetricProvider runs in between.
        customMetrics = provider == null ? ImmutableMap.of() : ImmutableMap.copyOf(provider.getMetrics());
    }

    private int sampleQueueLength() {
        // Local copy for the same reason: a concurrent setQueueLengthSupplier cannot slip between
        // the check and the get.
        Supplier<Integer> supplier = queueLengthSupplier;
        return supplier == null ? 0 : supplier.get();
    }

    /**
     * The queue length sampled at the last refresh, plus the messages held for forwarding.
     */
    public int getQueueLength() {
        // Example: sampled length 2 at the last refresh and 1 message still held for forwarding
        // gives 3.
        return queueLength + forwardingMessages.get();
    }

    public void onInboundMessage(MessageContext context) {
        totalMessagesReceived.incrementAndGet();
        if (messageSourceCountingEnabled) {
            // merge stores 1 for a new source and otherwise adds 1 to the existing count.
            messageSourceCounts.merge(context.getSource(), 1L, Long::sum);
        }
    }

    public void onInboundForwardedMessage() {
        // Clamped at zero, so forwarded messages beyond the held count leave it at 0 rather than
        // negative.
        forwardingMessages.updateAndGet(count -> Math.max(0, count - 1));
    }

    public void onOutboundDirectMessage(ActorRef target) {
        // Direct and published sends both feed one shared sent total, and neither the target nor
        // the topic is recorded.
        totalMessagesSent.incrementAndGet();
    }

    public void onOutboundPublishedMessage(String topic) {
        totalMessagesSent.incrementAndGet();
    }

    public long getTotalMessagesReceived() {
        return totalMessagesReceived.get();
    }

    public long getTotalMessagesSent() {
        return totalMessagesSent.get();
    }

    /**
     * Turns counting by message source on or off; turning it off drops the counts kept so far.
     */
    public void setMessageSourceCountingEnablement(boolean enabled) {
        messageSourceCountingEnabled = enabled;
        if (!enabled) {
            messageSourceCounts.clear();
        }
    }

    public boolean isMessageSourceCountingEnabled() {
        return messageSourceCountingEnabled;
    }

    public Map<ActorRef, Long> getMessageSourceCounts() {
        return ImmutableMap.copyOf(messageSourceCounts);
    }

    public void onStart() {
        // Clock.start does nothing while the clock is already running, so a repeated onStart keeps
        // the first start time.
        upTime.start();
    }

    /**
     * Pauses the up time clock, and holds the messages now queued as the ones to be forwarded.
     */
    public void onMoveOut() {
        upTime.stop();
        // Samples the supplier now instead of using the value cached at the last refresh.
        forwardingMessages.set(sampleQueueLength());
    }

    public void onMoveIn() {
        upTime.start();
    }

    public void onMoveInComplete() {
        // Drops whatever is still held, even if fewer forwarded messages arrived than were held.
        forwardingMessages.set(0);
    }

    public void onTerminated() {
        upTime.stop();
    }

    public void onStartProcessing() {
        processingTime.start();
    }

    public void onStopProcessing() {
        processingTime.stop();
    }

    public long getUpTime() {
        return upTime.elapsed();
    }

    public long getProcessingTime() {
        return processingTime.elapsed();
    }

    public CompositeData toJmxCompositeData() throws OpenDataException {
        // The type is rebuilt on every call and must equal the one that fromMap builds, because
        // both come from compositeType.
        CompositeType type = compositeType();
        Map<String, Long> sourceCounts = new HashMap<>();
        // Table keys are open STRING values, so each source ref is converted to its id here.
        // fromJmxCompositeData turns the ids back into BasicActorRef.
        getMessageSourceCounts().forEach((source, count) -> sourceCounts.put(source.getId(), count));
        // CompositeDataSupport checks every value against its item's type, so longs and ints here
        // must box to Long and Integer exactly as compositeType declares.
        return new CompositeDataSupport(type, ITEM_NAMES, new Object[] {actorRef.getId(),
            actorStatus.toString(), getTotalMessagesReceived(), getTotalMessagesSent(), getUpTime(),
            getProcessingTime(), getQueueLength(),
            toTable(type, "customProperties", getCustomProperties()),
            toTable(type, "customMetrics", customMetrics),
            toTable(type, "messageSourceCounts", sourceCounts)});
    }

    public static ActorMetrics fromJmxCompositeData(CompositeData data) {
        Map<ActorRef, Long> sourceCounts = new HashMap<>();
        // The explicit type argument makes the values come back as Long. The cast is not checked
        // at runtime, so a wrong type would only fail later, when a value is used.
        ActorMetrics.<Long>fromTable(data.get("messageSourceCounts"))
            .forEach((sourceId, count) -> sourceCounts.put(new BasicActorRef(sourceId), count));
        return new ActorMetrics(new BasicActorRef((String) data.get("actorId")),
            ActorStatus.valueOf((String) data.get("actorStatus")),
            (Long) data.get("totalMessagesReceived"), (Long) data.get("totalMessagesSent"),
            (Long) data.get("upTime"), (Long) data.get("processingTime"),
            (Integer) data.get("queueLength"), fromTable(data.get("customProperties")),
            fromTable(data.get("customMetrics")), sourceCounts);
    }

    /**
     * Rebuilds metrics from a map holding the items of {@link #toJmxCompositeData()}.
     */
    public static ActorMetrics fromMap(Map<String, ?> map) throws OpenDataException {
        // CompositeDataSupport throws OpenDataException if the map's keys differ from ITEM_NAMES
        // or a value has the wrong open type.
        return fromJmxCompositeData(new CompositeDataSupport(compositeType(), map));
    }

    private static CompositeType compositeType() throws OpenDataException {
        // The three tables differ only in the value type. Source counts are LONG, and properties
        // and metrics are STRING.
        OpenType<?>[] types = {SimpleType.STRING, SimpleType.STRING, SimpleType.LONG, SimpleType.LONG,
            SimpleType.LONG, SimpleType.LONG, SimpleType.INTEGER, tableType("customProperties",
            SimpleType.STRING), tableType("customMetrics", SimpleType.STRING),
            tableType("messageSourceCounts", SimpleType.LONG)};
        return new CompositeType("ActorMetrics", "Metrics of an actor", ITEM_NAMES, ITEM_NAMES, types);
    }

    /**
     * A table of key and value rows, indexed by key.
     */
    private static TabularType tableType(String name, OpenType<?> valueType) throws OpenDataException {
        CompositeType rowType = new CompositeType(name + "Row", name, ROW_NAMES, ROW_NAMES,
            new OpenType<?>[] {SimpleType.STRING, valueType});
        // Indexing by "key" makes TabularDataSupport reject a second row with the same key. Rows
        // built from a Map never collide.
        return new TabularType(name, name, rowType, new String[] {"key"});
    }

    private static TabularData toTable(CompositeType type, String item, Map<String, ?> map)
            throws OpenDataException {
        // The cast holds because compositeType declares every item passed here as a TabularType.
        TabularType tableType = (TabularType) type.getType(item);
        TabularData table = new TabularDataSupport(tableType);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            table.put(new CompositeDataSupport(tableType.getRowType(), ROW_NAMES,
                new Object[] {entry.getKey(), entry.getValue()}));
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> fromTable(Object table) {
        Map<String, V> map = new HashMap<>();
        // Row order in the table is not relied on, because the rows go into a HashMap by key.
        for (Object row : ((TabularData) table).values()) {
            CompositeData rowData = (CompositeData) row;
            map.put((String) rowData.get("key"), (V) rowData.get("value"));
        }
        return map;
    }

    /**
     * Adds up the milliseconds between each start and the stop that follows it.
     */
    private static class Clock {
        /**
         * Milliseconds from intervals that have already been stopped.
         */
        private long total;
        /**
         * Negative means the clock is stopped. Any value of 0 or more is the wall-clock start of
         * the running interval.
         */
        private long startedAt = -1;

        synchronized void start() {
            if (startedAt < 0) {
                startedAt = System.currentTimeMillis();
            }
        }

        synchronized void stop() {
            // Folds the running interval into the total. When already stopped, elapsed returns
            // total, so the total is unchanged. Example: start at 1000 and stop at 1005 gives a
            // total of 5.
            total = elapsed();
            startedAt = -1;
        }

        synchronized long elapsed() {
            // Continuing the example: started again at 2000 and read at 2003 gives 5 + 2003 - 2000
            // = 8.
            return startedAt < 0 ? total : total + System.currentTimeMillis() - startedAt;
        }
    }
}
