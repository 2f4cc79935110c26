package monterey.actor;

/**
 * A reference to an actor, by which messages are addressed to it wherever it runs.
 */
public interface ActorRef {
    String getId();
}
