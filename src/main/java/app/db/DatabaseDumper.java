/*
 * Lists the tables in sqlite_master and, for each one, reads all rows with a select-all query and
 * formats the column names and each row's cell values as text. Two cursors are open at once. The
 * outer cursor over table names moves on only after the inner cursor for the current table has
 * been walked and closed, so its position matches the table being read.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.regex.Pattern;

@Instrumented
public final class DatabaseDumper {
    public static final Pattern EMAIL_PATTERN = Pattern.compile(".+@.+\\.[a-z]+");

    // Walks every table and builds a tab-separated text of its header and rows.
    public static void dumpTables(SQLiteDatabase database) {
        Cursor stmt = SQLiteInstrumentation.rawQuery(database, "select name from sqlite_master where type = 'table'", null);
        // Positions on the first name so getString(0) is valid; with zero tables getCount is 0 and
        // the loop never reads.
        stmt.moveToFirst();
        final int numberOfTables = stmt.getCount();
        for (int tableNumber = 0; tableNumber < numberOfTables; tableNumber++) {
            String tableName = stmt.getString(0);
            // Table names can't be passed as bind arguments, so the name is placed into the
            // statement text.
            final String selectFrom = "select * from " + tableName;
            final Cursor tableStmt = SQLiteInstrumentation.rawQuery(database, selectFrom, null);
            final int numberOfRows = tableStmt.getCount();
            final Object[] factInserts = new Object[]{tableName, numberOfRows};

            // For an empty table numberOfRows is 0, so the row loop below never reads from the
            // unpositioned cursor.
            tableStmt.moveToFirst();
            final int numberOfColumns = tableStmt.getColumnCount();

            final StringBuilder header = new StringBuilder();
            for (int colNum = 0; colNum < numberOfColumns; colNum++) {
                // Each column is prefixed by a bar and followed by a tab, so columns id and name
                // give "|id\t|name\t".
                header.append("|");
                header.append(tableStmt.getColumnName(colNum));
                header.append("\t");
            }
            header.toString();

            // Build each row's text, one row at a time:
            for (int rowNumber = 0; rowNumber < numberOfRows; rowNumber++) {
                final StringBuilder row = new StringBuilder();
                for (int i = 0; i < numberOfColumns; i++) {
                    row.append("|");
                    row.append(tableStmt.getString(i));
                    row.append("\t");
                }
                row.toString();
                // Advancing after reading keeps loop index n aligned with cursor row n.
                tableStmt.moveToNext();
            }
            tableStmt.close();
            // The outer cursor moves only after the inner one is closed, so at most two cursors
            // are open at once.
            stmt.moveToNext();
        }
        stmt.close();
    }
}
