package com.miberen.mapapp;

/**
 * Just some constants to identify the type of column so that the DB-column can be correctly mapped to the JSON-object.
 */
public interface ColumnTypes {

    /**
     * JsonExporter.columnType picks one of these to choose the Cursor getter for a column.
     */
    enum ValueType {
        String,
        Long,
        Double
    }
}
