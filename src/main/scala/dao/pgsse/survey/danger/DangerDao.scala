/*
 * Declares the data access contract for dangers: reading a visit's dangers with their links,
 * reading dangers by site and situation date, and updating a visit's dangers.
 */
package dao.pgsse.survey.danger

import com.google.inject.ImplementedBy

/**
 * Binds AnormDangerDao when no other binding is given.
 */
@ImplementedBy(classOf[AnormDangerDao])
trait DangerDao {
  def getDangers(idVisit: Long): Seq[DangerWithLinks]

  /**
   * Unlike getDangers, this variant runs on the caller's implicit connection, so several calls can
   * share one connection.
   */
  def getDangersWC(idVisit: Long)(implicit c: java.sql.Connection): Seq[DangerWithLinks]

  /**
   * Returns dangers without their linked documents.
   */
  def getDangersWC(siteCode: Long, siteType: Long, situationDate: org.joda.time.DateTime)(implicit c: java.sql.Connection): Seq[Danger]

  def updateDangers(idVisit: Long, visitDate: Option[org.joda.time.DateTime], Dangers: Seq[DangerWithLinks]): Int

  /**
   * Like updateDangers, but runs on the caller's implicit connection.
   */
  def updateDangersWC(idVisit: Long, visitDate: Option[org.joda.time.DateTime], Dangers: Seq[DangerWithLinks])(implicit c: java.sql.Connection): Int

}
