/*
 * Maps a row describing a document attached to an answer into AnswerDoc, and the class to and from
 * JSON.
 */
package dao.pgsse.survey.answer.doc

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * A document attached to the answer of a question in a visit.
 */
case class AnswerDoc(idSurvey: Option[Long] = None, idInstallation: Option[Long] = None, idQuestion: Option[Long] = None,
                     docName: Option[String] = None, description: Option[String] = None, idVisit: Option[Long] = None,
                     idCampaign: Option[Long] = None)

object AnswerDoc {
  implicit val format: Format[AnswerDoc] = Jsonx.formatCaseClass[AnswerDoc]

  /**
   * Declared implicit, so it is found wherever a RowParser[AnswerDoc] is required implicitly.
   * Every column is read as an Option, so a null never fails the row, but all seven columns must
   * be present.
   */
  implicit val parser: RowParser[AnswerDoc] =
    get[Option[Long]]("idenquete") ~ get[Option[Long]]("codeinstallation") ~ get[Option[Long]]("idquestionlie") ~
      get[Option[String]]("nomdocument") ~ get[Option[String]]("description") ~ get[Option[Long]]("codevisite") ~
      get[Option[Long]]("codecampagne") map {
      case idSurvey ~ idInstallation ~ idQuestion ~ docName ~ description ~ idVisit ~ idCampaign =>
        AnswerDoc(idSurvey, idInstallation, idQuestion, docName, description, idVisit, idCampaign)
    }
}
