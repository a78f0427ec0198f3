/*
 * Models one row of a per-section establishment count, parsed from SQL columns by an Anorm parser
 * and converted to and from JSON by a derived format.
 */
package dao.installation.domain.territory

import anorm.SqlParser.get
import anorm.~
import play.api.libs.json.JsPath

case class IndustrialSiteActivityStat(section: Option[String], libelle: Option[String], nbEstablishements: Option[Long])

object IndustrialSiteActivityStat {
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  implicit val format: play.api.libs.json.Format[IndustrialSiteActivityStat] = Jsonx.formatCaseClass[IndustrialSiteActivityStat]

  /**
   * Every column is read as an Option, so a SQL NULL gives None instead of a parse failure.
   */
  val parser = get[Option[String]]("section") ~ get[Option[String]]("libelle") ~ get[Option[Long]]("nb_etablissements") map {
    case section ~ libelle ~ nbEstablishements => IndustrialSiteActivityStat(section, libelle, nbEstablishements)
  }

    // Reads an Int from a top-level "id" field, separate from this case class.
    val idRead: play.api.libs.json.Reads[Int] = (JsPath \ "id").read[Int]

}
