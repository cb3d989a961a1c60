/*
 * Defines the roastbatch table of named batches with free-text info and a createdate that SQLite
 * sets on insert and again on each update. Generic code labels batches by name and orders them by
 * createdate.
 */
package alex.coffeeroasterpro.database;

public class RoastBatchTable implements TableSchema {
    public static String idColumn = "_id";
    public static String nameColumn = "name";
    public static String additionalInfoColumn = "additionalinfo";
    public static String createDateColumn = "createdate";
    public static String tableName = "roastbatch";
    /**
     * createdate comes before additionalinfo here, unlike in the CREATE statement.
     */
    public static String[] columns = new String[] {idColumn,nameColumn,createDateColumn, additionalInfoColumn};
    public static String createTableSql =  "CREATE TABLE "
            + tableName + " ("
            + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + nameColumn + " TEXT,"
            + createDateColumn + " TEXT,"
            + additionalInfoColumn + " TEXT"
            + " );";

    /**
     * Takes two parameters, name and additionalinfo. createdate is filled in between by
     * datetime('now').
     */
    public static String insertSql = "INSERT INTO " + tableName + " ("
            + nameColumn + ","
            + createDateColumn + ","
            + additionalInfoColumn
            + ") VALUES (?,datetime('now'),?)";

    /**
     * Takes three parameters with _id last. The SET order, name then additionalinfo, matches
     * insertSql.
     */
    public static String updateSql = "UPDATE " + tableName + " SET " +
            nameColumn + "= ? , " +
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
        return createDateColumn;
    }

    @Override
    public String getFromClause() {
        return tableName;
    }
}
