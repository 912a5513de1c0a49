package app.gamesdk;

/**
 * Plain holder with public fields. Nothing checks startTime against endTime.
 */
public class SessionInfo {
    public String title;
    public int x;
    public int y;
    public long startTime;
    public long endTime;
}
