/*
 * Fourteen kinds, from Catalogs through key lists, ending with Root.
 */
package NorvaNo;

public enum MetaDataType {
	Catalogs, Schemas, Tables, Views, Procedures, Functions, Columns, Indexes, SpParameters, FunctionParameters,
	PrimaryKeys, ImportedForeignKeys, ExportedForeignKeys, Root;
}
