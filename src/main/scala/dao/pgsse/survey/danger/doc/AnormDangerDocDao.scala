/*
 * Reads and replaces rows of pgsse_dangers_doc with Anorm, keyed by visit and danger or by danger
 * alone. The methods without the WC suffix take a connection or transaction from the injected
 * Database and hand off to the WC variants, which run on a connection the caller supplies. Updates
 * delete the matching rows, then insert one row per given doc, and return the summed affected-row
 * counts.
 */
package dao.pgsse.survey.danger.doc

import anorm.SqlStringInterpolation
import javax.inject.Inject
import java.sql.Connection
import play.api.db.Database

case class AnormDangerDocDao @Inject()(database: Database) extends DangerDocDao {

  override def getDangerDocs(idVisit: Long, idDanger: Long): Seq[DangerDoc] =
    database.withConnection(implicit c => getDangerDocsWC(idVisit, idDanger))

  override def getDangerDocsWC(idVisit: Long, idDanger: Long)(implicit c: Connection): Seq[DangerDoc] =
    SQL"SELECT * FROM pgsse_dangers_doc WHERE codevisite = $idVisit and iddanger = $idDanger"
      .as(DangerDoc.parser.*)

  override def updateDangerDocs(idVisit: Long, idDanger: Long, DangerDocs: Seq[DangerDoc]): Int =
    // The delete and the inserts share one transaction, so an insert that throws also rolls back
    // the delete.
    database.withTransaction(implicit c => updateDangerDocsWC(idVisit, idDanger, DangerDocs))

  override def updateDangerDocsWC(idVisit: Long, idDanger: Long, DangerDocs: Seq[DangerDoc])(implicit c: Connection): Int =
    // The delete runs even for an empty sequence, which clears the rows. Example: 2 old rows
    // deleted and 3 docs inserted returns 5.
    SQL"DELETE FROM pgsse_dangers_doc WHERE codevisite = $idVisit and iddanger = $idDanger".executeUpdate() +
    DangerDocs.map(doc =>
      SQL"""INSERT INTO pgsse_dangers_doc (idenquete, typesite, codesite, iddanger, nomdocument, description, codevisite, codecampagne)
                    VALUES (
                        ${doc.idSurvey},
                        ${doc.siteType},
                        ${doc.siteCode},
                        $idDanger,
                        ${doc.docName},
                        ${doc.description},
                        $idVisit,
                        ${doc.idCampaign}
                )"""
        .executeUpdate()
    ).sum

  /**
   * Return the DangerDoc list of a danger.
   */
  override def getDangerDocsWC(idDanger: Long)(implicit c: Connection): Seq[DangerDoc] =
    // This filters by danger only, so it returns rows from every visit.
    SQL"SELECT * FROM pgsse_dangers_doc WHERE iddanger = $idDanger".as(DangerDoc.parser.*)

  /**
   * Replace the DangerDoc rows of a danger
   */
  override def updateDangerDocsWC(idDanger: Long, DangerDocs: Seq[DangerDoc])(implicit c: Connection): Int =
    // The delete runs only when at least one doc is given, so an empty sequence leaves the rows in
    // place and returns 0. The inserts leave out the survey, visit and campaign columns.
    DangerDocs.headOption.map(_ =>
      SQL"delete from pgsse_dangers_doc where idDanger = $idDanger"
        .executeUpdate()
    ).getOrElse(0) +
    DangerDocs.map(e =>
        SQL"""INSERT INTO pgsse_dangers_doc (typesite, codesite, iddanger, nomdocument, description)
                VALUES (
                    ${e.siteType},
                    ${e.siteCode},
                    $idDanger,
                    ${e.docName},
                    ${e.description}
            )"""
          .executeUpdate()
    ).sum

  /**
   * delete the DangerDoc rows of a danger
   */
  override def deleteDangerDocsWC(idDanger: Long)(implicit c: Connection): Int =
    // Returns the number of rows deleted.
    SQL"delete from pgsse_dangers_doc where idDanger = $idDanger".executeUpdate()

}
