/*
 * Defines the roaster table of named roasters with type and info text. DatabaseHelper seeds it
 * with fixed names, and RoastTable joins it through roast.roaster. createdate is stamped on insert
 * and refreshed on every update.
 */
package alex.coffeeroasterpro.database;

public class RoasterTable  implements TableSchema {
    public static String idColumn = "_id";
    public static String nameColumn = "name";
    public static String typeColumn = "type";
    public static String additionalInfoColumn = "additionalinfo";
    public static String createDateColumn = "createdate";
    public static String tableName = "roaster";
    public static String[] columns = new String[] {idColumn,nameColumn,typeColumn, createDateColumn,additionalInfoColumn};
    public static String createTableSql =  "CREATE TABLE "
            + tableName + " ("
            + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + nameColumn + " TEXT NOT NULL,"
            + typeColumn + " TEXT,"
            + createDateColumn + " TEXT,"
            + additionalInfoColumn + " TEXT"
            + " );";

    /**
     * Takes three parameters: name, type and additionalinfo. DatabaseHelper passes "" for the last
     * two.
     */
    public static String insertSql = "INSERT INTO " + tableName + " ("
            + nameColumn + ","
            + typeColumn + ","
            + createDateColumn + ","
            + additionalInfoColumn
            + ") VALUES (?,?,datetime('now'),?)";

    /**
     * Takes four parameters with _id last, and the SET order matches insertSql's bound values.
     */
    public static String updateSql = "UPDATE " + tableName + " SET " +
            nameColumn + "= ? , " +
            typeColumn + "= ? , " +
            additionalInfoColumn + "= ? , " +
            createDateColumn + "= datetime('now') " +
            "WHERE " + idColumn + " = ? ";

    public static String deleteSql = "DELETE FROM " + tableName + " WHERE " + idColumn + " = ? ";


    @Override
    public String[] getColumns() {
        return columns;
    }

    @Override
    public String getDisplayColumn() {
        return nameColumn;
    }

    @Override
    public String getOrderColumn() {
        // Roasters are ordered by createdate, which updateSql resets, so editing a roaster changes
        // its place in that order.
        return createDateColumn;
    }

    @Override
    public String getFromClause() {
        return tableName;
    }
}
