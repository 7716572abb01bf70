package app.model;

import com.pelmelin.utils.RSTUserGroup;

/**
 * A user as the server describes one in friend and search lists.
 */
public class UserInfo {
    public long id;
    public String name;
    public String avatar;
    public String frame;
    public String achieve;
    public long score;
    public int pwDays;
    public String premiumUntil;
    public RSTUserGroup.USER_TYPE userType;
    // set for a new friend, request or message: the row is moved to the top
    public boolean highlighted;

    /**
     * Values are stored as given, with no checks. premiumUntil is kept as text and not parsed;
     * highlighted only marks the row.
     */
    public UserInfo(long id, String name, String avatar, String frame, String achieve, long score, int pwDays, String premiumUntil, RSTUserGroup.USER_TYPE userType, boolean highlighted) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.frame = frame;
        this.achieve = achieve;
        this.score = score;
        this.pwDays = pwDays;
        this.premiumUntil = premiumUntil;
        this.userType = userType;
        this.highlighted = highlighted;
    }
}
