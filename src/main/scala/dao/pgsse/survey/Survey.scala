/*
 * Holds surveys and their questions, mapped from SQL rows and to and from JSON. Survey's parser
 * leaves link_questions as None; AnormSurveyDao.getSurvey fills it with the questions that match a
 * station type and an installation type.
 */
package dao.pgsse.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * A question of a survey; a null station or installation type means it applies to every type.
 */
case class Question(idQuestion: Long, idSurvey: Long, idParagraph: Option[Long], label: Option[String],
                    questionType: Option[String], stationType: Option[Long], installationType: Option[Long])

object Question {
  implicit val format: Format[Question] = Jsonx.formatCaseClass[Question]

  /**
   * idquestion and idenquete must be non-null. A null typestation or typeinstallation becomes None
   * here.
   */
  val parser: RowParser[Question] =
    get[Long]("idquestion") ~ get[Long]("idenquete") ~ get[Option[Long]]("idparagraphe") ~ get[Option[String]]("libelle") ~
      get[Option[String]]("typequestion") ~ get[Option[Long]]("typestation") ~ get[Option[Long]]("typeinstallation") map {
      case idQuestion ~ idSurvey ~ idParagraph ~ label ~ questionType ~ stationType ~ installationType =>
        Question(idQuestion, idSurvey, idParagraph, label, questionType, stationType, installationType)
    }
}

case class Survey(idSurvey: Long, title: Option[String], description: Option[String], link_questions: Option[Seq[Question]] = None)

object Survey {
  implicit val format: Format[Survey] = Jsonx.formatCaseClass[Survey]

  /**
   * Reads only the id, title and description, so the list of all surveys comes without its
   * questions.
   */
  val parser: RowParser[Survey] =
    get[Long]("idenquete") ~ get[Option[String]]("titre") ~ get[Option[String]]("description") map {
      case idSurvey ~ title ~ description => Survey(idSurvey, title, description)
    }
}
