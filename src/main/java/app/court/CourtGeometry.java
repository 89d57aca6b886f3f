/*
 * Classifies court coordinates against a fixed basket point: the straight-line distance to it, a
 * strict rectangular key test, and far and near three-point tests that each accept either a corner
 * band above the basket or a distance beyond a radius.
 */
package app.court;

import app.game.shared.util.CourtPoint;

public final class CourtGeometry {

	public static final CourtPoint basket = new CourtPoint(302, 65);

	public static double distanceToBasket(CourtPoint position) {
		return Math.sqrt(Math.pow(position.x - basket.x, 2) + Math.pow(position.y - basket.y, 2));
	}

	public static boolean isInKeyArea(CourtPoint position) {
		return position.x > 242 && position.x < 362 && position.y > 213 && position.y < 273;
	}

	public static boolean isThreePointerFar(CourtPoint position) {
		double distance = distanceToBasket(position);
		// Example: (20, 50) passes on the corner band whatever its distance, while (100, 50) fails
		// both checks because its distance is about 202.6.
		if (position.y < 65 && (position.x < 32 || position.x > 570))
			return true;
		return distance > 267 && position.y > 62;
	}

	public static boolean isThreePointerNear(CourtPoint position) {
		double distance = distanceToBasket(position);
		if (position.y < 65 && (position.x < 92 || position.x > 510))
			return true;
		return distance > 207 && position.y > 62;
	}
}
