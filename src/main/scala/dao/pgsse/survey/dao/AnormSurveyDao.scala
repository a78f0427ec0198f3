/*
 * Reads surveys and, for one survey, the questions that apply to a station type and an
 * installation type, each call on its own connection.
 */
package dao.pgsse.survey.dao

import anorm.SqlStringInterpolation
import dao.pgsse.survey.{Question, Survey}
import javax.inject.Inject
import play.api.db.Database

class AnormSurveyDao @Inject()(database: Database) extends SurveyDao {

  override def getAllSurvey: Seq[Survey] = database.withConnection { implicit c =>
    SQL"SELECT * FROM pgsse_enquetes ORDER BY idenquete".as(Survey.parser.*)
  }

  /**
   * The questions query runs only when the survey exists. With installationType None, the
   * comparison with null is never true, so only questions with a null typeinstallation are kept.
   */
  override def getSurvey(idSurvey: Long, stationType: Long, installationType: Option[Long]): Option[Survey] =
    database.withConnection { implicit c =>
      SQL"SELECT * FROM pgsse_enquetes WHERE idenquete = $idSurvey".as(Survey.parser.singleOpt).map(_.copy(link_questions = Some(
        SQL"""SELECT * FROM pgsse_questions WHERE idenquete = $idSurvey
                and (typestation is null or typestation = $stationType)
                and (typeinstallation is null or typeinstallation = $installationType)
                ORDER BY idparagraphe, idquestion""".as(Question.parser.*))))
    }
}
