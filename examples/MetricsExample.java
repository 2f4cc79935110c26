/*
 * Drives one venue's metrics and one actor's metrics through a short life, then prints both as JMX
 * composite data. The actor starts, handles two messages from one sender, sends one direct and one
 * published message, then moves out and back in with one forwarded message in between. Queue
 * lengths come from fixed Guava suppliers, and custom metrics come from an inline provider. Both
 * objects are refreshed just before printing, because queue length and custom metrics are only
 * sampled at a refresh.
 */
import com.google.common.base.Suppliers;

import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.MetricProvider;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Does a venue's part: keeps the metrics of itself and of one actor, and prints their JMX data.
 */
public class MetricsExample {
    public static void main(String[] args) throws Exception {
        ActorRef actor = new BasicActorRef("actor1");
        ActorRef sender = new BasicActorRef("sender1");
        MessageContext fromSender = () -> sender;

        VenueMetrics venueMetrics = new VenueMetrics(new VenueId("venue1"));
        ActorMetrics actorMetrics = new ActorMetrics(actor, ActorStatus.RUNNING);
        // The venue's printed queueLength is 3, and it is read only at the refresh below.
        venueMetrics.setQueueLengthSupplier(Suppliers.ofInstance(3));
        actorMetrics.setQueueLengthSupplier(Suppliers.ofInstance(2));
        actorMetrics.setMetricProvider(new MetricProvider() {
            public Map<String, String> getMetrics() {
                return Map.of("ordersHandled", "2");
            }
        });
        // Enabled before any message arrives, so both messages from sender1 are counted, and
        // messageSourceCounts prints sender1 with 2.
        actorMetrics.setMessageSourceCountingEnablement(true);
        actorMetrics.setCustomProperty("owner", "example");

        venueMetrics.onActorAdded(actor);
        actorMetrics.onStart();
        for (int i = 0; i < 2; i++) {
            venueMetrics.onInboundMessage();
            actorMetrics.onInboundMessage(fromSender);
            // Each start and stop pair adds about 5 ms or more to processing time, so the printed
            // total is about 10 ms or more.
            actorMetrics.onStartProcessing();
            Thread.sleep(5);
            actorMetrics.onStopProcessing();
        }
        venueMetrics.onOutboundDirectMessage(sender);
        actorMetrics.onOutboundDirectMessage(sender);
        venueMetrics.onOutboundPublishedMessage("orders");
        actorMetrics.onOutboundPublishedMessage("orders");

        // onMoveOut stores the sampled queue of 2 as forwarding messages, and the forwarded
        // message lowers that to 1. onMoveInComplete then sets it to 0, so the actor's printed
        // queueLength is the sampled 2 plus 0.
        actorMetrics.onStatusChanged(ActorStatus.MOVING_OUT);
        actorMetrics.onMoveOut();
        actorMetrics.onMoveIn();
        actorMetrics.onStatusChanged(ActorStatus.RUNNING);
        actorMetrics.onInboundForwardedMessage();
        actorMetrics.onMoveInComplete();

        venueMetrics.refreshMetrics();
        actorMetrics.refreshMetrics();
        System.out.println(venueMetrics.toJmxCompositeData());
        System.out.println(actorMetrics.toJmxCompositeData());
    }
}
