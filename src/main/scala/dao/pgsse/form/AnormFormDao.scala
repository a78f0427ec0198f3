/*
 * Reads and writes survey forms, each of which is the visit of one site in a campaign. getForm and
 * updateForm hand the answers and dangers to AnswerDao and DangerDao, on their own connection or
 * transaction. getFormWithStatsWC instead takes the caller's connection, so the campaign and
 * diagnostic DAOs can attach forms inside their own queries.
 */
package dao.pgsse.form

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.pgsse.survey.answer.AnswerDao
import dao.pgsse.survey.danger.DangerDao
import javax.inject.Inject
import play.api.db.Database

class AnormFormDao @Inject()(database: Database, answerDao: AnswerDao, dangerDao: DangerDao) extends FormDao {

  /**
   * Uses single, so an unknown form id throws instead of giving None.
   */
  override def getForm(idForm: Long): FormWithLinks = database.withConnection { implicit c =>
    SQL"SELECT * FROM pgsse_formulaires WHERE codevisite = $idForm".as(FormWithLinks.parser.single)
      .copy(link_answers = Some(answerDao.getAnswersWC(idForm)), link_dangers = Some(dangerDao.getDangersWC(idForm)))
  }

  /**
   * Writes the form, then replaces its answers and its dangers (dated by the form's date), in one transaction.
   */
  override def updateForm(user: String, form: FormWithLinks): Int = database.withTransaction { implicit c =>
    // The result adds the form's update count to whatever the answer and danger calls return, and
    // a missing list is passed as Nil. An exception in any of the three writes rolls all of them
    // back with the transaction.
    SQL"""UPDATE pgsse_formulaires SET dateformulaire = ${form.formDate.map(_.toDate)}, statut = ${form.status},
            datemaj = now(), loginmaj = $user WHERE codevisite = ${form.idVisit}""".executeUpdate() +
      answerDao.updateAnswersWC(form.idVisit, form.link_answers.getOrElse(Nil)) +
      dangerDao.updateDangersWC(form.idVisit, form.formDate, form.link_dangers.getOrElse(Nil))
  }

  override def deleteForm(idForm: Long): Int = database.withConnection { implicit c =>
    SQL"DELETE FROM pgsse_formulaires WHERE codevisite = $idForm".executeUpdate()
  }

  /**
   * Counts the answers and dangers of each form with correlated subqueries, and reaches the
   * diagnostic through the form's campaign.
   */
  override def getFormWithStatsWC(idDiagnostic: Long)(implicit c: Connection): Seq[FormWithStats] =
    SQL"""SELECT f.*,
            (SELECT count(*) FROM pgsse_reponses r WHERE r.codevisite = f.codevisite) nbreponses,
            (SELECT count(*) FROM pgsse_dangers d WHERE d.codevisite = f.codevisite) nbdangers
          FROM pgsse_formulaires f INNER JOIN pgsse_campagnes camp ON camp.codecampagne = f.codecampagne
          WHERE camp.iddiagnostic = $idDiagnostic ORDER BY f.codevisite""".as(FormWithStats.parser.*)

  /**
   * @return the id of the new form
   */
  override def createForm(user: String, form: FormWithStats): Int = database.withConnection { implicit c =>
    // The argument's idVisit, nbAnswers and nbDangers are not written; the database generates
    // codevisite.
    SQL"""INSERT INTO pgsse_formulaires (codecampagne, idenquete, typesite, codesite, dateformulaire, statut, datemaj, loginmaj)
            VALUES (${form.idCampaign}, ${form.idSurvey}, ${form.siteType}, ${form.siteCode}, ${form.formDate.map(_.toDate)}, ${form.status},
            now(), $user) RETURNING codevisite""".as(scalar[Int].single)
  }
}
