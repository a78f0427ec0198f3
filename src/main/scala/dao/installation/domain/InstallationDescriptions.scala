/*
 * Groups installations, each kind of installation detail with its links, industrial sites and
 * networks into one value that can be read from and written to JSON. The companion's derived
 * format handles both directions, while toJsonObjString only writes, building the object key by
 * key and returning it as text.
 */
package dao.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.installation.domain.BoreholeWithLinks
import fr.aquasys.daeau.installation.domain.STEP.STEPWithLinks
import fr.aquasys.daeau.installation.domain.capture.CaptureWithLinks
import fr.aquasys.daeau.installation.domain.lifting.LiftingWithLinks
import fr.aquasys.daeau.installation.domain.pumping.PumpingWithLinks
import fr.aquasys.daeau.installation.domain.tank.TankWithLinks
import fr.aquasys.daeau.installation.domain.treatment.TreatmentWithLinks
import fr.aquasys.daeau.installation.model.{Installation, InstallationNetwork}
import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
import play.api.libs.json.{Format, Json}

/**
 * Each field is a plain sequence with no default, so a JSON document read through the format needs
 * every key present, though any list may be empty.
 */
case class InstallationDescriptions (installations: Seq[Installation],
                                     installationsBoreholes: Seq[BoreholeWithLinks],
                                     installationsLiftings: Seq[LiftingWithLinks],
                                     installationsCaptures: Seq[CaptureWithLinks],
                                     installationsTanks: Seq[TankWithLinks],
                                     installationsTreatments: Seq[TreatmentWithLinks],
                                     installationsPumpings: Seq[PumpingWithLinks],
                                     installationsSTEPs: Seq[STEPWithLinks],
                                     installationsIndusSites: Seq[IndustrialSite],
                                     installationsNetworks: Seq[InstallationNetwork]) {

}

object InstallationDescriptions {
  /**
   * Derived by Jsonx from the constructor, so JSON keys equal the field names; renaming a field
   * changes the wire format.
   */
  implicit val format: Format[InstallationDescriptions] = Jsonx.formatCaseClass[InstallationDescriptions]

  /**
   * Uses the same keys as the derived format, so its output has the same shape; an empty sequence
   * is written as an empty array.
   */
  def toJsonObjString(descriptions: InstallationDescriptions): String =
    Json.obj(
      "installations" -> descriptions.installations,
      "installationsBoreholes" -> descriptions.installationsBoreholes,
      "installationsLiftings" -> descriptions.installationsLiftings,
      "installationsCaptures" -> descriptions.installationsCaptures,
      "installationsTanks" -> descriptions.installationsTanks,
      "installationsTreatments" -> descriptions.installationsTreatments,
      "installationsPumpings" -> descriptions.installationsPumpings,
      "installationsSTEPs" -> descriptions.installationsSTEPs,
      "installationsIndusSites" -> descriptions.installationsIndusSites,
      "installationsNetworks" -> descriptions.installationsNetworks
  ).toString()

}
