/*
 * Defines the input table. Each row describes a named control with an enabled flag, an integer
 * type, a button label string, a min/max range, and orientation and multiselect integers.
 * DatabaseHelper creates and seeds it through createTableSql and insertSql, and the update and
 * delete strings take the row _id as their last parameter. Through TableSchema it is ordered by
 * name and shown by its type column.
 */
package alex.coffeeroasterpro.database;

public class InputTable  implements TableSchema {
    public static String idColumn = "_id";
    public static String nameColumn = "name";
    public static String enabledColumn = "enabled";
    public static String typeColumn = "type";
    public static String buttonValuesColumn = "buttonvalues";
    public static String minColumn = "min";
    public static String maxColumn = "max";
    public static String multiselectColumn = "multiselect";

    public static String orientationColumn = "orientation";
    public static String tableName = "input";
    /**
     * orientation comes before multiselect here, unlike the declarations above. Cursors read by
     * index follow this array.
     */
    public static String[] columns = new String[] {idColumn,nameColumn,enabledColumn, typeColumn,buttonValuesColumn,minColumn,maxColumn,orientationColumn,multiselectColumn};
    public static String createTableSql =  "CREATE TABLE "
            + tableName + " ("
            + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + nameColumn + " TEXT NOT NULL,"
            + enabledColumn + " INTEGER,"
            + typeColumn + " INTEGER,"
            + buttonValuesColumn + " TEXT,"
            + minColumn + " INTEGER,"
            + maxColumn + " INTEGER,"
            + orientationColumn + " INTEGER,"
            + multiselectColumn + " INTEGER"
            + " );";

    /**
     * Seven placeholders run in column order up to orientation, and multiselect is fixed at 0.
     */
    public static String insertSql = "INSERT INTO " + tableName + " ("
            + nameColumn + ","
            + enabledColumn + ","
            + typeColumn + ","
            + buttonValuesColumn + ","
            + minColumn + ","
            + maxColumn + ","
            + orientationColumn + ","
            + multiselectColumn
            + ") VALUES (?,?,?,?,?,?,?,0)";

    /**
     * Takes eight parameters with _id last. multiselect is not in the SET list, so it keeps the 0
     * written by insertSql.
     */
    public static String updateSql = "UPDATE " + tableName + " SET " +
            nameColumn + "= ? , " +
            enabledColumn + "= ? , " +
            typeColumn + "= ? , " +
            buttonValuesColumn + "= ? , " +
            minColumn + "= ? , " +
            maxColumn + "= ? , " +
            orientationColumn + "= ?  " +
            "WHERE " + idColumn + " = ? ";

    public static String deleteSql = "DELETE FROM " + tableName + " WHERE " + idColumn + " = ? ";


    @Override
    public String[] getColumns() {
        return columns;
    }

    @Override
    public String getDisplayColumn() {
        // Returns type, not name, as the display column.
        return typeColumn;
    }

    @Override
    public String getOrderColumn() {
        return nameColumn;
    }

    @Override
    public String getFromClause() {
        return tableName;
    }
}
