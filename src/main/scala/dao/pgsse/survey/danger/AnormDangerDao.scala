package dao.pgsse.survey.danger

import anorm.SqlParser._
import anorm._
import dao.pgsse.survey.danger.doc.DangerDocDao
import javax.inject.Inject
import play.api.db.Database

class AnormDangerDao @Inject()(implicit database: Database,
                               DangerDocDao: DangerDocDao) extends DangerDao {

  /**
    * Get a list of Dangers
 *
    * @param idVisit Required Danger's visit
    * @return The list of Danger
    */
  override def getDangers(idVisit: Long): Seq[DangerWithLinks] = database.withConnection {
    implicit c => getDangersWC(idVisit)
  }

  override def getDangersWC(idVisit: Long)(implicit c: java.sql.Connection): Seq[DangerWithLinks] = {
    val dangers: Seq[Danger] = SQL"SELECT * FROM pgsse_dangers WHERE codevisite=$idVisit".as(Danger.parser.*)
    dangers.map{ danger =>
      // Throws if a stored row has no id.
      DangerWithLinks(danger, Some(DangerDocDao.getDangerDocsWC(idVisit, danger.idDanger.get)))
    }
  }

  /**
    * Get a list of danger ongoing on a site
 *
    * @param siteCode Required site's code to filter
    * @param siteType Required site's type to filter
    * @param situationDate Date of the situation to compare dates and filter
    * @param c SQL Connection
    * @return The list of Danger
    */
  def getDangersWC(siteCode: Long, siteType: Long, situationDate: org.joda.time.DateTime)(implicit c: java.sql.Connection): Seq[Danger] = {
    val date = situationDate.toDate
    // Both bounds are strict: a danger defined exactly at the date, or resolved exactly then, is
    // left out.
    SQL"""SELECT * FROM pgsse_dangers WHERE codesite=$siteCode and typesite=$siteType and datedefinition < $date and (dateresolution is null or dateresolution > $date)""".as(Danger.parser.*)
  }

  /* Update the full danger list of a visit */
  override def updateDangers(idVisit: Long, visitDate: Option[org.joda.time.DateTime], Dangers: Seq[DangerWithLinks]): Int = database.withTransaction { implicit c =>
    // Runs in one transaction, so the delete and inserts commit or roll back together.
    updateDangersWC(idVisit, visitDate, Dangers)
  }

  /* Update the full danger list of a visit */
  override def updateDangersWC(idVisit: Long, visitDate: Option[org.joda.time.DateTime], Dangers: Seq[DangerWithLinks])(implicit c: java.sql.Connection): Int = {

    // Replaces the visit's whole list: deletes every stored danger first, then inserts each given
    // one. The result adds deleted rows, inserted rows and document-update counts. The table lock,
    // held until the transaction ends, keeps two saves from reading the same max(iddanger).
    SQL"LOCK TABLE pgsse_dangers IN SHARE ROW EXCLUSIVE MODE".execute()
    SQL"""DELETE FROM pgsse_dangers WHERE codevisite = $idVisit""".executeUpdate() + Dangers.map{ danger =>

      // A missing or negative id gets max(iddanger) over the whole table plus one, or 1 on an
      // empty table. It is read per danger, so each one sees the rows inserted before it.
      val idDanger = if(danger.idDanger.getOrElse(-1L) < 0){
        SQL"select coalesce(max(iddanger),0) from pgsse_dangers".as(long("coalesce").single) + 1
      } else danger.idDanger.get

      // Falls back to the visit date; if both are absent, datedefinition is stored as null.
      val dangerDate = (if(!danger.definitionDate.isDefined) visitDate else danger.definitionDate).map{_.toDate}

      SQL"""INSERT INTO pgsse_dangers (iddanger, idenquete, typesite, codesite, typelexique, situationdangereuse,
                                                commentaire, codevisite, codecampagne, idquestionlie, idparagraphlie, datedefinition)
                    VALUES (
                        $idDanger,
                        ${danger.idSurvey},
                        ${danger.siteType},
                        ${danger.siteCode},
                        ${danger.lexiconType},
                        ${danger.dangerousSituation},
                        ${danger.comment},
                        $idVisit,
                        ${danger.idCampaign},
                        ${danger.idLinkedQuestion},
                        ${danger.idLinkedParagraph},
                        $dangerDate
                    )""".executeUpdate() + danger.link_documents.map{DangerDocDao.updateDangerDocsWC(idVisit, idDanger, _)}.getOrElse(0)
    }.sum
  }
}
