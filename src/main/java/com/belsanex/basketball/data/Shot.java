/*
 * Holds one shot's court position as angle and distance, plus its event type and the shooting
 * player and team guids. Made or missed is derived from the event type.
 */
package com.belsanex.basketball.data;

import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.util.Guid;

public class Shot
{
    public Float angle;
    public Float distance;
    public BasketballEventType eventType;
    public Guid playerCreatorGuid;
    public Guid teamCreatorGuid;


    public Shot(Float angle, Float distance, BasketballEventType eventType, Guid playerCreatorGuid, Guid teamCreatorGuid)
    {
        // Only angle and distance are checked here; the type and both guids may be null.
        if (angle == null)
            throw new IllegalArgumentException("angle can not be null");
        if (distance == null)
            throw new IllegalArgumentException("distance can not be null");


        this.angle = angle;
        this.distance = distance;
        this.eventType = eventType;
        this.playerCreatorGuid = playerCreatorGuid;
        this.teamCreatorGuid = teamCreatorGuid;
    }


    public boolean isMade()
    {
        // Depends on eventType being non-null, which the constructor does not check; a null type
        // throws NullPointerException here.
        return this.eventType.isShotGood();
    }
}
