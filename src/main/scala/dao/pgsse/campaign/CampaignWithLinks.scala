/*
 * Maps a row of the campaign query to CampaignWithLinks, and the class to and from JSON. The
 * parser leaves link_forms as None; AnormCampaignDao.getCampaign fills it.
 */
package dao.pgsse.campaign

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import dao.pgsse.form.FormWithStats
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A campaign of a diagnostic (status 1: in progress), with its forms.
 */
case class CampaignWithLinks(idCampaign: Long, idDiagnostic: Long, idSurvey: Option[Long] = None, status: Option[Long] = None,
                             startDate: Option[DateTime] = None, endDate: Option[DateTime] = None,
                             updateDate: Option[DateTime] = None, updateLogin: Option[String] = None,
                             link_forms: Option[Seq[FormWithStats]] = None)

object CampaignWithLinks {
  implicit val format: Format[CampaignWithLinks] = Jsonx.formatCaseClass[CampaignWithLinks]

  /**
   * Expects the campaign columns plus idenquete, which only the join with pgsse_diagnostics
   * provides. codecampagne and iddiagnostic must be non-null; the other columns become None when
   * null.
   */
  val parser: RowParser[CampaignWithLinks] =
    get[Long]("codecampagne") ~ get[Long]("iddiagnostic") ~ get[Option[Long]]("idenquete") ~ get[Option[Long]]("statut") ~
      get[Option[DateTime]]("datedebut") ~ get[Option[DateTime]]("datefin") ~ get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") map {
      case idCampaign ~ idDiagnostic ~ idSurvey ~ status ~ startDate ~ endDate ~ updateDate ~ updateLogin =>
        CampaignWithLinks(idCampaign, idDiagnostic, idSurvey, status, startDate, endDate, updateDate, updateLogin)
    }
}
