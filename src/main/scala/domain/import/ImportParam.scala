package domain.`import`

/**
 * One column of an installation description import.
 *
 * @param dataType     kind of value: "" (not imported), c, s, n, nb, b, d, com, expl, sandre, ms
 * @param table        table written, "" for none
 * @param columnName   column written
 * @param sandreParent field of codes_sandre the value belongs to
 * @param defaultValue type written beside the value, for the tables that hold one row per type
 * @param group        group of the columns written in one row
 * @param stringValue  value joined to a list when the cell is true
 * @param index        position of the column in the file
 */
case class ImportParam(dataType: String, table: String, columnName: String, sandreParent: Option[String] = None,
                       defaultValue: Option[Int] = None, group: Option[Int] = None, stringValue: Option[String] = None,
                       index: Option[Int] = None)
