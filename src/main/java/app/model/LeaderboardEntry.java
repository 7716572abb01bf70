package app.model;

/**
 * One row of a leaderboard reply.
 */
public class LeaderboardEntry {
    public long userId;
    public String name;
    public String avatar;
    public String frame;
    public String secondFrame;
    public long score;
    public int streak;
    // -1 when the row has no count: the points are then hidden
    public long points;
    public long place;
    public String crownTime;

    /**
     * Every value is stored as given, with no checks. Null names, frames or crownTime are kept as
     * null.
     */
    public LeaderboardEntry(long userId, String name, String avatar, String frame, String secondFrame, long score, int streak, long points, long place, String crownTime) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.frame = frame;
        this.secondFrame = secondFrame;
        this.score = score;
        this.streak = streak;
        this.points = points;
        this.place = place;
        this.crownTime = crownTime;
    }
}
