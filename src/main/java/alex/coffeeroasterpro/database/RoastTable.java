/*
 * Defines the roast table and every SQL string that writes it. insertSql, insertStatusSql,
 * updateSql and updateExternalIdSql give rows recordstatus 'U'. updateStatusSql stores an
 * _idexternal value and sets recordstatus to '', and insertExternalIdSql writes a row that already
 * has an external id with '' status. DatabaseHelper uses the three ALTER strings to bring older
 * files up to the current columns. As a TableSchema it reads roasts joined to their batch and
 * roaster, labelled by batch name and ordered by roast createdate.
 */
package alex.coffeeroasterpro.database;

public  class RoastTable implements TableSchema {
    public static String idColumn = "_id";
    public static String createDateColumn = "createdate";
    public static String roastBatchIdColumn = "roastbatchid";
    public static String additionalInfoColumn = "ainfo";
    public static String nameColumn = "name";
    public static String roasterColumn = "roaster";
    public static String ambientTempColumn = "atemp";
    public static String extCoolingColumn = "extcooling";
    public static String tasteColumn = "taste";
    public static String ainfoTasteColumn = "ainfotaste";
    public static String batchSizeColumn = "batchsize";
    public static String roastDegreeColumn = "roastdegree";
    public static String measuringPointsColumn = "measuringpoints";
    public static String einBrandColumn = "einbrand";
    public static String coffeeIdColumn = "coffeeid";
    public static String roastNameColumn = "roastname";
    public static String externalIdColumn = "_idexternal";
    public static String recordStatusColumn = "recordstatus";


    public static String tableName = "roast";
    /**
     * Holds sixteen names in CREATE order up to roastname; _idexternal and recordstatus are left
     * out.
     */
    public static String[] columns = new String[] {idColumn,createDateColumn,roastBatchIdColumn, additionalInfoColumn,nameColumn,roasterColumn,ambientTempColumn,extCoolingColumn,
            tasteColumn,ainfoTasteColumn,batchSizeColumn,roastDegreeColumn,measuringPointsColumn,einBrandColumn,coffeeIdColumn,roastNameColumn};
    /**
     * Each of these three lists selects the roast's _id, createdate and roaster id, then the _id
     * and label column of one joined table. Both _id columns carry their table name, since an
     * unqualified _id would be ambiguous in a join.
     */
    public static String[] roasterJoinColumns = new String[] {RoastTable.tableName + "." + RoastTable.idColumn,RoastTable.tableName + "." + RoastTable.createDateColumn,RoastTable.tableName + "." + RoastTable.roasterColumn,
            RoasterTable.tableName + "." + RoasterTable.idColumn,RoasterTable.tableName + "." + RoasterTable.nameColumn};
    public static String[] roastBatchJoinColumns = new String[] {RoastTable.tableName + "." + RoastTable.idColumn,RoastTable.tableName + "." + RoastTable.createDateColumn,RoastTable.tableName + "." + RoastTable.roasterColumn,
            RoastBatchTable.tableName + "." + RoastBatchTable.idColumn,RoastBatchTable.tableName + "." + RoastBatchTable.nameColumn};
    public static String[] coffeeJoinColumns = new String[] {RoastTable.tableName + "." + RoastTable.idColumn,RoastTable.tableName + "." + RoastTable.createDateColumn,RoastTable.tableName + "." + RoastTable.roasterColumn,
            CoffeeTable.tableName + "." + CoffeeTable.idColumn,CoffeeTable.tableName + "." + CoffeeTable.sortColumn};
    /**
     * Holds twenty-three names that match getFromClause's join: batch fields first, then roast
     * fields, then roaster name, type and info, then coffeeid, roastname and _idexternal. For
     * example, roast._id is index 6 and roaster.name is index 17. recordstatus is not included.
     */
    public static String[] allJoinedColumns = new String[] {RoastTable.tableName + "." + RoastTable.roastBatchIdColumn,
            RoastBatchTable.tableName + "." + RoastBatchTable.nameColumn, RoastBatchTable.tableName + "." + RoastBatchTable.additionalInfoColumn, RoastBatchTable.tableName + "." + RoastBatchTable.createDateColumn, RoastTable.tableName + "." + RoastTable.createDateColumn, RoastTable.tableName + "." + RoastTable.additionalInfoColumn,
            RoastTable.tableName + "." + RoastTable.idColumn,RoastTable.tableName + "." + RoastTable.nameColumn,RoastTable.tableName + "." + RoastTable.roasterColumn,RoastTable.tableName + "." + RoastTable.ambientTempColumn,RoastTable.tableName + "." + RoastTable.extCoolingColumn,
            RoastTable.tableName + "." + RoastTable.tasteColumn,RoastTable.tableName + "." + RoastTable.ainfoTasteColumn,RoastTable.tableName + "." + RoastTable.batchSizeColumn,RoastTable.tableName + "." + RoastTable.roastDegreeColumn,
            RoastTable.tableName + "." + RoastTable.measuringPointsColumn, RoastTable.tableName + "." + RoastTable.einBrandColumn,
            RoasterTable.tableName + "." + RoasterTable.nameColumn, RoasterTable.tableName + "." + RoasterTable.typeColumn, RoasterTable.tableName + "." + RoasterTable.additionalInfoColumn,
            RoastTable.tableName + "." + RoastTable.coffeeIdColumn, RoastTable.tableName + "." + RoastTable.roastNameColumn, RoastTable.tableName + "." + RoastTable.externalIdColumn,
    };
    /**
     * Fresh installs get all eighteen columns here, including those the ALTER strings add to older
     * files.
     */
    public static String createTableSql =  "CREATE TABLE "
            + tableName + " ("
            + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + createDateColumn + " TEXT,"
            + roastBatchIdColumn + " INTEGER,"
            + additionalInfoColumn + " TEXT,"
            + nameColumn + " TEXT,"
            + roasterColumn + " INTEGER,"
            + ambientTempColumn + " INTEGER,"
            + extCoolingColumn + " INTEGER,"
            + tasteColumn + " INTEGER,"
            + ainfoTasteColumn + " TEXT,"
            + batchSizeColumn + " INTEGER,"
            + roastDegreeColumn + " INTEGER,"
            + measuringPointsColumn + " TEXT,"
            + einBrandColumn + " INTEGER,"
            + coffeeIdColumn + " INTEGER,"
            + roastNameColumn + " TEXT,"
            + externalIdColumn + " TEXT,"
            + recordStatusColumn + " STRING"
            + " );";

