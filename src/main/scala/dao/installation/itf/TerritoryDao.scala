/*
 * Declares parameterless territory reads: industrial-site activity statistics, a diagnosis given
 * as String and Long pairs, and specific exports of activities and of pollutant emissions; Guice
 * defaults it to AnormInstallationTerritoryDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormInstallationTerritoryDao
import dao.installation.domain.territory.{IndustrialSiteActivityStat, TerritorySpecificExportActivites, TerritorySpecificExportPollutantsEmissions}

@ImplementedBy(classOf[AnormInstallationTerritoryDao])
trait TerritoryDao {
  def getIndustrialSiteActivityStat(): Seq[IndustrialSiteActivityStat]
  def getTerritoryDiagnosis(): Seq[(String, Long)]
  def getTerritorySpecifiExportActivities(): Seq[TerritorySpecificExportActivites]
  def getTerritorySpecificExportPollutantsEmissions(): Seq[TerritorySpecificExportPollutantsEmissions]
}
