/*
 * Common view of a table: selected columns, label column, sort column and FROM text.
 */
package alex.coffeeroasterpro.database;

public interface TableSchema {
    public String[] getColumns();
    public String getDisplayColumn();
    public String getOrderColumn();
    public String getFromClause();
}
