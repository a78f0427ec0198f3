/*
 * Holds one dated float measurement for a station, keyed by station id, type name and data type,
 * with its JSON format.
 */
package dao.installation.domain.situation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class InstallationMeasure(stationId: Int, typeName: String, dataType: Int, measureDate : DateTime, value: Float)

object InstallationMeasure {
  /**
   * Derived from the case class fields, so the DateTime field needs an implicit DateTime format in
   * scope.
   */
  implicit val format: Format[InstallationMeasure] = Jsonx.formatCaseClass[InstallationMeasure]
}
