/*
 * Maps one database row describing a link between two stations into a case class and renders it as
 * JSON. The parser builds the value from named columns, and the implicit Writes serializes it.
 */
package dao.installation.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import play.api.libs.json.Writes

case class LinkedStation(
                          parentStationCode: String,
                          parentStationType: Int,
                          childrenStationCode: String,
                          childrenStationType: Int,
                          linkType: Option[String]
                        )

object LinkedStation {
  /**
   * The format is derived from the case class fields, so JSON keys match the field names, such as
   * parentStationCode.
   */
  implicit val linkedStationWrites: Writes[LinkedStation] = Jsonx.formatCaseClass[LinkedStation]

  val parser: RowParser[LinkedStation] = {
    // Reads idstation/typestation as the parent and idstationliee/typestationliee as the child;
    // the row fails to parse if any column is absent.
    get[String]("idstation") ~
    get[Int]("typestation") ~
    get[String]("idstationliee") ~
    get[Int]("typestationliee") ~
    get[Option[String]]("typelien") map {
      // The ~ chain is destructured in column order; a NULL typelien becomes None.
      case parentStationCode ~ parentStationType ~ childrenStationCode ~ childrenStationType ~ linkType =>
        LinkedStation(parentStationCode, parentStationType, childrenStationCode, childrenStationType, linkType)
    }
  }
}
