package com.belsanex.basketball.controls;

import androidx.annotation.Keep;

import app.game.shared.util.CourtPoint;

/**
 * An interface for listening for taps on the basketball court, <i>i.e.</i> shot locations.
 */
@Keep
public interface ICourtTapped
{

	/**
	 * Called when the basketball court is tapped by the user.
	 *
	 * @param location the X,Y location of the tap, in inches, on the court.
	 */
	public void onCourtTapped(CourtPoint location);
}
