/*
 * Maps a form row, extended with its answer and danger counts, to FormWithStats, and the class to
 * and from JSON. It is the form summary that campaigns and diagnostics carry.
 */
package dao.pgsse.form

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A form (the visit of one site in a campaign) with the number of its answers and dangers.
 */
case class FormWithStats(idVisit: Long, idCampaign: Long, idSurvey: Option[Long], siteType: Long, siteCode: Long,
                         formDate: Option[DateTime] = None, status: Option[Long] = None,
                         updateDate: Option[DateTime] = None, updateLogin: Option[String] = None,
                         nbAnswers: Long = 0, nbDangers: Long = 0)

object FormWithStats {
  implicit val format: Format[FormWithStats] = Jsonx.formatCaseClass[FormWithStats]

  /**
   * Needs the aliased count columns nbreponses and nbdangers beside the form columns, and only the
   * query of AnormFormDao.getFormWithStatsWC provides them. count(*) is never null, so both counts
   * are read as plain Long.
   */
  val parser: RowParser[FormWithStats] =
    get[Long]("codevisite") ~ get[Long]("codecampagne") ~ get[Option[Long]]("idenquete") ~ get[Long]("typesite") ~
      get[Long]("codesite") ~ get[Option[DateTime]]("dateformulaire") ~ get[Option[Long]]("statut") ~
      get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") ~ get[Long]("nbreponses") ~ get[Long]("nbdangers") map {
      case idVisit ~ idCampaign ~ idSurvey ~ siteType ~ siteCode ~ formDate ~ status ~ updateDate ~ updateLogin ~ nbAnswers ~ nbDangers =>
        FormWithStats(idVisit, idCampaign, idSurvey, siteType, siteCode, formDate, status, updateDate, updateLogin, nbAnswers, nbDangers)
    }
}
