/*
 * Pairs one survey answer with its optional linked documents and gives the pair a JSON format; the
 * secondary constructor builds it from an Answer, and the companion's implicit Format reads and
 * writes it.
 */
package dao.pgsse.survey.answer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import dao.pgsse.survey.answer.doc.AnswerDoc
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class AnswerWithLinks(recipientCode: Option[Long] = None, recipientType: Option[Long] = None, idQuestion: Option[Long] = None, answerLong: Option[Long] = None, answerDate: Option[DateTime] = None, answerText: Option[String] = None, answerMultiChoice: Option[String] = None, idSurvey: Option[Long] = None, answerBool: Option[Boolean] = None, idParagraph: Option[Long] = None, idVisit: Option[Long] = None, idCampaign: Option[Long] = None, link_documents: Option[Seq[AnswerDoc]] = None) {
  /**
   * Copies the twelve answer fields by position, so reordering the primary parameters would
   * silently swap values of the same type.
   */
  def this(answer: Answer, link_documents: Option[Seq[AnswerDoc]]) {
  this(answer.recipientCode, answer.recipientType, answer.idQuestion, answer.answerLong, answer.answerDate, answer.answerText, answer.answerMultiChoice, answer.idSurvey, answer.answerBool, answer.idParagraph, answer.idVisit, answer.idCampaign, link_documents)
}
}

object AnswerWithLinks {
  /**
   * Jsonx derives this from the case class fields, all of which are Options.
   */
  implicit val format: Format[AnswerWithLinks] = Jsonx.formatCaseClass[AnswerWithLinks]
}
