/*
 * Maps a pgsse_formulaires row to FormWithLinks, and the class to and from JSON. The parser leaves
 * both link lists as None, and AnormFormDao.getForm fills them with the form's answers and
 * dangers.
 */
package dao.pgsse.form

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import dao.pgsse.survey.answer.AnswerWithLinks
import dao.pgsse.survey.danger.DangerWithLinks
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A form (the visit of one site in a campaign) with its answers and dangers.
 */
case class FormWithLinks(idVisit: Long, idCampaign: Long, idSurvey: Option[Long], siteType: Long, siteCode: Long,
                         formDate: Option[DateTime] = None, status: Option[Long] = None,
                         updateDate: Option[DateTime] = None, updateLogin: Option[String] = None,
                         link_answers: Option[Seq[AnswerWithLinks]] = None, link_dangers: Option[Seq[DangerWithLinks]] = None)

object FormWithLinks {
  implicit val format: Format[FormWithLinks] = Jsonx.formatCaseClass[FormWithLinks]

  /**
   * codevisite, codecampagne, typesite and codesite must be non-null, or the row fails to parse.
   * idenquete, dateformulaire, statut, datemaj and loginmaj become None when null.
   */
  val parser: RowParser[FormWithLinks] =
    get[Long]("codevisite") ~ get[Long]("codecampagne") ~ get[Option[Long]]("idenquete") ~ get[Long]("typesite") ~
      get[Long]("codesite") ~ get[Option[DateTime]]("dateformulaire") ~ get[Option[Long]]("statut") ~
      get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") map {
      case idVisit ~ idCampaign ~ idSurvey ~ siteType ~ siteCode ~ formDate ~ status ~ updateDate ~ updateLogin =>
        FormWithLinks(idVisit, idCampaign, idSurvey, siteType, siteCode, formDate, status, updateDate, updateLogin)
    }
}
