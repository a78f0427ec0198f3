/*
 * Reads and replaces the pgsse_reponses_doc rows for one visit and question using Anorm SQL on a
 * Play Database, mapping rows to AnswerDoc with the imported parser. Each plain method obtains its
 * own connection and delegates to its WC variant, which runs on a caller-supplied implicit
 * Connection so other calls can share it.
 */
package dao.pgsse.survey.answer.doc

import java.sql.Connection

import anorm.SqlStringInterpolation
import javax.inject.Inject
import play.api.db.Database

class AnormAnswerDocDao @Inject()(implicit database: Database) extends AnswerDocDao {

  import dao.pgsse.survey.answer.doc.AnswerDoc.parser

  override def getAnswerDocs(idVisit: Long, idQuestion: Long): Seq[AnswerDoc] = {
    database.withConnection { implicit c =>
      getAnswerDocsWC(idVisit, idQuestion)
    }
  }

  override def getAnswerDocsWC(idVisit: Long, idQuestion: Long)(implicit c: Connection): Seq[AnswerDoc] = {
    // Returns an empty Seq when no rows match.
    SQL"SELECT * FROM pgsse_reponses_doc WHERE codevisite = $idVisit and idquestionlie = $idQuestion".as(parser.*)

  }

  override def updateAnswerDocs(idVisit: Long, idQuestion: Long, AnswerDocs: Seq[AnswerDoc]): Int = {
    // A transaction makes the delete and all inserts commit or roll back together.
    database.withTransaction { implicit c =>
      updateAnswerDocsWC(idVisit, idQuestion, AnswerDocs)
    }
  }

  // Replaces all documents of the visit and question: deletes the existing rows, then inserts the given ones
  override def updateAnswerDocsWC(idVisit: Long, idQuestion: Long, AnswerDocs: Seq[AnswerDoc])(implicit c: Connection): Int = {
    // Returns deleted plus inserted row counts; e.g. 2 old and 3 new docs give 5.
    SQL"DELETE FROM pgsse_reponses_doc WHERE codevisite = $idVisit and idquestionlie = $idQuestion".executeUpdate() +
      AnswerDocs.map( answerDoc => {
        // The visit and question come from the arguments, not from answerDoc.
        SQL"""INSERT INTO pgsse_reponses_doc (idenquete, codeinstallation, idquestionlie, nomdocument, description, codevisite, codecampagne)
                    VALUES (
                        ${answerDoc.idSurvey},
                        ${answerDoc.idInstallation},
                        $idQuestion,
                        ${answerDoc.docName},
                        ${answerDoc.description},
                        $idVisit,
                        ${answerDoc.idCampaign}
                )""".executeUpdate()
      }
      ).sum
  }


}
