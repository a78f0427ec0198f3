/*
 * Models one survey answer as a case class whose fields are all optional, and gives its companion
 * a Play JSON format built by Jsonx and an Anorm row parser that reads twelve columns by position,
 * in constructor order.
 */
package dao.pgsse.survey.answer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{~, RowParser}
import anorm.JodaParameterMetaData._
import anorm.SqlParser.get
import play.api.libs.json.Format
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime

case class Answer(recipientCode: Option[Long] = None,
                  recipientType: Option[Long] = None,
                  idQuestion: Option[Long] = None,
                  answerLong: Option[Long] = None,
                  answerDate: Option[DateTime] = None,
                  answerText: Option[String] = None,
                  answerMultiChoice: Option[String] = None,
                  idSurvey: Option[Long] = None,
                  answerBool: Option[Boolean] = None,
                  idParagraph: Option[Long] = None,
                  idVisit: Option[Long] = None,
                  idCampaign: Option[Long] = None)

object Answer {
  implicit val format: Format[Answer] = Jsonx.formatCaseClass[Answer]
  implicit val parser: RowParser[Answer] = {
    // Anorm column indices start at 1, so a query must select exactly these columns in this order;
    // a NULL in any column becomes None rather than failing.
    get[Option[Long]](1) ~
    get[Option[Long]](2) ~
    get[Option[Long]](3) ~
    get[Option[Long]](4) ~
    get[Option[DateTime]](5) ~
    get[Option[String]](6) ~
    get[Option[String]](7) ~
    get[Option[Long]](8) ~
    get[Option[Boolean]](9) ~
    get[Option[Long]](10) ~
    get[Option[Long]](11) ~
    get[Option[Long]](12) map {
      // The nested ~ pairs are unpacked left to right, so each value lands in the constructor slot
      // matching its column.
      case recipientCode~recipientType~idQuestion~answerLong~answerDate~answerText~answerMultiChoice~idSurvey~answerBool~idParagraph~idVisit~idCampaign =>
        Answer(recipientCode, recipientType, idQuestion, answerLong, answerDate, answerText, answerMultiChoice, idSurvey, answerBool,
          idParagraph, idVisit, idCampaign)
    }
  }
}
