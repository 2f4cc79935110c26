package monterey.venue.management;

import monterey.actor.ActorRef;

/**
 * The plain actor reference: an actor's id. Two refs with the same id are equal.
 */
public class BasicActorRef implements ActorRef {
    private final String id;

    public BasicActorRef(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BasicActorRef && id.equals(((BasicActorRef) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
