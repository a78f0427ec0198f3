/*
 * Carries the filters and the result rows of the network table between JSON and the database.
 * NetworkTableInput is only converted to and from JSON, and every filter defaults to None.
 * NetworkTableLine is built from a SQL row by its parser and sent back as JSON.
 */
package dao.installationTypes.network.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * Filters of the network table; an absent field does not filter.
 */
case class NetworkTableInput(city: Option[String] = None, installationType: Option[Int] = None, dataOrigin: Option[Int] = None,
                             withoutCode: Option[Boolean] = None, status: Option[Int] = None, filterIds: Option[Seq[Int]] = None,
                             searchValue: Option[String] = None, referentIds: Option[Seq[Int]] = None,
                             operatorIds: Option[Seq[Int]] = None, forceLoad: Option[Boolean] = None)

object NetworkTableInput {
  implicit val format: Format[NetworkTableInput] = Jsonx.formatCaseClass[NetworkTableInput]
}

case class NetworkTableLine(id: Int, code: Option[String], name: Option[String], udis: Option[String], material: Option[String],
                            nature: Option[String], section: Option[Double], length: Option[Double], administratorId: Option[Int],
                            administratorName: Option[String], operatorId: Option[Int], operatorName: Option[String])

object NetworkTableLine {
  implicit val format: Format[NetworkTableLine] = Jsonx.formatCaseClass[NetworkTableLine]

  /**
   * Reads the columns in field order. The query must expose id, code, nom, udis, matiere, nature,
   * section and longueur, plus the aliases administratorId, administratorName, operatorId and
   * operatorName, or parsing fails. Only id must be non-null; any other null column becomes None.
   */
  val parser: RowParser[NetworkTableLine] =
    get[Int]("id") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("udis") ~
      get[Option[String]]("matiere") ~ get[Option[String]]("nature") ~ get[Option[Double]]("section") ~
      get[Option[Double]]("longueur") ~ get[Option[Int]]("administratorId") ~ get[Option[String]]("administratorName") ~
      get[Option[Int]]("operatorId") ~ get[Option[String]]("operatorName") map {
      case id ~ code ~ name ~ udis ~ material ~ nature ~ section ~ length ~ administratorId ~ administratorName ~ operatorId ~ operatorName =>
        NetworkTableLine(id, code, name, udis, material, nature, section, length, administratorId, administratorName, operatorId, operatorName)
    }
}
