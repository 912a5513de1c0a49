package app.gamesdk;

/**
 * Plain holder with public fields. Nothing checks retryIntervalMs against lastRequestTime.
 */
public class NoticeEntry {
    public String url;
    public int minLevel;
    public int maxLevel;
    public long retryIntervalMs;
    public long lastRequestTime;
}
