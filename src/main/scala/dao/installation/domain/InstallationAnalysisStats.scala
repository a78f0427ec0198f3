/*
 * Turns the grouped rows of the per-parameter analysis statistics query into
 * InstallationAnalysisStats and gives them a JSON form.
 */
package dao.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The analyses of one parameter of an installation: their number and their first and last dates.
 */
case class InstallationAnalysisStats(parameterCode: String, parameterName: Option[String], nbAnalysis: Long,
                                     firstDate: Option[DateTime], lastDate: Option[DateTime])

object InstallationAnalysisStats {
  implicit val format: Format[InstallationAnalysisStats] = Jsonx.formatCaseClass[InstallationAnalysisStats]

  val parser: RowParser[InstallationAnalysisStats] =
    // Columns are read by the aliases of that query (nbanalyses, datedebut, datefin).
    // codeparametre is a plain String, so a null code fails the row, while nom stays optional for
    // codes missing from analyses_parametres.
    get[String]("codeparametre") ~ get[Option[String]]("nom") ~ get[Long]("nbanalyses") ~ get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") map {
      case parameterCode ~ parameterName ~ nbAnalysis ~ firstDate ~ lastDate =>
        InstallationAnalysisStats(parameterCode, parameterName, nbAnalysis, firstDate, lastDate)
    }
}
