/*
 * Holds one installation activity row, with a parser that maps three columns by name and a JSON
 * format for responses.
 */
package dao.installationTypes.referentials.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser}
import play.api.libs.json.Format

case class InstallationActivity(code: Option[String],
                                code2: Option[String],
                                label: Option[String])

object InstallationActivity {
  import anorm.~

  /**
   * Each column is read as Option, so SQL NULL becomes None, while a missing column name fails the
   * parse.
   */
  val parser: RowParser[InstallationActivity] = {
    SqlParser.get[Option[String]]("codeactivite") ~
      SqlParser.get[Option[String]]("codeactivitev2") ~
      SqlParser.get[Option[String]]("libelle") map {
      case code ~ code2 ~ label => InstallationActivity(code, code2, label)
    }
  }

  /**
   * JSON keys follow the field names: code, code2, label.
   */
  implicit val format : Format[InstallationActivity] = Jsonx.formatCaseClass[InstallationActivity]

}
