/*
 * Static helpers for building strings, plus a few unrelated jobs: concatenating values with + or
 * StringBuilder, appending to a caller's builder, scaling random numbers, mapping a grid index,
 * describing a RecyclerView, and filling sets and maps. Methods that take a builder change it, and
 * those that also return a string return the builder's whole contents, not just the part they
 * appended.
 */
package app.text;

import androidx.recyclerview.widget.RecyclerView;

import app.index.IndexMapper;

import ch.qos.logback.classic.db.names.DBNameResolver;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class StringHelper {

	/**
	 * Returns a value in [-offset, scale - offset) because nextDouble lies in [0, 1). For example,
	 * scale 2 with offset 1 gives [-1, 1).
	 */
	public static double randomScaled(Random random, double scale, double offset) {
		return random.nextDouble() * scale - offset;
	}

	/**
	 * Flattens row and column in row-major order before mapping: row 2, column 3 and stride 10
	 * give 23.
	 */
	public static int mapIndex(int row, int stride, int column, IndexMapper mapper) {
		return mapper.map(row * stride + column);
	}

	public static int lengthWithOffset(Object value, int offset) {
		// String.valueOf turns null into "null", so a null value counts as length 4 plus the
		// offset.
		return String.valueOf(value).length() + offset;
	}

	public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
		// Appends a description of the view that starts with a space and includes its adapter,
		// layout manager and context. An adapter or layout manager that is null appears as "null".
		builder.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
		return builder.toString();
	}

	public static String concatInt(String prefix, int value) {
		return prefix + value;
	}

	public static String concatLong(String prefix, long value) {
		return prefix + value;
	}

	public static String concatObjectWithSuffix(String prefix, Object value, String suffix) {
		return prefix + value + suffix;
	}

	public static String concatThree(String first, String second, String third) {
		return first + second + third;
	}

	public static String concatStrings(String first, String second) {
		return first + second;
	}

	public static String appendObjectAndString(StringBuilder builder, Object value, String suffix) {
		builder.append(value);
		builder.append(suffix);
		return builder.toString();
	}

	public static String appendTwoStrings(StringBuilder builder, String first, String second) {
		builder.append(first);
		builder.append(second);
		return builder.toString();
	}

	public static String concatAny(String prefix, Object value) {
		return prefix + value;
	}

	public static StringBuilder newBuilderWith(String value) {
		return new StringBuilder().append(value);
	}

	public static StringBuilder buildMixed(String prefix, int value, String suffix) {
		return new StringBuilder().append(prefix).append(value).append(suffix);
	}

	public static StringBuilder buildPair(String first, String second) {
		return new StringBuilder().append(first).append(second);
	}

	public static StringBuilder buildTriple(String first, String second, String third) {
		return new StringBuilder().append(first).append(second).append(third);
	}

	/**
	 * Adds guid to the set and maps teamGuid to number, replacing any earlier number for that
	 * team. The returned set is new and empty and has no link to the argument.
	 */
	public static HashSet addAndPutNewSet(Set playerSet, Object guid, Map playerNumberMap, Object teamGuid, Object number) {
		playerSet.add(guid);
		playerNumberMap.put(teamGuid, number);
		return new HashSet();
	}

	public static void appendColumnName(DBNameResolver resolver, Enum column, StringBuilder builder, String value) {
		builder.append(resolver.getColumnName(column));
		builder.append(value);
	}

	public static void formatPair(String prefix, Object value) {
		String ignored = prefix + value;
	}

	public static void appendWithChar(StringBuilder builder, String first, char separator, String second) {
		builder.append(first);
		builder.append(separator);
		builder.append(second);
	}

	public static void appendFour(StringBuilder builder, String first, String second, String third, String fourth) {
		builder.append(first);
		builder.append(second);
		builder.append(third);
		builder.append(fourth);
	}

	public static void addFour(HashSet set, Object first, Object second, Object third, Object fourth) {
		set.add(first);
		set.add(second);
		set.add(third);
		set.add(fourth);
	}
}
