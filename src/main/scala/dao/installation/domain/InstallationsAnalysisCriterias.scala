/*
 * Carries optional filters for an installation analysis request and derives a Play JSON format to
 * read and write them.
 */
package dao.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import fr.aquasys.utils.DateTimeFormatUtil._

/**
 * All fields default to None, so callers set only the filters they need.
 */
case class InstallationsAnalysisCriterias(
  installationType: Option[Int] = None,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None,
  parameters: Option[Seq[String]] = None,
  forceLoad: Option[Boolean] = None
)
object InstallationsAnalysisCriterias {
  implicit val format = Jsonx.formatCaseClass[InstallationsAnalysisCriterias]
}