    /**
     * Takes fourteen parameters, roastbatchid through roastname in column order. createdate comes
     * from datetime('now') and recordstatus is the literal 'U'; _idexternal is not written, so it
     * stays null.
     */
    public static String insertSql = "INSERT INTO " + tableName + " ("
            + createDateColumn + ","
            + roastBatchIdColumn + ","
            + additionalInfoColumn + ","
            + nameColumn + ","
            + roasterColumn + ","
            + ambientTempColumn + ","
            + extCoolingColumn + ","
            + tasteColumn + ","
            + ainfoTasteColumn + ","
            + batchSizeColumn + ","
            + roastDegreeColumn + ","
            + measuringPointsColumn + ","
            + einBrandColumn + ","
            + coffeeIdColumn + ","
            + roastNameColumn + ","
            + recordStatusColumn + ""
            + " ) VALUES (datetime('now'),?,?,?,?,?,?,?,?,?,?,?,?,?,?,'U')";


    /**
     * Same as insertSql except that createdate is the first of fifteen parameters, so the caller
     * supplies the roast date.
     */
    public static String insertStatusSql = "INSERT INTO " + tableName + " ("
            + createDateColumn + ","
            + roastBatchIdColumn + ","
            + additionalInfoColumn + ","
            + nameColumn + ","
            + roasterColumn + ","
            + ambientTempColumn + ","
            + extCoolingColumn + ","
            + tasteColumn + ","
            + ainfoTasteColumn + ","
            + batchSizeColumn + ","
            + roastDegreeColumn + ","
            + measuringPointsColumn + ","
            + einBrandColumn + ","
            + coffeeIdColumn + ","
            + roastNameColumn + ","
            + recordStatusColumn + ""
            + " ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'U')";

    /**
     * Takes sixteen parameters: createdate, the fourteen roast values, then _idexternal.
     * recordstatus is written as '' rather than 'U'.
     */
    public static String insertExternalIdSql = "INSERT INTO " + tableName + " ("
            + createDateColumn + ","
            + roastBatchIdColumn + ","
            + additionalInfoColumn + ","
            + nameColumn + ","
            + roasterColumn + ","
            + ambientTempColumn + ","
            + extCoolingColumn + ","
            + tasteColumn + ","
            + ainfoTasteColumn + ","
            + batchSizeColumn + ","
            + roastDegreeColumn + ","
            + measuringPointsColumn + ","
            + einBrandColumn + ","
            + coffeeIdColumn + ","
            + roastNameColumn + ","
            + externalIdColumn + ","
            + recordStatusColumn + ""
            + " ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";

