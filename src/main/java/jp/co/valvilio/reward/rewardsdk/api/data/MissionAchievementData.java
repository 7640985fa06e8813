package jp.co.valvilio.reward.rewardsdk.api.data;

import achievement.AchievementClaimer;

import java.util.Date;

/**
 * Unclaimed mission rewards.
 */
public class MissionAchievementData {
    /**
     * Fields are public, so they can be set without the setters. Nothing here checks them for
     * null.
     */
    public Date achievedDate;
    public String name;
    public String action;
    public String iconurl;
    public String notificationtype;
    public String instruction;
    public int point;
    public boolean custom;

    /**
     * Default constructor.
     */
    public MissionAchievementData() { /* Place holder constructor */ }

    /**
     * Accept the unclaimed reward of this mission.
     */
    public void claim() {
        // A no-op when action or achievedDate is null. The custom flag is passed along, so it must
        // be set before claiming.
        if (action != null && achievedDate != null) {
            AchievementClaimer.getInstance().claim(action, achievedDate, custom);
        }
    }

    /**
     * Is this mission a custom quest.
     * @return True if mission is not default.
     */
    public boolean isCustom() {
        return this.custom;
    }

    /**
     * The achieved mission's contributed date.
     *
     * @return The achieved mission's contributed date as Date.
     */
    public Date getAchievedDate() {
        return achievedDate;
    }

    /**
     * The achieved mission's action.
     *
     * @return The achieved mission's action.
     */
    public String getAction() {
        return action;
    }

    /**
     * The achieved mission's iconurl.
     *
     * @return The achieved mission's iconurl.
     */
    public String getIconurl() {
        return iconurl;
    }

    /**
     * The achieved instruction.
     *
     * @return The achieved instruction.
     */
    public String getInstruction() {
        return instruction;
    }

    /**
     * The achieved mission's name.
     *
     * @return The achieved mission's name.
     */
    public String getName() {
        return name;
    }

    /**
     * The achieved mission's notificationtype.
     *
     * @return The achieved mission's notificationtype.
     */
    public String getNotificationtype() {
        return notificationtype;
    }

    /**
     * The achieved mission's point.
     *
     * @return The achieved mission's point.
     */
    public int getPoint() {
        return point;
    }

    /**
     * Sets the date which the achievement was accomplished.
     *
     * @param achievedDate the date when achievement was accomplished
     */
    public void setAchievedDate(Date achievedDate) {
        // Stored as the same Date object, so later changes to that object show through here and in
        // claim.
        this.achievedDate = achievedDate;
    }

    /**
     * The achieved mission's action.
     *
     * @param action the achieved mission's action
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @param custom True if mission is not default.
     */
    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    /**
     * The achieved mission's icon url.
     *
     * @param iconurl the achieved mission's icon url
     */
    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    /**
     * The achieved mission's instruction which explains to users what to do to accomplish the
     * achievement.
     *
     * @param instruction the achieved mission's instruction
     */
    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    /**
     * The achieved mission's name.
     *
     * @param name the achieved mission's name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The achieved mission's notification type.
     *
     * @param notificationtype the achieved mission's notification type
     */
    public void setNotificationtype(String notificationtype) {
        this.notificationtype = notificationtype;
    }

    /**
     * The achieved mission's point.
     *
     * @param point the achieved mission's point
     */
    public void setPoint(int point) {
        // A plain int with no range check; negative values are kept as given.
        this.point = point;
    }
}
