package monterey.venue.management;

/**
 * The id of a venue.
 */
public class VenueId {
    private final String id;

    public VenueId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
