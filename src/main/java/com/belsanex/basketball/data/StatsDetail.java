/*
 * Box-score line for one player, or an aggregate when the player guid is null, with made/attempted
 * shooting counts, rebounds, fouls and other tallies. add merges another line's counters into this
 * one. Equality and hashing go by player guid, and ordering ranks lines by points, highest first.
 */
package com.belsanex.basketball.data;

import androidx.annotation.NonNull;

import com.belsanex.shared.util.Guid;

public class StatsDetail
    implements Comparable<StatsDetail>
{
    public static final int POINTS_PER_THREE_POINTER = 3;
    public static final int POINTS_PER_TWO_POINTER = 2;


    public Guid gameCreatorGuid;
    public Guid teamCreatorGuid;
    public Guid playerCreatorGuid;
    public String jersey;
    public String name;
    public int threePointFGMade;
    public int threePointFGAttempted;
    public int twoPointFGMade;
    public int twoPointFGAttempted;
    public int freeThrowsMade;
    public int freeThrowsAttempted;
    public int offensiveRebounds;
    public int defensiveRebounds;
    public int turnovers;
    public int personalFouls;
    public int steals;
    public int assists;
    public int blockedShots;
    public int technicalFouls;
    public int adjustments;


    public StatsDetail()
    {
    }


    /**
     * Sums counters only; this line's guids, jersey and name stay as they are. A null argument
     * throws NullPointerException.
     */
    public void add(StatsDetail other)
    {
        this.twoPointFGMade += other.twoPointFGMade;
        this.twoPointFGAttempted += other.twoPointFGAttempted;
        this.threePointFGMade += other.threePointFGMade;
        this.threePointFGAttempted += other.threePointFGAttempted;
        this.freeThrowsMade += other.freeThrowsMade;
        this.freeThrowsAttempted += other.freeThrowsAttempted;
        this.offensiveRebounds += other.offensiveRebounds;
        this.defensiveRebounds += other.defensiveRebounds;
        this.turnovers += other.turnovers;
        this.personalFouls += other.personalFouls;
        this.steals += other.steals;
        this.assists += other.assists;
        this.blockedShots += other.blockedShots;
        this.technicalFouls += other.technicalFouls;
        this.adjustments += other.adjustments;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof StatsDetail))
        {
            return false;
        }
        else
        {
            StatsDetail other = (StatsDetail)obj;
            // With a player guid, equality means equal guids. Without one, it falls back to object
            // identity.
            if (this.playerCreatorGuid != null)
                return this.playerCreatorGuid.equals(other.playerCreatorGuid);
            else
                return super.equals(other);
        }
    }


    @Override
    public int hashCode()
    {
        // Consistent with equals: lines without a guid all hash to 0, which is allowed because
        // each is equal only to itself.
        if (this.playerCreatorGuid == null)
            return 0;
        else
            return -17 * this.playerCreatorGuid.hashCode();
    }


    public StatsDetail(Guid teamCreatorGuid, Guid playerCreatorGuid)
    {
        this.teamCreatorGuid = teamCreatorGuid;
        this.playerCreatorGuid = playerCreatorGuid;
    }


    @Override
    public int compareTo(@NonNull StatsDetail o)
    {
        // Points are 3 × threes + 2 × twos + free throws + adjustments. For example, 2 threes, 3
        // twos, 4 free throws and an adjustment of -1 give 6 + 6 + 4 - 1 = 15. More points returns
        // -1, so an ascending sort puts top scorers first. Two different players with equal points
        // compare as 0 even though equals is false.
        int pointsThis = (POINTS_PER_THREE_POINTER * this.threePointFGMade) + (POINTS_PER_TWO_POINTER * this.twoPointFGMade) + this.freeThrowsMade + this.adjustments;
        int pointsThat = (POINTS_PER_THREE_POINTER * o.threePointFGMade) + (POINTS_PER_TWO_POINTER * o.twoPointFGMade) + o.freeThrowsMade + o.adjustments;
        if (pointsThis > pointsThat)
            return -1;
        else if (pointsThis < pointsThat)
            return 1;
        else
            return 0;
    }
}
