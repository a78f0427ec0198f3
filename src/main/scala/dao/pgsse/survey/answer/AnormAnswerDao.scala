/*
 * Stores and loads the answers of a visit in the pgsse_reponses table with Anorm, and attaches
 * each answer's documents through AnswerDocDao. Each plain method opens its own connection or
 * transaction and delegates to its WC twin, which takes an implicit Connection so that a caller
 * can run it inside an outer transaction.
 */
package dao.pgsse.survey.answer

import java.sql.Connection
import javax.inject.Inject

import anorm._
import dao.pgsse.survey.answer.doc.AnswerDocDao
import play.api.db.Database

class AnormAnswerDao @Inject()(implicit database: Database, AnswerDocDao: AnswerDocDao) extends AnswerDao {

  override def getAnswers(idVisit: Long): Seq[AnswerWithLinks] = {
    database.withConnection { implicit c => getAnswersWC(idVisit) }
  }

  override def getAnswersWC(idVisit: Long)(implicit c: Connection): Seq[AnswerWithLinks] = {
    val answers = SQL"SELECT * FROM pgsse_reponses WHERE codevisite=$idVisit"
      .as(Answer.parser.*)
    answers.map {
      // An answer with no idQuestion gets Some(Nil) rather than None, because its documents are
      // looked up by visit and question.
      answer => new AnswerWithLinks(answer, Some(
        if (answer.idQuestion.isDefined)
          AnswerDocDao.getAnswerDocsWC(idVisit, answer.idQuestion.get)
        else Nil
      ))
    }
  }

  override def updateAnswers(idVisit: Long, Answers: Seq[AnswerWithLinks]): Int = {
    // A transaction keeps the delete and the re-inserts together, so a failed insert also undoes
    // the delete.
    database.withTransaction { implicit c => updateAnswersWC(idVisit, Answers) }
  }

  override def updateAnswersWC(idVisit: Long, Answers: Seq[AnswerWithLinks])(implicit c: Connection): Int = {
    // Replaces rather than merges. The total sums deleted rows, inserted rows and document
    // updates, so replacing 3 old rows with 2 documentless answers returns 5.
    SQL"DELETE FROM pgsse_reponses WHERE codevisite = $idVisit".executeUpdate() + Answers.map {
      Answer =>
        SQL"""INSERT INTO pgsse_reponses (codedestinataire, typedestinataire, idquestion, reponselong, reponsedate, reponsetext,
                                                    reponsechoixmultiple, idenquete, reponseboolean, idparagraphe, codevisite, codecampagne)
                    VALUES (
                        ${Answer.recipientCode},
                        ${Answer.recipientType},
                        ${Answer.idQuestion},
                        ${Answer.answerLong},
                        ${Answer.answerDate.map(_.toDate)},
                        ${Answer.answerText},
                        ${Answer.answerMultiChoice},
                        ${Answer.idSurvey},
                        ${Answer.answerBool},
                        ${Answer.idParagraph},
                        $idVisit,
                        ${Answer.idCampaign}
                    )""".executeUpdate() +
          (if (Answer.idQuestion.isDefined)
            Answer.link_documents.map(AnswerDocDao.updateAnswerDocsWC(idVisit, Answer.idQuestion.get, _)).getOrElse(0)
          else 0)
    }.sum
  }

}
