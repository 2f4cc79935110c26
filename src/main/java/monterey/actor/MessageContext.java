package monterey.actor;

/**
 * What an actor is told of a message it receives.
 */
public interface MessageContext {
    /**
     * The actor that sent the message.
     */
    ActorRef getSource();
}
