/*
 * Counts a venue's actors and the messages it sends and receives, and holds a queue length sampled
 * at each refresh from a supplier. Event methods update atomic counters directly and are
 * independent of refreshMetrics. toJmxCompositeData builds its composite type on every call and
 * packs the five items. fromJmxCompositeData reverses this into a new object that holds the values
 * but has no supplier.
 */
package monterey.venue.management.metrics;

import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import monterey.actor.ActorRef;
import monterey.venue.management.VenueId;

/**
 * The metrics a venue keeps for itself, carried out and back in as JMX open data.
 */
public class VenueMetrics {
    /**
     * The order must match the types array and the values array in toJmxCompositeData, index by
     * index.
     */
    private static final String[] ITEM_NAMES = {"venueId", "numActors", "totalMessagesSent",
        "totalMessagesReceived", "queueLength"};

    private final VenueId venueId;
    private final AtomicInteger numActors = new AtomicInteger();
    private final AtomicLong totalMessagesSent = new AtomicLong();
    private final AtomicLong totalMessagesReceived = new AtomicLong();
    private volatile Supplier<Integer> queueLengthSupplier;
    /**
     * Stays 0 until the first refresh, and is exported as last sampled rather than read live.
     */
    private volatile int queueLength;

    public VenueMetrics(VenueId venueId) {
        this.venueId = venueId;
    }

    public void onActorAdded(ActorRef actorRef) {
        numActors.incrementAndGet();
    }

    public void onActorRemoved(ActorRef actorRef) {
        numActors.decrementAndGet();
    }

    /**
     * Takes no context, so the venue counts messages without tracking sources.
     */
    public void onInboundMessage() {
        totalMessagesReceived.incrementAndGet();
    }

    /**
     * Direct and published sends add to the same total.
     */
    public void onOutboundDirectMessage(ActorRef target) {
        totalMessagesSent.incrementAndGet();
    }

    public void onOutboundPublishedMessage(String topic) {
        totalMessagesSent.incrementAndGet();
    }

    public void setQueueLengthSupplier(Supplier<Integer> queueLengthSupplier) {
        this.queueLengthSupplier = queueLengthSupplier;
    }

    /**
     * Samples the queue length.
     */
    public void refreshMetrics() {
        // The volatile supplier is read once, so the null check and the get use the same instance.
        Supplier<Integer> supplier = queueLengthSupplier;
        queueLength = supplier == null ? 0 : supplier.get();
    }

    public CompositeData toJmxCompositeData() throws OpenDataException {
        // numActors and queueLength are declared INTEGER and the counters LONG, which must match
        // the boxed types of the values below.
        OpenType<?>[] types = {SimpleType.STRING, SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG,
            SimpleType.INTEGER};
        CompositeType type = new CompositeType("VenueMetrics", "Metrics of a venue", ITEM_NAMES,
            ITEM_NAMES, types);
        return new CompositeDataSupport(type, ITEM_NAMES, new Object[] {venueId.getId(), numActors.get(),
            totalMessagesSent.get(), totalMessagesReceived.get(), queueLength});
    }

    public static VenueMetrics fromJmxCompositeData(CompositeData data) {
        VenueMetrics result = new VenueMetrics(new VenueId((String) data.get("venueId")));
        result.numActors.set((Integer) data.get("numActors"));
        result.totalMessagesSent.set((Long) data.get("totalMessagesSent"));
        result.totalMessagesReceived.set((Long) data.get("totalMessagesReceived"));
        // Set directly because the rebuilt object has no supplier. A later refreshMetrics on it
        // would reset this to 0.
        result.queueLength = (Integer) data.get("queueLength");
        return result;
    }
}
