/*
 * Maps one row of the installation table query to InstallationTableLine and gives it a JSON form.
 * Most columns are read by camelCase aliases the query must produce, such as installationType,
 * townName and statusLabel. nom, jobexecutionid, codeparcellaire, idSecteur and libelleSecteur
 * keep database-style names, so renaming an alias on either side breaks the parse.
 */
package dao.installation.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * id is the only required value; a null id fails the row, while every other column may be null.
 */
case class InstallationTableLine(id: Int, code: Option[String], installationType: Option[Int], installationTypeLabel: Option[String],
                                 name: Option[String], townCode: Option[String], townName: Option[String], x: Option[Double],
                                 y: Option[Double], projection: Option[Int], projectionLabel: Option[String], dataOrigin: Option[String],
                                 jobExecutionId: Option[Int], status: Option[Int], statusLabel: Option[String],
                                 administratorId: Option[Int], administratorName: Option[String], operatorId: Option[Int],
                                 operatorName: Option[String], internalRef: Option[String], cadastralParcel: Option[String],
                                 idSector: Option[Int], sectorLabel: Option[String])

object InstallationTableLine {
  implicit val format: Format[InstallationTableLine] = Jsonx.formatCaseClass[InstallationTableLine]

  val parser: RowParser[InstallationTableLine] =
    get[Int]("id") ~ get[Option[String]]("code") ~ get[Option[Int]]("installationType") ~ get[Option[String]]("installationTypeLabel") ~
      get[Option[String]]("nom") ~ get[Option[String]]("townCode") ~ get[Option[String]]("townName") ~ get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~ get[Option[Int]]("projection") ~ get[Option[String]]("projectionLabel") ~
      get[Option[String]]("dataOrigin") ~ get[Option[Int]]("jobexecutionid") ~ get[Option[Int]]("status") ~
      get[Option[String]]("statusLabel") ~ get[Option[Int]]("administratorId") ~ get[Option[String]]("administratorName") ~
      get[Option[Int]]("operatorId") ~ get[Option[String]]("operatorName") ~ get[Option[String]]("internalRef") ~
      get[Option[String]]("codeparcellaire") ~ get[Option[Int]]("idSecteur") ~ get[Option[String]]("libelleSecteur") map {
      // The pattern binds by position in the ~ chain, not by name: cadastralParcel is the 21st
      // value, read from codeparcellaire. Many neighbours share Option[String], so swapping two in
      // either list still compiles and silently exchanges the fields.
      case id ~ code ~ installationType ~ installationTypeLabel ~ name ~ townCode ~ townName ~ x ~ y ~ projection ~
        projectionLabel ~ dataOrigin ~ jobExecutionId ~ status ~ statusLabel ~ administratorId ~ administratorName ~ operatorId ~
        operatorName ~ internalRef ~ cadastralParcel ~ idSector ~ sectorLabel =>
        InstallationTableLine(id, code, installationType, installationTypeLabel, name, townCode, townName, x, y, projection,
          projectionLabel, dataOrigin, jobExecutionId, status, statusLabel, administratorId, administratorName, operatorId,
          operatorName, internalRef, cadastralParcel, idSector, sectorLabel)
    }
}
