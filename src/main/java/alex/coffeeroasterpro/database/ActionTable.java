/*
 * Holds the SQL and column names for the action table, whose rows carry a name, a sort number and
 * two integer flags. DatabaseHelper runs the static strings directly. The TableSchema methods let
 * generic code list, label and sort rows by name and ordernr.
 */
package alex.coffeeroasterpro.database;

public class ActionTable implements TableSchema {
    public static String idColumn = "_id";
    public static String nameColumn = "name";
    public static String orderNrColumn = "ordernr";
    public static String createDateColumn = "createdate";
    public static String mandatoryColumn = "mendatory";

    public static String alarmColumn = "alarm";
    public static String tableName = "action";
    /**
     * The order differs from the CREATE statement: mendatory and alarm come before createdate
     * here.
     */
    public static String[] columns = new String[] {idColumn,nameColumn,orderNrColumn, mandatoryColumn,alarmColumn,createDateColumn};
    public static String createTableSql =  "CREATE TABLE "
            + tableName + " ("
            + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + nameColumn + " TEXT NOT NULL,"
            + orderNrColumn + " INTEGER NOT NULL,"
            + mandatoryColumn + " INTEGER,"
            + alarmColumn + " INTEGER,"
            + createDateColumn + " TEXT"
            + " );";

    /**
     * Binds four values in order: name, ordernr, mendatory, alarm. createdate is always filled by
     * SQLite's datetime('now'); DatabaseHelper, for example, passes {"add coffee","0","0","0"}.
     */
    public static String insertSql = "INSERT INTO " + tableName + " ("
            + nameColumn + ","
            + orderNrColumn + ","
            + mandatoryColumn + ","
            + alarmColumn + ","
            + createDateColumn
            + ") VALUES (?,?,?,?,datetime('now'))";

    /**
     * Takes five parameters with the row _id last, and every update also resets createdate to the
     * current time.
     */
    public static String updateSql = "UPDATE " + tableName + " SET " +
            nameColumn + "= ? , " +
            orderNrColumn + "= ? , " +
            mandatoryColumn + "= ? , " +
            alarmColumn + "= ? , " +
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
        return orderNrColumn;
    }

    @Override
    public String getFromClause() {
        return tableName;
    }
}
