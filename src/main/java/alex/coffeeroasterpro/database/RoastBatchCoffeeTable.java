/*
 * Defines the link table between roast batches and coffees, where each row ties one roastbatchid
 * to one coffeeid with an amount. Its column list mixes link-table and coffee-table columns, so
 * reading it needs a query that joins coffee on coffeeid. Inserts stamp createdate, and updates
 * change only amount and the timestamp. deleteSql removes rows by batch rather than by _id.
 */
package alex.coffeeroasterpro.database;

public class RoastBatchCoffeeTable implements TableSchema {
    public static String idColumn = "_id";
    public static String roastBatchIdColumn = "roastbatchid";
    public static String coffeeIdColumn = "coffeeid";
    public static String amountColumn = "amount";
    public static String createDateColumn = "createdate";
    public static String tableName = "roastbatch2coffee";
    /**
     * All names are table-qualified. coffeeid comes first and the eight coffee details follow,
     * then the link row's own _id, roastbatchid, amount and createdate, so index 9 is
     * roastbatch2coffee._id.
     */
    public static String[] columns =
            new String[] {
                    RoastBatchCoffeeTable.tableName + "." + RoastBatchCoffeeTable.coffeeIdColumn,
                    CoffeeTable.tableName + "." + CoffeeTable.sortColumn,
                    CoffeeTable.tableName + "." + CoffeeTable.countryColumn,
                    CoffeeTable.tableName + "." + CoffeeTable.processingColumn,
                    CoffeeTable.tableName + "." + CoffeeTable.cropYearColumn,
                    CoffeeTable.tableName + "." + CoffeeTable.boughtFromColumn,
                    CoffeeTable.tableName + "." + CoffeeTable.additionalInfoColumn,
                    CoffeeTable.tableName + "." + CoffeeTable.purchaseDateColumn,
                    CoffeeTable.tableName + "." + CoffeeTable.varietalColumn,
                    RoastBatchCoffeeTable.tableName + "." + RoastBatchCoffeeTable.idColumn,
                    RoastBatchCoffeeTable.tableName + "." + RoastBatchCoffeeTable.roastBatchIdColumn,
                    RoastBatchCoffeeTable.tableName + "." + RoastBatchCoffeeTable.amountColumn,
                    RoastBatchCoffeeTable.tableName + "." + RoastBatchCoffeeTable.createDateColumn,

            };

    public static String createTableSql =  "CREATE TABLE "
            + tableName + " ("
            + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + roastBatchIdColumn + " INTEGER NOT NULL,"
            + coffeeIdColumn + " INTEGER NOT NULL,"
            + createDateColumn + " TEXT,"
            + amountColumn + " INTEGER"
            + " );";

    /**
     * Takes three parameters: roastbatchid, coffeeid and amount. createdate is set by
     * datetime('now') in between.
     */
    public static String insertSql = "INSERT INTO " + tableName + " ("
            + roastBatchIdColumn + ","
            + coffeeIdColumn + ","
            + createDateColumn + ","
            + amountColumn
            + ") VALUES (?,?,datetime('now'),?)";

    /**
     * Takes two parameters, amount and then the link row's _id. This statement never changes the
     * batch or coffee ids.
     */
    public static String updateSql = "UPDATE " + tableName + " SET " +
            amountColumn + "= ? , " +
            createDateColumn + "= datetime('now') " +
            "WHERE " + idColumn + " = ? ";

    // Deletes all coffee entries of a roast batch
    public static String deleteSql = "DELETE FROM " + tableName + " WHERE " + roastBatchIdColumn + " = ? ";


    @Override
    public String[] getColumns() {
        return columns;
    }

    @Override
    public String getDisplayColumn() {
        // Returns null, as getOrderColumn also does, so this schema names neither a display nor an
        // order column.
        return null;
    }

    @Override
    public String getOrderColumn() {
        return null;
    }

    @Override
    public String getFromClause() {
        return tableName;
    }
}
