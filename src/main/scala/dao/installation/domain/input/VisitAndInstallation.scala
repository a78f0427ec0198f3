/*
 * Bundles a visit and its installation, with optional details for each installation kind, into one
 * input payload that Play JSON can read and write.
 */
package dao.installation.domain.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.daeau.campaign.domain.VisitWithLinks
import fr.aquasys.daeau.installation.domain.STEP.STEPWithLinks
import fr.aquasys.daeau.installation.domain.capture.CaptureWithLinks
import fr.aquasys.daeau.installation.domain.lifting.LiftingWithLinks
import fr.aquasys.daeau.installation.domain.pumping.PumpingWithLinks
import fr.aquasys.daeau.installation.domain.tank.TankWithLinks
import fr.aquasys.daeau.installation.domain.treatment.TreatmentWithLinks
import fr.aquasys.daeau.installation.domain.{BoreholeWithLinks, InstallationWithLinks}
import play.api.libs.json.Format

/**
 * Each kind-specific field is an Option, so a payload holds only the details it needs; nothing
 * here checks that they match the installation's kind.
 */
case class VisitAndInstallation (
							user: String,
							idVisit: Long,
							visit: VisitWithLinks,
							installation: InstallationWithLinks,
							borehole: Option[BoreholeWithLinks],
							capture: Option[CaptureWithLinks],
							lifting: Option[LiftingWithLinks],
							pumping: Option[PumpingWithLinks],
							step: Option[STEPWithLinks],
							tank: Option[TankWithLinks],
							treatment: Option[TreatmentWithLinks]
						)

object VisitAndInstallation {
	/**
	 * Placing this implicit Format in the companion lets Play JSON reads and writes find it
	 * without an import.
	 */
	implicit val format: Format[VisitAndInstallation] = Jsonx.formatCaseClass[VisitAndInstallation]
}
