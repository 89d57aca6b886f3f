package app.game.shared.util;

/**
 * A point on the court, in court units (the court is 600 units wide).
 */
public class CourtPoint {
    public int x;
    public int y;

    public CourtPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
