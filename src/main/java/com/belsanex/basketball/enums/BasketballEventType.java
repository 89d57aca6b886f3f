/*
 * Lists each basketball event kind with the string key it is stored under, the event data class
 * that carries it, a display label, the points a make scores, the points the attempt was worth,
 * and whether it is a shot. getByStringType maps a stored key back to a constant. The getters
 * expose the same values through IEventType, so scoring code can read points and attempted points
 * straight from a constant.
 */
package com.belsanex.basketball.enums;

import com.belsanex.basketball.data.BasketballAdjustEvent;
import com.belsanex.basketball.data.BasketballAssistEvent;
import com.belsanex.basketball.data.BasketballBlockEvent;
import com.belsanex.basketball.data.BasketballCustomEvent;
import com.belsanex.basketball.data.BasketballEvent;
import com.belsanex.basketball.data.BasketballFoulEvent;
import com.belsanex.basketball.data.BasketballReboundEvent;
import com.belsanex.basketball.data.BasketballShotEvent;
import com.belsanex.basketball.data.BasketballStealEvent;
import com.belsanex.basketball.data.BasketballSubstitutionEvent;
import com.belsanex.basketball.data.BasketballTurnoverEvent;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.enums.IEventType;

public enum BasketballEventType implements IEventType
{
    None("none", null, "None", 0, 0, false),
    Adjust("Adjust", BasketballAdjustEvent.class, "Adjust event", 0, 0, false),
    Assist("Assist", BasketballAssistEvent.class, "Assist", 0, 0, false),
    Block("Block", BasketballBlockEvent.class, "Blocked Shot", 0, 0, false),
    Custom("Custom", BasketballCustomEvent.class, "Custom", 0, 0, false),
    CUSTOM_CHARGE_TAKEN("Charge Taken", BasketballFoulEvent.class, "Charge Taken", 0, 0, false),
    CUSTOM_DEFLECTION("Deflection", BasketballFoulEvent.class, "Deflection", 0, 0, false),
    CUSTOM_HUSTLE_PLAY("Hustle Play", BasketballFoulEvent.class, "Hustle Play", 0, 0, false),
    Shot("Shot", BasketballShotEvent.class, "Shot", 0, 0, true),
    /**
     * For shot constants, points is what the make adds and attemptedPoints is what the attempt was
     * worth. So TWO_PT_MISSED keeps 2 attempted with 0 scored, and isShotGood reports false for
     * it.
     */
    TWO_PT_MADE("2ptfgmade", BasketballShotEvent.class, "2 Point FG Made", 2, 2, true),
    TWO_PT_MISSED("2ptfgmissed", BasketballShotEvent.class, "2 Point FG Missed", 0, 2, true),
    THREE_PT_MADE("3ptfgmade", BasketballShotEvent.class, "3 Point FG Made", 3, 3, true),
    THREE_PT_MISSED("3ptfgmissed", BasketballShotEvent.class, "3 Point FG Missed", 0, 3, true),
    FT_MADE("ftmade", BasketballShotEvent.class, "Free Throw Made", 1, 1, true),
    FT_MISSED("ftmissed", BasketballShotEvent.class, "Free Throw Missed", 0, 1, true),
    /**
     * Both tip constants are shots with no data class, so getDataType returns null for them, as it
     * does for None.
     */
    TIP_MADE("Tip", null, "Tip Made", 2, 2, true),
    TIP_MISSED("tipmissed", null, "Tip Missed", 0, 2, true),
    Rebound("Rebound", BasketballReboundEvent.class, "Rebound", 0, 0, false),
    OFF_REBOUND("offensiverebound", BasketballReboundEvent.class, "Offensive Rebound", 0, 0, false),
    DEF_REBOUND("defensiverebound", BasketballReboundEvent.class, "Defensive Rebound", 0, 0, false),
    Turnover("Turnover", BasketballTurnoverEvent.class, "Turnover", 0, 0, false),
    Foul("Foul", BasketballFoulEvent.class, "Foul", 0, 0, false),
    TECHNICAL_FOUL("Technicalfoul", BasketballFoulEvent.class, "Technical Foul", 0, 0, false),
    Steal("Steal", BasketballStealEvent.class, "Steal", 0, 0, false),
    Substitution("Substitution", BasketballSubstitutionEvent.class, "Substitution", 0, 0, false);

    public final boolean isShot;
    public final String type;
    /**
     * The constructor's type parameter bounds this to a BasketballEvent subclass; it is null for
     * None and both tip constants.
     */
    public final Class<? extends BasketballEvent> dataType;
    /**
     * Display label such as "Free Throw Made", kept apart from Enum.name(), which still returns
     * the constant identifier such as FT_MADE.
     */
    public final String name;
    public final int points;
    public final int attemptedPoints;

    <T extends BasketballEvent> BasketballEventType(String type, Class<T> dataType, String name, int points, int attemptedPoints, boolean isShot)
    {
        this.type = type;
        this.dataType = dataType;
        this.name = name;
        this.points = points;
        this.attemptedPoints = attemptedPoints;
        this.isShot = isShot;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose type equals the
     * argument exactly, case included; a null or unknown key yields None. Example: "ftmade" gives
     * FT_MADE, while "FTMADE" gives None.
     */
    public static BasketballEventType getByStringType(String other)
    {
        for(BasketballEventType element : values())
        {
            if(element.type.equals(other))
            {
                return element;
            }
        }

        return None;
    }

    public int getAttemptedPoints()
    {
        return attemptedPoints;
    }

    @Override
    public Class<? extends Event> getDataType()
    {
        return dataType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int getPoints()
    {
        return points;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public boolean ignorePlayerId()
    {
        // Only the Adjust constant answers true.
        return Adjust.equals(this);
    }

    public boolean isShot()
    {
        return isShot;
    }

    /**
     * True only for constants with points above zero, such as THREE_PT_MADE with 3. The generic
     * Shot constant has isShot true but 0 points, so it counts as not good.
     */
    public boolean isShotGood()
    {
        return points > 0;
    }
}
