package jp.co.valvilio.reward.rewardsdk.api.data;

import java.util.ArrayList;
import java.util.List;

public class RakutenRewardUser {
    /**
     * Defaults are an empty list, 0 and false until the setters run.
     */
    public List<MissionAchievementData> achievementsList = new ArrayList<>();
    public int unclaimed = 0;
    public boolean signin = false;
    public int point = 0;

    /**
     * Default constructor.
     */
    public RakutenRewardUser() { /* Place holder constructor */ }

    @Deprecated
    public List<MissionAchievementData> getAchievementsList() {
        // Returns the stored list itself, so callers' changes to it show here.
        return this.achievementsList;
    }

    /**
     * Total claimable points.
     */
    public int getPoint() {
        return point;
    }

    /**
     * Count of total unclaimed Missions.
     */
    public int getUnclaimed() {
        return unclaimed;
    }

    /**
     * User login status.
     */
    public boolean isSignin() {
        return signin;
    }

    public void setAchievementsList(List<MissionAchievementData> achievementsList) {
        // Stores the given reference as is; null is accepted and then returned by the getter.
        this.achievementsList = achievementsList;
    }

    /**
     * Total claimable points.
     */
    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * @param signin True if user is logged in.
     */
    public void setSignin(boolean signin) {
        this.signin = signin;
    }

    /**
     * Unclaimed Mission count.
     */
    public void setUnclaimed(int unclaimed) {
        this.unclaimed = unclaimed;
    }
}
