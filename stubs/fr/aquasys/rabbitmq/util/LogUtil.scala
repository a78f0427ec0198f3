// Stand-in for the maker's logging and error helpers (not served by any registry).
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

class LogUtil {
  def error(message: String): Unit = System.err.println(s"[error] $message")
}

object ErrorUtil {
  /** Logs the message and gives the JSON error answer {"error": message}. */
  def getJsonError(logUtil: LogUtil, message: String): String = {
    logUtil.error(message)
    Json.obj("error" -> message).toString
  }
}
