package dao.pgsse.survey.dao

import com.google.inject.ImplementedBy
import dao.pgsse.survey.{Question, Survey}

/**
 * Provides access to the surveys.
 */
@ImplementedBy(classOf[AnormSurveyDao])
trait SurveyDao {

  def getAllSurvey: Seq[Survey]

  /**
   * The survey with the questions that apply to the station type and the installation type.
   */
  def getSurvey(idSurvey: Long, stationType: Long, installationType: Option[Long]): Option[Survey]
}
