package models;

/**
 * One saved trip, read from its JSON record with Gson.
 */
public class HistoryModel {

    public String date;
    public double distance;
    public double maxSpeed;
    public double avgSpeed;

    /** A record whose JSON cannot be read: only the fallback text (or the id) is known. */
    public static HistoryModel createMinimal(String fallback, String id) {
        HistoryModel model = new HistoryModel();
        model.date = fallback != null ? fallback : "#" + id;
        return model;
    }
}
