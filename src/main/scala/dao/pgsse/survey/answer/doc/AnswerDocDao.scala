/*
 * Contract for reading and replacing a visit's answer documents per question, bound by Guice to
 * the Anorm version; WC methods run on a caller's open Connection.
 */
package dao.pgsse.survey.answer.doc

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormAnswerDocDao])
trait AnswerDocDao {

  def getAnswerDocs(idVisit: Long, idQuestion: Long): Seq[AnswerDoc]

  def getAnswerDocsWC(idVisit: Long, idQuestion: Long)(implicit c: Connection): Seq[AnswerDoc]

  def updateAnswerDocs(idVisit: Long, idQuestion: Long, AnswerDocs: Seq[AnswerDoc]): Int

  def updateAnswerDocsWC(idVisit: Long, idQuestion: Long, AnswerDocs: Seq[AnswerDoc])(implicit c: Connection): Int
}
