/*
 * Bundles four event lists, one per kind, into one value that Play JSON reads and writes as a
 * single object.
 */
package dao.installation.domain.situation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.hydrometry.domain.HydrologicalEvent
import fr.aquasys.daeau.installation.domain.InstallationEvent
import fr.aquasys.daeau.piezometry.model.PiezometryEvent
import fr.aquasys.daeau.pluviometry.model.PluviometryEvent
import play.api.libs.json.Format

case class InstallationEventsLinks(
  installation : Seq[InstallationEvent],
  piezometry : Seq[PiezometryEvent],
  hydrometry : Seq[HydrologicalEvent],
  pluvimetry : Seq[PluviometryEvent]
)

object InstallationEventsLinks{
  /**
   * The macro maps each field to a JSON key of the same name, so the key stays spelled pluvimetry;
   * it needs a Format for each event type.
   */
  implicit val format: Format[InstallationEventsLinks] = Jsonx.formatCaseClass[InstallationEventsLinks]
}
