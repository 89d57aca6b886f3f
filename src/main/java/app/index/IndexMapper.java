package app.index;

/**
 * Maps one index to another.
 */
public interface IndexMapper {
    int map(int index);
}
