/*
 * Fetches, by a blocking RabbitMQ RPC, the stations available to a login for a given station type
 * and module.
 */
package dao.installation.rpc

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.Producer
import play.api.libs.json.Json
import fr.aquasys.rabbitmq.api.constant.UserRouting._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

class UserDao @Inject() () extends Producer{
  def getAvailableStation(login: String, stationType: String, module: String) : Seq[String] = {
    // Blocks the calling thread, and Await.result throws a TimeoutException if no reply comes
    // within two minutes.
    Await.result(
      this.sendRPC[Seq[String]](USER_SITE_AVAILABLE, Json.obj(
        "login" -> login,
        "stationType" -> stationType,
        "module" -> module
      ).toString())
    , 2 minutes)
  }
}
