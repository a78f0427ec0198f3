// Stand-in for the maker's installation models (not served by any registry): the columns of each
// installation kind's own table that this service reads, with a JSON format.
package fr.aquasys.daeau.installation.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

case class Installation(id: Int, code: Option[String], name: Option[String], installationType: Option[Int], townCode: Option[String])

object Installation {
  implicit val format: Format[Installation] = Json.format[Installation]
  val parser: RowParser[Installation] = get[Int]("codeinstallation") ~ get[Option[String]]("identifiant") ~
    get[Option[String]]("nom") ~ get[Option[Int]]("typeinstallation") ~ get[Option[String]]("codecommune") map {
    case id ~ code ~ name ~ installationType ~ townCode => Installation(id, code, name, installationType, townCode)
  }
}

case class InstallationNetwork(idStation: Int, section: Option[Double], length: Option[Double])

object InstallationNetwork {
  implicit val format: Format[InstallationNetwork] = Json.format[InstallationNetwork]
  val parser: RowParser[InstallationNetwork] = get[Int]("codeinstallation") ~ get[Option[Double]]("section") ~
    get[Option[Double]]("longueur") map { case id ~ section ~ length => InstallationNetwork(id, section, length) }
}

package industrialSite {

  case class IndustrialSite(idStation: Int, siret: Option[String], activityCode: Option[String])

  object IndustrialSite {
    implicit val format: Format[IndustrialSite] = Json.format[IndustrialSite]
    val parser: RowParser[IndustrialSite] = get[Int]("codeinstallation") ~ get[Option[String]]("siret") ~
      get[Option[String]]("codeactivite") map { case id ~ siret ~ activity => IndustrialSite(id, siret, activity) }
  }
}
