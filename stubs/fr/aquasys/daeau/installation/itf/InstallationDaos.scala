// Stand-in for the maker's installation DAOs (not served by any registry): each reads its
// installation's row from its own table.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import anorm.SqlStringInterpolation
import fr.aquasys.daeau.installation.domain.STEP.STEPWithLinks
import fr.aquasys.daeau.installation.domain.capture.CaptureWithLinks
import fr.aquasys.daeau.installation.domain.lifting.LiftingWithLinks
import fr.aquasys.daeau.installation.domain.pumping.PumpingWithLinks
import fr.aquasys.daeau.installation.domain.tank.TankWithLinks
import fr.aquasys.daeau.installation.domain.treatment.TreatmentWithLinks
import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
import fr.aquasys.daeau.installation.model.{Installation, InstallationNetwork}
import javax.inject.Inject
import play.api.db.Database

class InstallationDao {
  def getWC(id: Int)(implicit c: Connection): Option[Installation] =
    SQL"select * from aep_installations where codeinstallation = $id".as(Installation.parser.singleOpt)
}

class InstallationLiftingDao {
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[LiftingWithLinks] =
    SQL"select * from inst_poste_relevage_gc where codeinstallation = $id".as(LiftingWithLinks.parser.singleOpt)
}

class InstallationCaptureDao {
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[CaptureWithLinks] =
    SQL"select * from inst_captages where codeinstallation = $id".as(CaptureWithLinks.parser.singleOpt)
}

class InstallationTankDao {
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[TankWithLinks] =
    SQL"select * from inst_reservoir_gc where codeinstallation = $id".as(TankWithLinks.parser.singleOpt)
}

class InstallationPumpingDao {
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[PumpingWithLinks] =
    SQL"select * from inst_st_pompage_aep where codeinstallation = $id".as(PumpingWithLinks.parser.singleOpt)
}

class InstallationSTEPDao {
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[STEPWithLinks] =
    SQL"select * from inst_step where codeinstallation = $id".as(STEPWithLinks.parser.singleOpt)
}

class InstallationTreatmentDao {
  def getWC(id: Int)(implicit c: Connection): Option[TreatmentWithLinks] =
    SQL"select * from inst_st_traitement_gestion where codeinstallation = $id".as(TreatmentWithLinks.parser.singleOpt)
}

class InstallationNetworkDao {
  def getWC(id: Int)(implicit c: Connection): Option[InstallationNetwork] =
    SQL"select * from aep_reseaux where codeinstallation = $id".as(InstallationNetwork.parser.singleOpt)
}

class IndustrialSiteDao @Inject()(database: Database) {
  def get(id: Int): Option[IndustrialSite] = database.withConnection { implicit c =>
    SQL"select * from inst_sites_indus where codeinstallation = $id".as(IndustrialSite.parser.singleOpt)
  }
}