    /**
     * Takes thirteen parameters in SET order (ainfo, taste, ainfotaste, batchsize, roastdegree,
     * name, extcooling, atemp, roaster, measuringpoints, einbrand, roastname), then _id; this
     * order differs from insertSql. createdate, roastbatchid and coffeeid are untouched, and
     * recordstatus goes back to 'U'.
     */
    public static String updateSql = "UPDATE " + tableName + " SET " +
            additionalInfoColumn + "= ? , " +
            tasteColumn + "= ? , " +
            ainfoTasteColumn + "= ? , " +
            batchSizeColumn + "= ? , " +
            roastDegreeColumn + "= ? , " +
            nameColumn + "= ?  , " +
            extCoolingColumn + "= ? , " +
            ambientTempColumn + "= ? , " +
            roasterColumn + "= ? , " +
            measuringPointsColumn + "= ? , " +
            einBrandColumn + "= ? ," +
            roastNameColumn + "= ? ," +
            recordStatusColumn + "='U'  " +
            "WHERE " + idColumn + " = ? ";

    /**
     * Like updateSql, but createdate is also set from a parameter placed after measuringpoints,
     * giving fourteen parameters with _id last.
     */
    public static String updateExternalIdSql = "UPDATE " + tableName + " SET " +
            additionalInfoColumn + "= ? , " +
            tasteColumn + "= ? , " +
            ainfoTasteColumn + "= ? , " +
            batchSizeColumn + "= ? , " +
            roastDegreeColumn + "= ? , " +
            nameColumn + "= ?  , " +
            extCoolingColumn + "= ? , " +
            ambientTempColumn + "= ? , " +
            roasterColumn + "= ? , " +
            measuringPointsColumn + "= ? , " +
            createDateColumn + "= ? , " +
            einBrandColumn + "= ? ," +
            roastNameColumn + "= ? ," +
            recordStatusColumn + "='U' " +
            "WHERE " + idColumn + " = ? ";

    /**
     * Takes two parameters, the external id and then _id. recordstatus stays '' until a later
     * update through updateSql or updateExternalIdSql sets 'U' again.
     */
    public static String updateStatusSql = "UPDATE " + tableName + " SET " +
            externalIdColumn + "= ? ," +
            recordStatusColumn + "=''  " +
            "WHERE " + idColumn + " = ? ";

    public static String deleteSql = "DELETE FROM " + tableName + " WHERE " + idColumn + " = ? ";


    /**
     * Package-private; DatabaseHelper runs it only when upgrading from version 1.
     */
    static String addRoastNameSql =  "ALTER TABLE " + tableName + " ADD COLUMN " + roastNameColumn + " TEXT " ;

    /**
     * Runs when upgrading from version 1 or 2, together with addRecordStatusSql.
     */
    public static final String addExternalIdSql =  "ALTER TABLE " + tableName + " ADD COLUMN " + externalIdColumn + " TEXT " ;
    public static final String addRecordStatusSql =  "ALTER TABLE " + tableName + " ADD COLUMN " + recordStatusColumn + " STRING " ;

    @Override
    public String[] getColumns() {
        // Returns the joined list rather than columns, because getFromClause reads roast together
        // with its batch and roaster.
        return allJoinedColumns;
    }

    @Override
    public String getDisplayColumn() {
        // The label is the batch name, which is null for roasts without a batch because of the
        // left join.
        return RoastBatchTable.tableName + "." + RoastBatchTable.nameColumn;
    }

    @Override
    public String getOrderColumn() {
        return tableName + "." + createDateColumn;
    }

    @Override
    public String getFromClause() {
        // LEFT OUTER JOIN keeps roasts whose roastbatchid matches no batch and fills the batch
        // columns with null. INNER JOIN drops any roast whose roaster value matches no roaster
        // _id.
        return tableName +
                " LEFT OUTER JOIN "+ RoastBatchTable.tableName +" ON roast.roastbatchid = roastbatch._id INNER JOIN "+RoasterTable.tableName+" ON roast.roaster = roaster._id ";
    }

}
