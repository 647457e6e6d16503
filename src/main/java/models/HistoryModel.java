package models;

/**
 * One saved trip, read from its JSON record with Gson.
 */
public class HistoryModel {

    public String date;
    public double distance;
    public double maxSpeed;
    public double avgSpeed;
    /** True for a record whose JSON cannot be read: it has no figures to show. */
    public transient boolean minimal;

    /** A record whose JSON cannot be read: only the fallback text (or the id) is known. */
    public static HistoryModel createMinimal(String fallback, String id) {
        HistoryModel model = new HistoryModel();
        // For example, id 12 with no fallback shows "#12".
        model.date = fallback != null ? fallback : "#" + id;
        model.minimal = true;
        return model;
    }
}
