/*
 * Defines the coffee table: a required sort name plus origin, processing, crop year, seller,
 * notes, purchase date and varietal, with createdate stamped by SQLite. The insert, update and
 * delete strings run with positional parameters. The TableSchema methods expose the column list,
 * sort as the display column and createdate for ordering. RoastBatchCoffeeTable and RoastTable
 * reuse its column names, qualified with the coffee table name, in their join lists.
 */
package alex.coffeeroasterpro.database;

public class CoffeeTable  implements TableSchema {
    public static String idColumn = "_id";
    public static String sortColumn = "sort";
    public static String countryColumn = "country";
    public static String processingColumn = "processing";
    public static String cropYearColumn = "cropyear";
    public static String boughtFromColumn = "boughtfrom";
    public static String additionalInfoColumn = "ainfo";
    public static String createDateColumn = "createdate";
    public static String purchaseDateColumn = "purchasedate";
    public static String varietalColumn = "varietal";
    public static String tableName = "coffee";
    /**
     * createdate is left out of this list, so it is not read back through getColumns, though
     * getOrderColumn still names it for sorting.
     */
    public static String[] columns = new String[] {idColumn,sortColumn,countryColumn, processingColumn,cropYearColumn,boughtFromColumn,additionalInfoColumn,purchaseDateColumn,varietalColumn};
    public static String createTableSql =  "CREATE TABLE "
            + tableName + " ("
            + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + sortColumn + " TEXT NOT NULL,"
            + countryColumn + " TEXT,"
            + processingColumn + " INTEGER,"
            + cropYearColumn + " INTEGER,"
            + boughtFromColumn + " TEXT,"
            + additionalInfoColumn + " TEXT,"
            + createDateColumn + " TEXT,"
            + purchaseDateColumn + " TEXT,"
            + varietalColumn + " TEXT"
            + " );";

    /**
     * Eight placeholders are bound as sort, country, processing, cropyear, boughtfrom, ainfo,
     * purchasedate and varietal. createdate sits between them as datetime('now'), so the seventh
     * bound value goes to purchasedate.
     */
    public static String insertSql = "INSERT INTO " + tableName + " ("
            + sortColumn + ","
            + countryColumn + ","
            + processingColumn + ","
            + cropYearColumn + ","
            + boughtFromColumn + ","
            + additionalInfoColumn + ","
            + createDateColumn + ","
            + purchaseDateColumn + ","
            + varietalColumn
            + ") VALUES (?,?,?,?,?,?,datetime('now'),?,?)";

    /**
     * Takes nine parameters: the eight data values in insert order, then _id. createdate is reset
     * to now on every update.
     */
    public static String updateSql = "UPDATE " + tableName + " SET " +
            sortColumn + "= ? , " +
            countryColumn + "= ? , " +
            processingColumn + "= ? , " +
            cropYearColumn + "= ? , " +
            boughtFromColumn + "= ? , " +
            additionalInfoColumn + "= ? , " +
            createDateColumn + "= datetime('now') , " +
            purchaseDateColumn + "= ? , " +
            varietalColumn + "= ?  " +
            "WHERE " + idColumn + " = ? ";

    public static String deleteSql = "DELETE FROM " + tableName + " WHERE " + idColumn + " = ? ";


    @Override
    public String[] getColumns() {
        return columns;
    }

    @Override
    public String getDisplayColumn() {
        return sortColumn;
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
