/*
 * Pairs a station id with its optional latest installation measure and its threshold, and derives
 * a Play JSON format for that record.
 */
package dao.installation.domain.situation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format


case class InstallationSituation(stationId: Int,
                                 lastMeasure: Option[InstallationMeasure],
                                 threshold: InstallationThreshold)




object InstallationSituation {
  /**
   * Jsonx builds the format at compile time, so implicit formats for InstallationMeasure and
   * InstallationThreshold must be in scope here.
   */
  implicit val format: Format[InstallationSituation] = Jsonx.formatCaseClass[InstallationSituation] }
