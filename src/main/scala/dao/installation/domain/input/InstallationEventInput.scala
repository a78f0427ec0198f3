/*
 * Gives the new-event request a JSON form. It carries no event number, which
 * AnormInstallationEventDao.insert computes, and date and eventHour go to separate columns.
 */
package dao.installation.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A new event of an installation, optionally part of a campaign.
 */
case class InstallationEventInput(code: Int, date: Option[DateTime], eventHour: Option[DateTime], eventType: Option[String],
                                  comment: Option[String], idCampaign: Option[Int])

object InstallationEventInput {
  implicit val format: Format[InstallationEventInput] = Jsonx.formatCaseClass[InstallationEventInput]
}
