/*
 * Holds the criteria for an installation analysis and their JSON format, with the Joda dates
 * handled by the implicits imported from DateTimeFormatUtil.
 */
package dao.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import fr.aquasys.utils.DateTimeFormatUtil._

object InstallationAnalysisCriterias {
  implicit val format: Format[InstallationAnalysisCriterias] = Jsonx.formatCaseClass[InstallationAnalysisCriterias]
}

/**
 * Every field but id is optional; a forceLoad left out in code becomes Some(false), not None.
 */
case class InstallationAnalysisCriterias(id: Int, lightMode: Option[Boolean], startDate: Option[DateTime],
                                         endDate: Option[DateTime], parameterCode: Option[String], user: Option[String],
                                         group: Option[String], forceLoad: Option[Boolean] = Some(false))
