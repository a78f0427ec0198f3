// Stand-in for the maker's model of a code of the codes_sandre referential (not served by any registry).
package fr.aquasys.daeau.referentials.sandreCode.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

case class SandreCode(field: String, code: Int, name: Option[String], reference: Option[String])

object SandreCode {
  implicit val format: Format[SandreCode] = Json.format[SandreCode]

  val parser: RowParser[SandreCode] =
    get[String]("champ") ~ get[Int]("code") ~ get[Option[String]]("libelle") ~ get[Option[String]]("codereference") map {
      case field ~ code ~ name ~ reference => SandreCode(field, code, name, reference)
    }
}
