/*
 * Keeps installation events in inst_evenements, each identified by the installation code plus an
 * event number counted per installation. Reads sort by installation, then by number. getAll also
 * inner-joins aep_installations for the identifier and name, so events whose installation row is
 * missing are left out. insert and update stamp datemaj with now() and loginmaj with the given
 * user.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.installation.domain.input.InstallationEventInput
import dao.installation.domain.output.InstallationEventOutput
import dao.installation.itf.InstallationEventDao
import fr.aquasys.daeau.installation.domain.InstallationEvent
import play.api.db.Database

class AnormInstallationEventDao @Inject()(database: Database) extends InstallationEventDao {

  override def getAll(): Seq[InstallationEventOutput] = database.withConnection { implicit c =>
    SQL"""select e.*, i.identifiant, i.nom from inst_evenements e inner join aep_installations i on i.codeinstallation = e.codeinstallation
            order by e.codeinstallation, e.numevenement""".as(InstallationEventOutput.parser.*)
  }

  override def getEventsByInstallation(code: Int): Seq[InstallationEvent] = getEventsByInstallations(Seq(code))

  /**
   * The empty check comes after the connection is taken, and returns Nil without running SQL.
   */
  override def getEventsByInstallations(stationIds: Seq[Int]): Seq[InstallationEvent] = database.withConnection { implicit c =>
    if (stationIds.isEmpty) Nil
    else SQL"""select * from inst_evenements where codeinstallation in ($stationIds)
                order by codeinstallation, numevenement""".as(InstallationEvent.parser.*)
  }

  /**
   * @return the rows written and the number of the new event in its installation
   */
  override def insert(event: InstallationEventInput, user: String): (Int, Int) = database.withTransaction { implicit c =>
    // The next number is the installation's highest numevenement plus one, or 1 when it has none:
    // events 1, 2 and 5 give 6. If event 6 is later deleted, the next insert gets 6 again. The
    // pair returned is (rows inserted, new number).
    val id = SQL"select coalesce(max(numevenement), 0) + 1 from inst_evenements where codeinstallation = ${event.code}".as(scalar[Int].single)
    (SQL"""insert into inst_evenements (codeinstallation, numevenement, dateevenement, heureevenement, typeevenement, commentaire,
              codecampagne, datemaj, loginmaj)
            values (${event.code}, $id, ${event.date.map(_.toDate)}, ${event.eventHour.map(_.toDate)}, ${event.eventType},
              ${event.comment}, ${event.idCampaign}, now(), $user)""".executeUpdate(), id)
  }

  /**
   * Looks up one event by the (installation, number) pair; singleOpt gives None when no row
   * matches.
   */
  override def find(idStation: Int, eventId: Int): Option[InstallationEvent] = database.withConnection { implicit c =>
    SQL"select * from inst_evenements where codeinstallation = $idStation and numevenement = $eventId".as(InstallationEvent.parser.singleOpt)
  }

  /**
   * Finds the row by event.code and event.id and rewrites the other columns; returns 0 when no row
   * matches.
   */
  override def update(event: InstallationEvent, user: String): Int = database.withConnection { implicit c =>
    SQL"""update inst_evenements set dateevenement = ${event.date.map(_.toDate)}, heureevenement = ${event.eventHour.map(_.toDate)},
            typeevenement = ${event.eventType}, commentaire = ${event.comment}, codecampagne = ${event.idCampaign},
            datemaj = now(), loginmaj = $user
            where codeinstallation = ${event.code} and numevenement = ${event.id}""".executeUpdate()
  }

  /**
   * Returns the number of rows deleted, which is 0 when the pair does not exist.
   */
  override def delete(idStation: Int, eventId: Int): Int = database.withConnection { implicit c =>
    SQL"delete from inst_evenements where codeinstallation = $idStation and numevenement = $eventId".executeUpdate()
  }

  override def getCampaignEvent(campaignId: Double, user: String): Seq[InstallationEvent] = database.withConnection { implicit c =>
    // campaignId is truncated by toInt before binding, so 12.7 selects campaign 12.
    SQL"""select * from inst_evenements where codecampagne = ${campaignId.toInt}
            order by codeinstallation, numevenement""".as(InstallationEvent.parser.*)
  }
}
