/*
 * Describes one analysis result tied to an installation, built from SQL rows with Anorm and
 * written out as JSON by Play. The companion's row parser reads named database columns into the
 * case class, and its implicit Writes serialises it.
 */
package dao.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Writes

/**
 * Every field is an Option, so a NULL column yields None instead of failing the row.
 */
case class InstallationConventionsAnalysis(siret: Option[String],
                                           name: Option[String],
                                           analysisDate: Option[DateTime],
                                           result: Option[Float],
                                           parameterCode: Option[String],
                                           label: Option[String],
                                           unitCode: Option[String],
                                           analysisComment: Option[String],
                                           stationId: Option[String],
                                           stepName: Option[String]
                                          )

object InstallationConventionsAnalysis {
  /**
   * Derived by the Jsonx macro, so JSON keys follow the Scala field names, not the column names.
   */
  implicit val installationConventionsAnalysis: Writes[InstallationConventionsAnalysis] = Jsonx.formatCaseClass[InstallationConventionsAnalysis]

  val parser: RowParser[InstallationConventionsAnalysis] = {
      // Columns are looked up by name, so the query must return exactly these labels, such as
      // "nom" and "libellelong"; a missing column fails the parse.
      get[Option[String]]("siret") ~
      get[Option[String]]("nom") ~
      get[Option[DateTime]]("dateanalyse") ~
      get[Option[Float]]("resultat") ~
      get[Option[String]]("codeparametre") ~
      get[Option[String]]("libellelong") ~
      get[Option[String]]("codeunite") ~
      get[Option[String]]("commentaireanalyse") ~
      get[Option[String]]("idstation") ~
      get[Option[String]]("stepnom") map {
      // Fields bind by position in the ~ chain, so swapping two String columns here would still
      // compile but fill the wrong fields.
      case siret ~ name ~ analysisDate ~ result ~ parameterCode ~ label ~ unitCode ~ analysisComment ~ stationId ~ stepName =>
        InstallationConventionsAnalysis(siret, name, analysisDate, result, parameterCode, label, unitCode, analysisComment, stationId, stepName)
    }
  }
}
