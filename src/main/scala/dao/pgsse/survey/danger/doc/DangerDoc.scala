/*
 * Maps a row describing a document attached to a danger into DangerDoc, and the class to and from
 * JSON.
 */
package dao.pgsse.survey.danger.doc

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * A document attached to a danger.
 */
case class DangerDoc(idSurvey: Option[Long] = None, siteType: Option[Long] = None, siteCode: Option[Long] = None,
                     idDanger: Option[Long] = None, docName: Option[String] = None, description: Option[String] = None,
                     idVisit: Option[Long] = None, idCampaign: Option[Long] = None)

object DangerDoc {
  implicit val format: Format[DangerDoc] = Jsonx.formatCaseClass[DangerDoc]

  /**
   * Every column is nullable and read as an Option. The row points to its danger through the
   * survey, site type, site code, danger, visit and campaign columns, and all eight columns must
   * exist in the result set.
   */
  val parser: RowParser[DangerDoc] =
    get[Option[Long]]("idenquete") ~ get[Option[Long]]("typesite") ~ get[Option[Long]]("codesite") ~
      get[Option[Long]]("iddanger") ~ get[Option[String]]("nomdocument") ~ get[Option[String]]("description") ~
      get[Option[Long]]("codevisite") ~ get[Option[Long]]("codecampagne") map {
      case idSurvey ~ siteType ~ siteCode ~ idDanger ~ docName ~ description ~ idVisit ~ idCampaign =>
        DangerDoc(idSurvey, siteType, siteCode, idDanger, docName, description, idVisit, idCampaign)
    }
}
