package dao.pgsse.survey.danger.doc

import com.google.inject.ImplementedBy

import java.sql.Connection

/**
 * Guice binds this to the Anorm implementation unless another binding is given.
 */
@ImplementedBy(classOf[AnormDangerDocDao])
trait DangerDocDao {

  def getDangerDocs(idVisit: Long, idDanger: Long): Seq[DangerDoc]

  def getDangerDocsWC(idVisit: Long, idDanger: Long)(implicit c: Connection): Seq[DangerDoc]

  def updateDangerDocs(idVisit: Long, idDanger: Long, DangerDocs: Seq[DangerDoc]): Int

  /**
   * WC variants run on the caller's connection, so the caller owns commit and rollback.
   */
  def updateDangerDocsWC(idVisit: Long, idDanger: Long, DangerDocs: Seq[DangerDoc])(implicit c: Connection): Int

  /**
   * Return the DangerDoc list of a danger.
   */
  def getDangerDocsWC(idDanger: Long)(implicit c: Connection): Seq[DangerDoc]

  /**
   * Replace the DangerDoc rows of a danger
   */
  def updateDangerDocsWC(idDanger: Long, DangerDocs: Seq[DangerDoc])(implicit c: Connection): Int

  /**
   * delete the DangerDoc rows of a danger
   */
  def deleteDangerDocsWC(idDanger: Long)(implicit c: Connection): Int

}
