/*
 * Unit tests for ActorMetrics that drive the per-actor counters through their callbacks and then
 * read the results back, mostly from the JMX CompositeData form. Each test gets a fresh
 * ActorMetrics for the same actor in RUNNING status. The tests cover custom properties, custom
 * metrics pulled from a provider on refreshMetrics, the queue length with messages held while an
 * actor moves between venues, an up-time clock that pauses on move-out and termination, processing
 * time, and optional per-source message counts. They also check that the data survives a round
 * trip through CompositeData or a plain map, and that an immutable copy keeps its values when the
 * original changes.
 */
package monterey.venue.management.metrics;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.MetricProvider;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ActorMetricsTest {
    /**
     * Upper slack allowed for timer measurements, added to the measured sleep so scheduling delays
     * do not fail the timing asserts.
     */
    private static final int SMALL_THRESHOLD = 50; // milliseconds

    private BasicActorRef actorRef;
    private BasicActorRef sourceRef1 = new BasicActorRef("source1");
    private BasicActorRef sourceRef2 = new BasicActorRef("source2");
    private ActorMetrics metrics;

    /**
     * alwaysRun makes this run even when tests are selected by group, so every test starts from
     * new metrics with zero counters.
     */
    @BeforeMethod(alwaysRun = true)
    public void setUp() {
        actorRef = new BasicActorRef("myref");
        metrics = new ActorMetrics(actorRef, ActorStatus.RUNNING);
    }

    @Test
    public void testActorCustomProperties() throws Exception {
        metrics.setCustomProperty("key1", "val1");
        metrics.setCustomProperty("key2", "val2");
        metrics.setCustomProperty("key3", "val3");
        assertEquals(metrics.getCustomProperties(),
            ImmutableMap.of("key1", "val1", "key2", "val2", "key3", "val3"));

        // Removing one key leaves the other two untouched; clearing all then yields an empty map.
        metrics.clearCustomProperty("key1");
        assertEquals(metrics.getCustomProperties(), ImmutableMap.of("key2", "val2", "key3", "val3"));

        metrics.clearCustomProperties();
        assertEquals(metrics.getCustomProperties(), Collections.EMPTY_MAP);
    }

    @Test
    public void testActorCustomMetrics() throws Exception {
        final Map<String, String> customMetrics = new HashMap<String, String>();
        customMetrics.put("key1", "1");
        customMetrics.put("key2", "2");

        // With no provider set, a refresh yields no custom metrics.
        metrics.refreshMetrics();
        assertEquals(metrics.getCustomMetrics(), Collections.EMPTY_MAP);

        // The provider returns a read-only view of the live test map, so later puts into
        // customMetrics show up on the next refresh.
        metrics.setMetricProvider(
            new MetricProvider() {
                public Map<String, String> getMetrics() {
                    return Collections.unmodifiableMap(customMetrics);
                }
            });
        metrics.refreshMetrics();
        Map<String, String> actorMetrics = metrics.getCustomMetrics();
        assertEquals(actorMetrics, ImmutableMap.of("key1", "1", "key2", "2"));

        // verify that we refresh the custom metrics
        customMetrics.put("key3", "3");
        // getCustomMetrics reflects what the provider returned at the last refreshMetrics, so this
        // refresh is what picks up key3.
        metrics.refreshMetrics();

        actorMetrics = metrics.getCustomMetrics();
        assertEquals(actorMetrics, ImmutableMap.of("key1", "1", "key2", "2", "key3", "3"));

        // verify that once we clear the provider ref, the metrics are reset
        metrics.clearMetricProvider();
        metrics.refreshMetrics();
        assertEquals(metrics.getCustomMetrics(), Collections.EMPTY_MAP);
    }

    @Test
    public void testMetricsIncludesActorStatus() throws Exception {
        // Status comes from onStatusChanged, and the counters stay at zero.
        metrics.onStatusChanged(ActorStatus.MOVING_OUT);
        assertMetricsFor(actorRef, metrics, ActorStatus.MOVING_OUT, 0, 0, 0, 0);
    }

    @Test
    public void testMetricsInitiallyZero() throws Exception {
        assertMetricsFor(actorRef, metrics, ActorStatus.RUNNING, 0, 0, 0, 0);
    }

    @Test
    public void testMetricsIncrementsTotalMessagesReceived() throws Exception {
        // A null context still counts as a received message, because source counting is off by
        // default.
        metrics.onInboundMessage(null);
        assertMetricsFor(actorRef, metrics, ActorStatus.RUNNING, 1, 0, 0, 0);
    }

    @Test
    public void testMetricsIncrementsTotalMessagesSent() throws Exception {
        metrics.onOutboundDirectMessage(null);
        assertMetricsFor(actorRef, metrics, ActorStatus.RUNNING, 0, 1, 0, 0);
        // Direct and published sends feed the same total, so the count goes 1 then 2.
        metrics.onOutboundPublishedMessage(null);
        assertMetricsFor(actorRef, metrics, ActorStatus.RUNNING, 0, 2, 0, 0);
    }

    @Test
    public void testMetricsSetsQueueLength() throws Exception {
        final AtomicInteger queueLength = new AtomicInteger();
        Supplier<Integer> queueLengthSupplier = new Supplier<Integer>() {
            @Override
            public Integer get() {
                return queueLength.get();
            }
        };

        // Before a supplier is set, a refresh reports a queue length of 0.
        metrics.refreshMetrics();
        assertEquals(metrics.getQueueLength(), 0);

        metrics.setQueueLengthSupplier(queueLengthSupplier);
        queueLength.set(1);
        metrics.refreshMetrics();
        // Each refresh reads the supplier again: 1 here, then 2 below.
        assertEquals(metrics.getQueueLength(), queueLength.get());

        queueLength.set(2);
        metrics.refreshMetrics();
        assertEquals(metrics.getQueueLength(), queueLength.get());
    }

    @Test
    public void testMetricsIncludesForwardingMessagesInQueueLength() throws Exception {
        final AtomicInteger queueLength = new AtomicInteger(0);
        Supplier<Integer> queueLengthSupplier = new Supplier<Integer>() {
            @Override
            public Integer get() {
                return queueLength.get();
            }
        };
        metrics.setQueueLengthSupplier(queueLengthSupplier);
        queueLength.set(2);
        // The supplier reports 2 at move-out, and those 2 are held as forwarded messages that
        // still count toward the queue.
        metrics.onMoveOut();  // initiate move out, forwarded messages are held

        queueLength.set(0);

        // No refresh has run, so the 2 held at move-out still show although the supplier now
        // returns 0.
        assertEquals(metrics.getQueueLength(), 2);

        // go mobile
        metrics.onMoveIn();
        metrics.refreshMetrics();
        // After move-in and a refresh, the length is the supplier's 0 plus the 2 still pending,
        // giving 2.
        assertEquals(metrics.getQueueLength(), 2);

        // receive two forwarded messages while at the new venue
        metrics.onInboundForwardedMessage();
        // Each forwarded message that arrives takes one off the pending count: 2 becomes 1.
        assertEquals(metrics.getQueueLength(), 1);

        metrics.onMoveInComplete();
        // Completing the move-in drops any pending count, so 1 becomes 0.
        assertEquals(metrics.getQueueLength(), 0);

        metrics.onInboundForwardedMessage();
        // A forwarded message after completion leaves the length at 0, not -1.
        assertEquals(metrics.getQueueLength(), 0);
    }

    @Test
    public void testMetricsIncrementsUpTime() throws Exception {
        metrics.onStart();
        // The measured wall-clock sleep, not the requested 10 ms, is the lower bound, because
        // sleep can overshoot.
        long sleepPostStart = sleepAndRecordTime(10);
        assertUpTime(sleepPostStart, sleepPostStart + SMALL_THRESHOLD);

        // when moving out, we "pause" the clock
        metrics.onMoveOut();
        long timeOnMoveOut = getUpTime();
        Thread.sleep(10);
        // While moved out the clock does not advance, so up time must equal the value read at
        // move-out exactly.
        assertUpTime(timeOnMoveOut);

        // when moving in, the clock starts again
        metrics.onMoveIn();
        long sleepPostMoveIn = sleepAndRecordTime(10);
        // Up time resumes from the paused value: the paused time plus the sleep measured after
        // move-in, within SMALL_THRESHOLD.
        assertUpTime(timeOnMoveOut + sleepPostMoveIn, timeOnMoveOut + sleepPostMoveIn + SMALL_THRESHOLD);

        // when terminated, we pause the clock
        metrics.onTerminated();
        long timeOnTerminated = getUpTime();
        Thread.sleep(10);
        // Termination freezes up time the same way move-out does.
        assertUpTime(timeOnTerminated);
    }

    @Test
    public void testMetricsIncrementsProcessingTime() throws Exception {
        long accumulator = 0;
        // Two rounds show that processing time adds up across start/stop pairs instead of
        // restarting.
        for (int i = 0; i < 2; i++) {
            metrics.onStartProcessing();
            accumulator += sleepAndRecordTime(10);
            assertProcessingTime(accumulator, accumulator + SMALL_THRESHOLD);
            metrics.onStopProcessing();
            // The value at stop becomes the new exact baseline, since the next check expects it
            // unchanged while idle.
            long stop1 = getProcessingTime();
            assertTrue(stop1 >= accumulator);
            accumulator = stop1;
            Thread.sleep(10);
            assertProcessingTime(accumulator);
        }
    }

    /**
     * Source counting is off by default, so an inbound message with a source adds no entry.
     */
    @Test
    public void testMetricsIgnoresInboundSourcesWhenDisabled() throws Exception {
        metrics.onInboundMessage(newMessageContext(sourceRef1));
        assertFalse(metrics.isMessageSourceCountingEnabled());
        assertEquals(metrics.getMessageSourceCounts(), Collections.emptyMap());
    }

    /**
     * Mockito stub whose getSource returns the given ref; its other methods return Mockito
     * defaults.
     */
    private MessageContext newMessageContext(ActorRef source) {
        MessageContext result = mock(MessageContext.class);
        when(result.getSource()).thenReturn(source);

        return result;
    }

    @Test
    public void testMetricsTracksInboundSources() throws Exception {
        // With counting on, each inbound message adds one to its source's count, keyed by
        // ActorRef: source1 twice gives 2, source2 once gives 1.
        metrics.setMessageSourceCountingEnablement(true);

        metrics.onInboundMessage(newMessageContext(sourceRef1));
        metrics.onInboundMessage(newMessageContext(sourceRef1));
        metrics.onInboundMessage(newMessageContext(sourceRef2));

        assertEquals(metrics.getMessageSourceCounts(),
            ImmutableMap.of(sourceRef1, 2L, sourceRef2, 1L));
    }

    @Test
    public void testMetricsDropsInboundSourcesWhenDisabled() throws Exception {
        metrics.setMessageSourceCountingEnablement(true);
        metrics.onInboundMessage(newMessageContext(sourceRef1));

        // Turning counting off drops what was counted, and later sources are not counted.
        metrics.setMessageSourceCountingEnablement(false);
        // Turning counting off empties the map, so the expected map is empty even though source1
        // was counted earlier.
        metrics.onInboundMessage(newMessageContext(sourceRef2));
        assertEquals(metrics.getMessageSourceCounts(), Collections.emptyMap());
    }

    /**
     * Tests that the metrics object preserves all data post serialization.
     */
    @Test
    public void testActorMetricsJmxBlankRinse() throws OpenDataException, InterruptedException {
        // All values are at their initial state before the round trip, so the test checks that
        // defaults survive encoding.
        assertMetricsFor(actorRef, metrics, ActorStatus.RUNNING, 0, 0, 0, 0);
        assertEquals(metrics.getCustomProperties(), Collections.emptyMap());
        metrics.refreshMetrics(); // so that we can grab current custom metrics below
        assertEquals(metrics.getCustomMetrics(), Collections.emptyMap());

        // Encodes to CompositeData and rebuilds a new ActorMetrics from it.
        ActorMetrics rinsedMetrics = ActorMetrics.fromJmxCompositeData(metrics.toJmxCompositeData());
        assertMetricsFor(actorRef, rinsedMetrics, ActorStatus.RUNNING, 0, 0, 0, 0);
        assertEquals(rinsedMetrics.getQueueLength(), 0);
        assertEquals(rinsedMetrics.getCustomProperties(), Collections.emptyMap());
        assertEquals(rinsedMetrics.getCustomMetrics(), Collections.emptyMap());
        assertEquals(rinsedMetrics.getMessageSourceCounts(), Collections.emptyMap());
    }

    /**
     * Tests that the metrics object preserves all data post serialization.
     */
    @Test
    public void testActorMetricsJmxPopulatedRinse() throws Exception {
        metrics.setMessageSourceCountingEnablement(true);
        metrics.onInboundMessage(newMessageContext(sourceRef1));

        metrics.onOutboundDirectMessage(null);
        metrics.onOutboundDirectMessage(null);

        // Starting and then terminating the actor freezes up time, and stopping processing freezes
        // processing time, so both can be compared exactly after serialization.
        metrics.onStart();
        metrics.onStartProcessing();
        Thread.sleep(10);
        metrics.onStopProcessing();
        Thread.sleep(10);
        metrics.onTerminated();

        // A fixed supplier gives a queue length that does not change between reads.
        metrics.setQueueLengthSupplier(Suppliers.ofInstance(123));

        metrics.setCustomProperty("key1", "val1");
        // This provider builds a new map on each call, so the custom metrics depend only on when
        // refreshMetrics runs.
        metrics.setMetricProvider(
            new MetricProvider() {
                public Map<String, String> getMetrics() {
                    Map<String, String> customMetrics = new HashMap<String, String>();
                    customMetrics.put("key2", "val2");
                    customMetrics.put("key3", "val3");
                    return customMetrics;
                }
            });

        // Both times are read back first and then used as exact expectations, which works because
        // both clocks are stopped.
        long processingTime = metrics.getProcessingTime();
        long uptime = metrics.getUpTime();
        // The expected status is still RUNNING after onTerminated, so the test expects lifecycle
        // callbacks to leave the reported status alone.
        assertMetricsFor(actorRef, metrics, ActorStatus.RUNNING, 1, 2, uptime, processingTime);
        assertEquals(metrics.getCustomProperties(), ImmutableMap.of("key1", "val1"));

        metrics.refreshMetrics(); // so that we can grab current custom metrics below
        assertEquals(metrics.getCustomMetrics(), ImmutableMap.of("key2", "val2", "key3", "val3"));

        // Two rebuild paths are checked: straight from CompositeData, and from a plain map of its
        // items via fromMap.
        ActorMetrics rinsedMetrics = ActorMetrics.fromJmxCompositeData(metrics.toJmxCompositeData());
        ActorMetrics rinsedMetrics2 = ActorMetrics.fromMap(toJmxMap(metrics));

        assertMetricsEqual(metrics, rinsedMetrics);
        assertMetricsEqual(metrics, rinsedMetrics2);

        assertMetricsFor(actorRef, rinsedMetrics, ActorStatus.RUNNING, 1, 2, uptime, processingTime);
        assertEquals(rinsedMetrics.getQueueLength(), metrics.getQueueLength());
        assertEquals(rinsedMetrics.getCustomProperties(), ImmutableMap.of("key1", "val1"));
        assertEquals(rinsedMetrics.getCustomMetrics(), ImmutableMap.of("key2", "val2", "key3", "val3"));
        assertEquals(rinsedMetrics.getMessageSourceCounts(), ImmutableMap.of(sourceRef1, 1L));
    }

    @Test
    public void testActorMetricsImmutableCopyIsEqual() throws Exception {
        metrics.setMessageSourceCountingEnablement(true);
        metrics.onInboundMessage(newMessageContext(sourceRef1));

        metrics.onOutboundDirectMessage(null);
        metrics.onOutboundDirectMessage(null);

        metrics.onStart();
        metrics.onStartProcessing();
        Thread.sleep(10);
        metrics.onStopProcessing();
        Thread.sleep(10);
        metrics.onTerminated();

        metrics.setQueueLengthSupplier(Suppliers.ofInstance(123));

        metrics.setCustomProperty("key1", "val1");
        metrics.setMetricProvider(
            new MetricProvider() {
                public Map<String, String> getMetrics() {
                    Map<String, String> customMetrics = new HashMap<String, String>();
                    customMetrics.put("key2", "val2");
                    customMetrics.put("key3", "val3");
                    return customMetrics;
                }
            });

        // The refresh runs before the copy so the copy has custom metrics and a queue length to
        // compare against.
        metrics.refreshMetrics();
        ActorMetrics copy = ActorMetrics.immutableCopy(metrics);
        assertMetricsEqual(metrics, copy);
    }

    @Test
    public void testActorMetricsImmutableCopyKeepsValuesWhenOriginalChanges() throws Exception {
        metrics.setMessageSourceCountingEnablement(true);
        metrics.onInboundMessage(newMessageContext(sourceRef1));
        metrics.setCustomProperty("key1", "val1");
        metrics.onStart();
        // The copy is taken after one counted message, one property and a started clock, with no
        // supplier or provider set yet.
        ActorMetrics copy = ActorMetrics.immutableCopy(metrics);
        // Up time is read once here; the sleep below must not change it, so the copy's clock is
        // frozen.
        long upTime = copy.getUpTime();

        // The copy shares no clock, supplier, provider or map with the original.
        metrics.onInboundMessage(newMessageContext(sourceRef1));
        metrics.setCustomProperty("key2", "val2");
        metrics.setQueueLengthSupplier(Suppliers.ofInstance(5));
        metrics.setMetricProvider(new MetricProvider() {
            public Map<String, String> getMetrics() {
                return ImmutableMap.of("key3", "val3");
            }
        });
        // Every change to the original after the copy, including this refresh, is checked below to
        // leave the copy unchanged.
        metrics.refreshMetrics();
        Thread.sleep(10);

        // The copy keeps 1 received, 0 sent, the up time recorded at copy time and 0 processing
        // time.
        assertMetricsFor(actorRef, copy, ActorStatus.RUNNING, 1, 0, upTime, 0);
        assertEquals(copy.getQueueLength(), 0);
        assertEquals(copy.getCustomProperties(), ImmutableMap.of("key1", "val1"));
        assertEquals(copy.getCustomMetrics(), Collections.emptyMap());
        assertEquals(copy.getMessageSourceCounts(), ImmutableMap.of(sourceRef1, 1L));
    }

    /**
     * Disabled and kept in its own group, so TestNG skips it in normal runs.
     */
    @Test(enabled = false, groups = "futureFeatureTest")
    public void testActorMetricsJmxRinseWithVariousCustomMetricTypes() throws OpenDataException, InterruptedException {
        // Expected custom metrics of mixed boxed types, to be compared after a round trip through
        // CompositeData.
        Map<String, Object> customMetrics = new HashMap<String, Object>();
        customMetrics.put("keyInt", Integer.valueOf(1));
        customMetrics.put("keyLong", Long.valueOf(2));
        customMetrics.put("keyShort", Short.valueOf((short)3));
        customMetrics.put("keyChar", Character.valueOf((char)4));
        customMetrics.put("keyDouble", Double.valueOf(5));
        customMetrics.put("keyFloat", Float.valueOf(6));
        customMetrics.put("keyBool", Boolean.valueOf(true));
        customMetrics.put("keyString", "seven");

        metrics.setMetricProvider(new MetricProvider.NoOp() {});

        metrics.refreshMetrics();
        ActorMetrics rinsedMetrics = ActorMetrics.fromJmxCompositeData(metrics.toJmxCompositeData());
        assertEquals(rinsedMetrics.getCustomMetrics(), customMetrics);
    }

    /**
     * Public and static so other tests can check a metrics object against expected values read
     * from its CompositeData. The expected longs are boxed to Long for assertEquals(Object,
     * Object), so the items must be stored as Long to compare equal.
     */
    public static void assertMetricsFor(ActorRef actorRef, ActorMetrics metrics,
                                        ActorStatus actorStatus,
                                        long expectedReceived, long expectedSent,
                                        long expectedUp, long expectedProcessing) throws OpenDataException {
        CompositeData data = metrics.toJmxCompositeData();
        // The actor id and status are compared as strings, the form they take in the
        // CompositeData.
        assertEquals(data.get("actorId"), actorRef.getId());
        assertEquals(data.get("actorStatus"), actorStatus.toString());
        assertEquals(data.get("totalMessagesReceived"), expectedReceived);
        assertEquals(data.get("totalMessagesSent"), expectedSent);
        assertEquals(data.get("upTime"), expectedUp);
        assertEquals(data.get("processingTime"), expectedProcessing);
    }

    /**
     * Exact check, written as a range whose bounds are the same value.
     */
    private long assertUpTime(long exact) throws OpenDataException {
        return assertUpTime(exact, exact);
    }

    private long assertUpTime(long min, long max) throws OpenDataException {
        long actual = getUpTime();
        // The failure message shows all three values so a timing failure shows by how much the
        // value missed.
        assertTrue(min <= actual && actual <= max, "min=" + min + ",actual=" + actual + ",max=" + max);
        return actual;
    }

    private long getUpTime() throws OpenDataException {
        CompositeData data = metrics.toJmxCompositeData();
        // The cast requires the upTime item to be stored as a Long.
        return (Long)data.get("upTime");
    }

    private long assertProcessingTime(long exact) throws OpenDataException {
        return assertProcessingTime(exact, exact);
    }

    private long assertProcessingTime(long min, long max) throws OpenDataException {
        long actual = getProcessingTime();
        assertTrue(min <= actual && actual <= max, "min=" + min + ",actual=" + actual + ",max=" + max);
        return actual;
    }

    private long getProcessingTime() throws OpenDataException {
        CompositeData data = metrics.toJmxCompositeData();
        return (Long)data.get("processingTime");
    }

    /**
     * Returns the elapsed wall-clock milliseconds, which can be more than sleepTime.
     */
    private long sleepAndRecordTime(long sleepTime) throws Exception {
        long preSleep = System.currentTimeMillis();
        Thread.sleep(sleepTime);
        return System.currentTimeMillis() - preSleep;
    }

    /**
     * Compares through the getters rather than the CompositeData, so it also covers the actor ref,
     * queue length and the custom and source maps.
     */
    private void assertMetricsEqual(ActorMetrics m1, ActorMetrics m2) {
        assertEquals(m1.getActorRef(), m2.getActorRef());
        assertEquals(m1.getActorStatus(), m2.getActorStatus());
        assertEquals(m1.getTotalMessagesReceived(), m2.getTotalMessagesReceived());
        assertEquals(m1.getTotalMessagesSent(), m2.getTotalMessagesSent());
        assertEquals(m1.getQueueLength(), m2.getQueueLength());
        assertEquals(m1.getProcessingTime(), m2.getProcessingTime());
        assertEquals(m1.getUpTime(), m2.getUpTime());
        assertEquals(m1.getCustomProperties(), m2.getCustomProperties());
        assertEquals(m1.getCustomMetrics(), m2.getCustomMetrics());
        assertEquals(m1.getMessageSourceCounts(), m2.getMessageSourceCounts());
    }

    /**
     * Copies every item named in the CompositeType's key set into a HashMap, giving fromMap the
     * same data that fromJmxCompositeData receives.
     */
    private Map<String, ?> toJmxMap(ActorMetrics metrics) throws Exception {
        Map<String, Object> jmxMap = new HashMap<String, Object>();
        CompositeData jmxData = metrics.toJmxCompositeData();
        for (String key : jmxData.getCompositeType().keySet()) {
            jmxMap.put(key, jmxData.get(key));
        }

        return jmxMap;
    }
}
