package com.belsanex.basketball.data;

import androidx.annotation.NonNull;

import app.db.util.ArrayUtils;

import com.belsanex.shared.util.Guid;

import java.io.Serializable;

import roboguice.util.Strings;

/**
 * A roster entry shown in a lineup; compareTo orders by jersey number or by last name depending on
 * sortByJersey.
 */
public class BasketballLineupPlayer
  implements Comparable<BasketballLineupPlayer>, Serializable
{
  public static final long serialVersionUID = 9140033952888763982L;
  public final Guid teamSeasonCreatorGuid;
  public Guid playerCreatorGuid;
  public Long playerId;
  public String firstName;
  public String lastName;
  public String jersey;
  public boolean isOnBench;
  public boolean sortByJersey;
  public int fouls;

  public BasketballLineupPlayer(Guid teamSeasonCreatorGuid)
  {
    this.teamSeasonCreatorGuid = teamSeasonCreatorGuid;
  }

  public BasketballLineupPlayer(Guid teamSeasonCreatorGuid, Guid playerCreatorGuid, Long playerId, String firstName, String lastName, String jersey, boolean isOnBench, boolean sortByJersey, int fouls)
  {
    this.teamSeasonCreatorGuid = teamSeasonCreatorGuid;
    this.playerCreatorGuid = playerCreatorGuid;
    this.playerId = playerId;
    this.firstName = firstName;
    this.lastName = lastName;
    this.jersey = jersey;
    this.isOnBench = isOnBench;
    this.sortByJersey = sortByJersey;
    this.fouls = fouls;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof BasketballLineupPlayer)) {
      return false;
    }
    BasketballLineupPlayer other = (BasketballLineupPlayer)obj;

    // Players with a GUID compare by GUID alone; two without one, by jersey and both names. hashCode
    // gives 0 when there is no GUID, which stays consistent with this.
    if (this.playerCreatorGuid != null) {
      return this.playerCreatorGuid.equals(other.playerCreatorGuid);
    }
    return other.playerCreatorGuid == null && (Strings.equals(this.jersey, other.jersey)) && (Strings.equals(this.firstName, other.firstName)) && (Strings.equals(this.lastName, other.lastName));
  }

  /**
   * A leading "#" is removed when something follows it: "#23" gives "23", and "#" alone stays "#".
   * Lengths 3 and 4 add the last name, as "23 Smith" ("Smith" with no jersey); any other length
   * gives the jersey, or the last name when the jersey is empty.
   */
  public String getShortPlayerName(int maxNameLength)
  {
    String jerseyText = this.jersey;
    if (jerseyText == null)
      jerseyText = null;
    else if ((jerseyText.startsWith("#")) && (jerseyText.length() > 1))
      jerseyText = jerseyText.substring(1);
    else {
      jerseyText = this.jersey;
    }
    String result = jerseyText;

    switch (maxNameLength) {
    case 3:
    case 4:
      result = Strings.isEmpty(this.lastName) ? result : Strings.isEmpty(result) ? this.lastName : result + " " + this.lastName;
      break;
    default:
      result = Strings.notEmpty(jerseyText) ? jerseyText : this.lastName;
      break;
    }

    return result;
  }

  @Override
  public int hashCode()
  {
    return this.playerCreatorGuid == null ? 0 : -19 * this.playerCreatorGuid.hashCode();
  }

  @Override
  public int compareTo(@NonNull BasketballLineupPlayer other)
  {
    // Jerseys compare as numbers, so "07" equals "7"; empty or non-numeric jerseys count as 0.
    if (this.sortByJersey) {
      int thisJersey = 0;
      int otherJersey = 0;
      if (!ArrayUtils.isNullOrEmpty(other.jersey)) {
        try {
          otherJersey = Integer.parseInt(other.jersey, 10);
        }
        catch (NumberFormatException ignored)
        {
        }
      }
      if (!ArrayUtils.isNullOrEmpty(this.jersey)) {
        try
        {
          thisJersey = Integer.parseInt(this.jersey, 10);
        }
        catch (NumberFormatException ignored)
        {
        }
      }
      if (thisJersey == otherJersey)
        return 0;
      if (otherJersey > thisJersey) {
        return -1;
      }
      if (otherJersey < thisJersey) {
        return 1;
      }
    } else {
      // Ascending by last name, since negating other-to-this gives the same sign as this-to-other.
      // A null name sorts as an empty one.
      if (other.lastName == null) {
        return this.lastName == null ? 0 : this.lastName.compareTo("");
      }
      if (this.lastName != null) {
        return -other.lastName.compareTo(this.lastName);
      }
      return -other.lastName.compareTo("");
    }
    return 0;
  }
}
