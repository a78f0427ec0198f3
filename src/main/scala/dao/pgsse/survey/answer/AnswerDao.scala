package dao.pgsse.survey.answer

import java.sql.Connection

import com.google.inject.ImplementedBy

/**
 * Provides access to Answers.
 */
@ImplementedBy(classOf[AnormAnswerDao])
trait AnswerDao {

  /**
   * Retrieve all Answers for a visit.
   *
   * @param idVisit visit ID
   */
  def getAnswers(idVisit: Long): Seq[AnswerWithLinks]

  /**
   * Retrieve all Answers for a visit.
   *
   * @param idVisit visit ID
   */
  def getAnswersWC(idVisit: Long)(implicit c: Connection): Seq[AnswerWithLinks]

  /**
   * Update Answers of a visit.
   * @param idVisit visit ID
   * @param Answers answers to save
   */
  def updateAnswers(idVisit: Long, Answers: Seq[AnswerWithLinks]): Int

  /**
   * Update Answers of a visit.
   *
   * @param idVisit visit ID
   * @param Answers answers to save
   */
  def updateAnswersWC(idVisit: Long, Answers: Seq[AnswerWithLinks])(implicit c: Connection): Int

}
