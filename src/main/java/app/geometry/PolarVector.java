package app.geometry;

import app.game.shared.util.CourtPoint;

/**
 * Represents an immutable polar vector, i.e. a point on a two-dimensional
 * plane described by an angle in degrees from the x axis and a
 * distance from the origin 0, 0
 */
public final class PolarVector {
    public final float angle;
    public final float distance;

    public PolarVector(float angle, float distance) {
        this.angle = angle;
        this.distance = distance;
    }

    /**
     * Finds a relationship of two points on the 2D plane
     */
    public static PolarVector fromCoordinates(float fromX, float fromY, float toX, float toY) {
        float rise = Math.abs(toY - fromY);
        float run = Math.abs(toX - fromX);

        // convert to degrees:
        double degrees = Math.atan(rise / run) * 180. / Math.PI;

        if (toY < fromY) { // above axis:
            if (toX < fromX) { // left quadrant
                degrees = 180. + degrees;
            } else { // right quadrant
                degrees *= -1;
            }
        } else { // below axis:
            if (toX < fromX) { // left quadrant
                degrees = 180. - degrees;
            }
        }
        final float distance = (float) Math.sqrt(Math.pow(run, 2f) + Math.pow(rise, 2f));
        return new PolarVector((float) degrees, distance);
    }

    public CourtPoint project(final CourtPoint originPoint, final Double scale) {
        double x = originPoint.x;
        double y = originPoint.y;
        if (angle < 0) {
            x += distance * Math.cos(angle * (Math.PI / 180f));
            y += distance * Math.sin(angle * (Math.PI / 180f));
        } else if (angle < 90) {
            x += distance * Math.cos(angle * (Math.PI / 180f));
            y += distance * Math.sin(angle * (Math.PI / 180f));
        } else if (angle < 180) {
            x -= distance * Math.cos((180 - angle) * (Math.PI / 180f));
            y += distance * Math.sin((180 - angle) * (Math.PI / 180f));
        } else if (angle < 270) {
            x -= distance * Math.cos((angle - 180) * (Math.PI / 180f));
            y -= distance * Math.sin((angle - 180) * (Math.PI / 180f));
        }
        if (scale != null) {
            x = x / scale;
            y = y / scale;
        }
        return new CourtPoint((int) Math.round(x), (int) Math.round(y));
    }

}
