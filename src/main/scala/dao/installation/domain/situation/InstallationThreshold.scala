/*
 * Models one installation threshold: an id, name and data type, plus an optional value, overrun
 * flag, color, alert limit and unit, with JSON reading and writing.
 */
package dao.installation.domain.situation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class InstallationThreshold(id: Int,
                                  name: String,
                                  dataType: Int,
                                  value: Option[Double],
                                  isOverrunThreshold: Option[String],
                                  color: Option[String],
                                  alertLimit: Option[Int],
                                  unit: Option[String])

object InstallationThreshold {
  /**
   * The format is derived by macro from the eight constructor fields, so the JSON keys match the
   * field names.
   */
  implicit val format: Format[InstallationThreshold] = Jsonx.formatCaseClass[InstallationThreshold]

}
