package monterey.actor;

import java.util.Collections;
import java.util.Map;

/**
 * What an actor hands its venue to report metrics of its own.
 */
public interface MetricProvider {
    Map<String, String> getMetrics();

    /**
     * A provider that reports no metrics.
     */
    class NoOp implements MetricProvider {
        @Override
        public Map<String, String> getMetrics() {
            return Collections.emptyMap();
        }
    }
}
