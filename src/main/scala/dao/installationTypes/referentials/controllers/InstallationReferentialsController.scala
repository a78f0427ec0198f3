/*
 * Answers a request for installation activities by reading every row through the DAO and returning
 * them as a JSON array string.
 */
package dao.installationTypes.referentials.controllers

import javax.inject.Inject

import dao.installationTypes.referentials.dao.InstallationActivityDao
import dao.installationTypes.referentials.model.InstallationActivity
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

class InstallationReferentialsController @Inject()(installationActivityDao: InstallationActivityDao,
                                                   logUtil: LogUtil) {

  def getActivities( message: JsValue, headers: Map[String, Any], module: String, user: String ) = {
    // The implicit Format from the InstallationActivity companion does the serialization, so an
    // empty table yields "[]".
    Json.toJson(installationActivityDao.getAll).toString

  }
}
