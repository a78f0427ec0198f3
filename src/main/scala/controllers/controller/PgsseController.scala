package controllers.controller

import javax.inject.{Inject, Singleton}
import dao.pgsse.campaign.{CampaignDao, CampaignWithLinks}
import dao.pgsse.diagnostic.{DiagnosticDao, DiagnosticWithLinks}
import dao.pgsse.form.{FormDao, FormWithLinks}
import dao.pgsse.survey.dao.SurveyDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil._
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._
import _root_.util.SearchParameters

/**
  * Controller for pgsse module.
  *
  * @param diagnosticDao diagnosticDao injected
  * @param campaignDao   campaignDao injected
  * @param formDao       formDao injected
  * @param surveyDao     surveyDao injected
  * @param logUtil       logUtil injected
  */
@Singleton
class PgsseController @Inject()(implicit diagnosticDao: DiagnosticDao,
                                campaignDao: CampaignDao,
                                formDao: FormDao,
                                surveyDao: SurveyDao,
                                logUtil: LogUtil) {

  /**
   * The tuple order is (idSurvey, stationType, installationType). A missing or null
   * installationType becomes None. A missing idSurvey or stationType makes validation fail.
   */
  val surveyIdAndTypeAndTypeInstallation: Reads[(Long, Long, Option[Long])] = (
    (JsPath \ "idSurvey").read[Long] and
      (JsPath \ "stationType").read[Long] and
      (JsPath \ "installationType").readNullable[Long]
    ).tupled

  /**
   * Both fields are required. The params value must also satisfy the SearchParameters Reads, or
   * the whole message is rejected.
   */
  val userAndParams: Reads[(String, SearchParameters)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "params").read[SearchParameters]
    ).tupled

  /**
   * Only idSector and idUdi may be absent or null. For example,
   * {"user":"u","idSurvey":3,"idCollectivity":7} gives ("u", 3, 7, None, None). A non-numeric
   * idSurvey fails the whole read.
   */
  val diagParams: Reads[(String, Long, Long, Option[Long], Option[Long])] = (
      (JsPath \ "user").read[String] and
      (JsPath \ "idSurvey").read[Long] and
      (JsPath \ "idCollectivity").read[Long] and
      (JsPath \ "idSector").readNullable[Long] and
      (JsPath \ "idUdi").readNullable[Long]
    ).tupled

  val userAndDiags: Reads[(String, DiagnosticWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "diagnostic").read[DiagnosticWithLinks]
    ).tupled

  /**
   * The id is read from the "id" field. createCampaign takes it as the diagnostic id.
   */
  val userAndIdDiag: Reads[(String, Long)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Long]
    ).tupled

  val userAndCampaign: Reads[(String, CampaignWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "campaign").read[CampaignWithLinks]
    ).tupled

  /**
   * All four fields are required, and the tuple keeps this order. createCampaignForm relies on it,
   * reading _3 as stationType and _4 as idInstallation.
   */
  val campFormParams: Reads[(String, Long, Long, Long)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "idCampaign").read[Long] and
      (JsPath \ "stationType").read[Long] and
      (JsPath \ "idInstallation").read[Long]
    ).tupled

  val userAndForm: Reads[(String, FormWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "form").read[FormWithLinks]
    ).tupled

  /**
    * Get all surveys
    *
    * @param message A message containing:
    *                (no params)
    * @return a list of survey
    */
  def getAllSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message is not read, so this method never answers with a validation error.
    Json.toJson(surveyDao.getAllSurvey).toString
  }

  /**
    * Get a survey
    *
    * @param message A message containing:
    *                idSurvey: Long -> id of the survey
    *                stationType: Long -> type of the station
    *                installationType: Option[Long] -> Type of installation
    * @return a survey
    */
  def getSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The validation details are dropped here, and the caller only gets the fixed message.
    // Positions _1.._3 follow surveyIdAndTypeAndTypeInstallation.
    message.validate[(Long, Long, Option[Long])](surveyIdAndTypeAndTypeInstallation).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't get phase1 list.")
      },
      params => {
        Json.toJson(surveyDao.getSurvey(params._1, params._2, params._3)).toString()
      }
    )
  }

  /**
    * Get the list of diagnostics
    *
    * @param message A message containing:
    *                user: String -> login of the user
    *                params: SearchParameters -> parameters to search
    * @return a list of diagnostics
    */
  def getPhase1List(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SearchParameters)](userAndParams).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't get phase1 list.")
      },
      params => {
        // The login passed to the DAO is the method's user argument; the body's "user" field must
        // be present for validation to pass, but its value is not read here.
        Json.toJson(diagnosticDao.getPhase1List(user, params._2)).toString
      }
    )
  }

  /**
    * Create a diagnostic
    *
    * @param message A message containing:
    *                user: String -> login of the user
    *                idSurvey : Long -> id of the survey
    *                idCollectivity: Long -> id of the collectivity
    *                idSector: Option[Long] -> id of the sector
    *                idUdi: Option[Long] -> id of the udi
    * @return a JSON with a field "id" containing the id of the created diagnostic if the creation succeeded
    */
  def createDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Long, Long, Option[Long], Option[Long])](diagParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate elements to create diagnostic"),
      params => {
        // The user argument is used, not params._1. The tuple keeps the read order, so _2 is
        // idSurvey, _3 is idCollectivity, _4 is idSector and _5 is idUdi.
        Json.obj("id" -> diagnosticDao.createDiagnostic(user, params._2, params._3, params._4, params._5)).toString()
      }
    )
  }

  /**
    * Get a diagnostic
    *
    * @param message a message with the id of the diagnostic as body
    * @param user    Login of the user
    * @return a diagnostic
    */
  def getDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The body is read with idReads alone, so the user argument is not used for the lookup.
    message.validate(idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate DangerManagerParams from path."),
      idDiag =>
        Json.toJson(diagnosticDao.getDiagnostic(idDiag)).toString
    )
  }

  /**
    * Update a diagnostic
    *
    * @param message A message containing:
    *                diagnostic: DiagnosticWithLinks -> Diagnostic to update
    *                user: String -> login of the user
    * @return a JSON with a field "update" containing the result of the update
    */
  def updateDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, DiagnosticWithLinks)](userAndDiags).fold(
      error => {
        // Update and delete failures log the full JsError and answer {"error":400}, while get and
        // create failures answer through ErrorUtil.getJsonError. Callers must handle both error
        // shapes.
        logUtil.error(s"Can't parse user or diagnostic:\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      params =>
        Json.obj("update" -> diagnosticDao.updateDiagnostic(user, params._2)).toString()
    )
  }

  /**
    * Delete a diagnostic
    *
    * @param message a message with the id of the diagnostic as body
    * @param user    Login of the user
    * @return a JSON with a field "delete" containing the result of the deletion
    */
  def deleteDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        logUtil.error(s"Can't parse id :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      idDiag => {
        // The deletion only needs the id. The user argument is not passed to the DAO.
        Json.obj("delete" -> diagnosticDao.deleteDiagnostic(idDiag)).toString
      }
    )
  }

  /**
    * Create a campaign
    *
    * @param message A message containing:
    *                user: String -> login of the user
    *                id: Long -> id of the diagnostic
    * @return a JSON with a field "id" containing the id of the created campaign if the creation succeeded
    */
  def createCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Long)](userAndIdDiag).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate elements to create diagnostic"),
      params => {
        // The user argument is used, and params._2 is the body's "id". A missing "user" field
        // still fails validation.
        Json.obj("id" -> campaignDao.createCampaign(user, params._2)).toString()
      }
    )
  }

  /**
    * Get the list of campaigns in progress
    *
    * @param message A message containing:
    *                user: String -> login of the user
    *                params: SearchParameters -> parameters to search
    * @return A list of campaign in progress
    */
  def getPhase1InProgress(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SearchParameters)](userAndParams).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't get phase1 progress.")
      },
      params => {
        // As in getPhase1List, the DAO gets the user argument and not the body's "user" value.
        Json.toJson(campaignDao.getPhase1InProgress(user, params._2)).toString
      }
    )
  }

  /**
    * Get a campaign
    *
    * @param message a message with the id of the campaign as body
    * @param user    Login of the user
    * @return The campaign asked if found
    */
  def getCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate id from path.")
      },
      idCampaign => {
        Json.toJson(campaignDao.getCampaign(idCampaign)).toString
      }
    )
  }

  /**
    * Update a campaign
    *
    * @param message A message containing:
    *                campaign: CampaignWithLinks -> the campaign to update
    *                user: String -> login of the user
    * @return a JSON with a field "update" containing the result of the update
    */
  def updateCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, CampaignWithLinks)](userAndCampaign).fold(
      error => {
        logUtil.error(s"Can't parse user or diagnostic:\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      params => Json.obj("update" -> campaignDao.updateCampaign(user, params._2)).toString()
    )
  }

  /**
    * Delete a campaign
    *
    * @param message a message with the id of the campaign as body
    * @param user    Login of the user
    * @return a JSON with a field "delete" containing the result of the deletion
    */
  def deleteCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        logUtil.error(s"Can't parse id :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      idCampaign => {
        Json.obj("delete" -> campaignDao.deleteCampaign(idCampaign)).toString
      }
    )
  }

  /**
    * Create a campaignForm
    *
    * @param message A message containing:
    *                user: String -> login of the user
    *                idCampaign: Long -> id of the campaign
    *                stationType: Long -> type of station
    *                idInstallation: Long -> id of the installation
    * @return a JSON with a field "id" containing the id of the created campaignForm if the creation succeeded
    */
  def createCampaignForm(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Long, Long, Long)](campFormParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate elements to create diagnostic"),
      params => {
        // The user argument is passed to the DAO; the body's "user" field is only checked for
        // presence.
        Json.obj("id" -> campaignDao.createCampaignForm(user, params._2, params._3, params._4)).toString()
      })
  }

  /**
    * Get a form
    *
    * @param message a message with the id of the form as body
    * @param user    Login of the user
    * @return The form asked if found
    */
  def getForm(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate id from path.")
      },
      idForm => {
        Json.toJson(formDao.getForm(idForm)).toString
      }
    )
  }

  /**
    * Update a form
    *
    * @param message A message containing:
    *                form: FormWithLinks -> the form to update
    *                user: String -> login of the user
    * @return a JSON with a field "update" containing the result of the update
    */
  def updateForm(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, FormWithLinks)](userAndForm).fold(
      error => {
        logUtil.error(s"Can't parse user or diagnostic:\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      params => {
        Json.obj("update" -> formDao.updateForm(user, params._2)).toString()
      }
    )
  }

  /**
    * Delete a form
    *
    * @param message a message with the id of the form as body
    * @param user    Login of the user
    * @return a JSON with a field "delete" containing the result of the deletion
    */
  def deleteForm(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        logUtil.error(s"Can't parse id :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString
      },
      idForm => {
        Json.obj("delete" -> formDao.deleteForm(idForm)).toString
      }
    )
  }
}
