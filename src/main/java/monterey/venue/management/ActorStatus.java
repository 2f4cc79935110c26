package monterey.venue.management;

/**
 * The status of an actor at a venue.
 */
public enum ActorStatus {
    RUNNING,
    MOVING_OUT
}
