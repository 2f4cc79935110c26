/*
 * Unit tests for VenueMetrics, the venue-wide counters for the number of actors, messages sent and
 * received, and queue length. Each test builds fresh metrics for one venue id, drives them through
 * their callbacks and checks the values from toJmxCompositeData. The last two tests also
 * round-trip through CompositeData and check that fromJmxCompositeData rebuilds the same values.
 */
package monterey.venue.management.metrics;

import static org.testng.Assert.assertEquals;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import monterey.actor.ActorRef;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class VenueMetricsTest {
    private VenueId venueId;
    private VenueMetrics metrics;

    private ActorRef actorRef1 = new BasicActorRef("ref1");

    /**
     * Runs before every test, even when tests are chosen by group, so counts from one test never
     * reach another.
     */
    @BeforeMethod(alwaysRun = true)
    public void setUp() {
        venueId = new VenueId("myid");
        metrics = new VenueMetrics(venueId);
    }

    @Test
    public void testMetricsInitiallyZero() throws Exception {
        assertMetrics(0, 0, 0, 0);
    }

    @Test
    public void testActorCountIncrementedAndDecrementedCorrectly() throws Exception {
        // Adding and then removing the same actor brings the actor count back to 0.
        metrics.onActorAdded(actorRef1);
        assertMetrics(1, 0, 0, 0);

        metrics.onActorRemoved(actorRef1);
        assertMetrics(0, 0, 0, 0);
    }

    @Test
    public void testOnInboundMessage() throws Exception {
        metrics.onInboundMessage();
        assertMetrics(0, 0, 1, 0);
    }

    @Test
    public void testOnOutboundDirectMessage() throws Exception {
        metrics.onOutboundDirectMessage(actorRef1);
        assertMetrics(0, 1, 0, 0);
    }

    @Test
    public void testOnOutboundPublishedMessage() throws Exception {
        // A published message counts toward the same sent total as a direct one.
        metrics.onOutboundPublishedMessage("sometopic");
        assertMetrics(0, 1, 0, 0);
    }

    @Test
    public void testQueueLengthReported() throws Exception {
        final AtomicInteger queueLength = new AtomicInteger();
        metrics.setQueueLengthSupplier(new Supplier<Integer>() {
            @Override
            public Integer get() {
                return queueLength.get();
            }
        });

        queueLength.set(1);
        // The queue length is read from the supplier only on refreshMetrics, so each check follows
        // a refresh.
        metrics.refreshMetrics();
        assertMetrics(0, 0, 0, 1);

        queueLength.set(2);
        metrics.refreshMetrics();
        assertMetrics(0, 0, 0, 2);
    }

    @Test
    public void testVenueMetricsJmxSerialization() throws OpenDataException, InterruptedException {
        VenueMetrics rinsedMetrics = VenueMetrics.fromJmxCompositeData(metrics.toJmxCompositeData());
        assertMetrics(rinsedMetrics, 0, 0, 0, 0);
    }

    @Test
    public void testPopulatedVenueMetricsJmxSerialization() throws OpenDataException, InterruptedException {
        metrics.onActorAdded(actorRef1);
        metrics.onOutboundPublishedMessage("sometopic");
        metrics.onOutboundPublishedMessage("sometopic");
        metrics.onInboundMessage();
        metrics.onInboundMessage();
        metrics.onInboundMessage();

        metrics.setQueueLengthSupplier(Suppliers.ofInstance(4));

        // Expected: 1 actor, 2 published messages sent, 3 inbound, and a queue length of 4 from
        // the fixed supplier after this refresh.
        metrics.refreshMetrics();
        assertMetrics(metrics, 1, 2, 3, 4);

        VenueMetrics rinsedMetrics = VenueMetrics.fromJmxCompositeData(metrics.toJmxCompositeData());
        assertMetrics(rinsedMetrics, 1, 2, 3, 4);
    }

    /**
     * Checks the test's own metrics. numActors and queueLength are expected as Integer and the
     * message totals as Long, following the boxed parameter types.
     */
    private void assertMetrics(int expectedNumActors, long expectedTotalMessagesSend,
            long expectedTotalMessagesReceived, int expectedQueueLength) throws OpenDataException {

        assertMetrics(metrics, expectedNumActors, expectedTotalMessagesSend,
                expectedTotalMessagesReceived, expectedQueueLength);
    }

    private void assertMetrics(VenueMetrics metrics, int expectedNumActors, long expectedTotalMessagesSend,
                               long expectedTotalMessagesReceived, int expectedQueueLength) throws OpenDataException {
        CompositeData data = metrics.toJmxCompositeData();
        // Always compares against the test's venueId, so a rebuilt copy must keep the venue id.
        assertEquals(data.get("venueId"), venueId.getId());
        assertEquals(data.get("numActors"), expectedNumActors);
        assertEquals(data.get("totalMessagesSent"), expectedTotalMessagesSend);
        assertEquals(data.get("totalMessagesReceived"), expectedTotalMessagesReceived);
        assertEquals(data.get("queueLength"), expectedQueueLength);
    }
}
