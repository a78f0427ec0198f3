/*
 * Declares reads, insert, update and delete for installation events, with Guice defaulting to
 * AnormInstallationEventDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormInstallationEventDao
import dao.installation.domain.input.InstallationEventInput
import dao.installation.domain.output.InstallationEventOutput
import fr.aquasys.daeau.installation.domain.InstallationEvent

@ImplementedBy(classOf[AnormInstallationEventDao])
trait InstallationEventDao {
	def getAll() : Seq[InstallationEventOutput]
	def getEventsByInstallation(code: Int): Seq[InstallationEvent]
	def getEventsByInstallations(stationIds: Seq[Int]): Seq[InstallationEvent]
	def insert(event: InstallationEventInput, user: String): (Int, Int)
	/**
	 * find and delete both address an event by its station id together with its event id, and find
	 * gives an Option rather than a bare event.
	 */
	def find(idStation: Int, eventId: Int): Option[InstallationEvent]
	def update(event: InstallationEvent, user: String): Int
	def delete(idStation: Int, eventId: Int): Int
	def getCampaignEvent(campaignId: Double, user: String): Seq[InstallationEvent]
}
