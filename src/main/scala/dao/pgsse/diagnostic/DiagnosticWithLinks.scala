/*
 * Maps a pgsse_diagnostics row to DiagnosticWithLinks, and the class to and from JSON. The parser
 * leaves link_forms as None for AnormDiagnosticDao.getDiagnostic to fill.
 */
package dao.pgsse.diagnostic

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import dao.pgsse.form.FormWithStats
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A phase 1 diagnostic of a survey on a collectivity, with the forms of its campaigns and their stats.
 */
case class DiagnosticWithLinks(idDiagnostic: Long, idSurvey: Long, idCollectivity: Long, idSector: Option[Long] = None,
                               idUdi: Option[Long] = None, status: Option[Long] = None, updateDate: Option[DateTime] = None,
                               updateLogin: Option[String] = None, link_forms: Option[Seq[FormWithStats]] = None)

object DiagnosticWithLinks {
  /**
   * The format covers every field, link_forms included, so a diagnostic's forms travel in the same
   * JSON object.
   */
  implicit val format: Format[DiagnosticWithLinks] = Jsonx.formatCaseClass[DiagnosticWithLinks]

  /**
   * iddiagnostic, idenquete and idcollectivite must be non-null, or the row fails to parse; the
   * other columns become None when null.
   */
  val parser: RowParser[DiagnosticWithLinks] =
    get[Long]("iddiagnostic") ~ get[Long]("idenquete") ~ get[Long]("idcollectivite") ~ get[Option[Long]]("idsecteur") ~
      get[Option[Long]]("idudi") ~ get[Option[Long]]("statut") ~ get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") map {
      case idDiagnostic ~ idSurvey ~ idCollectivity ~ idSector ~ idUdi ~ status ~ updateDate ~ updateLogin =>
        DiagnosticWithLinks(idDiagnostic, idSurvey, idCollectivity, idSector, idUdi, status, updateDate, updateLogin)
    }
}
