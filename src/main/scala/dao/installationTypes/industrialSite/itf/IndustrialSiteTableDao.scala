/*
 * Declares the lookup that returns industrial site table lines with a count, filtered by input,
 * allowed stations and habilitations, bound by default to the Anorm implementation.
 */
package dao.installationTypes.industrialSite.itf

import com.google.inject.ImplementedBy
import dao.installationTypes.industrialSite.anorms.AnormIndustrialSiteTableDao
import dao.installationTypes.industrialSite.domain.{IndustrialSiteTableInput, IndustrialSiteTableLine}

@ImplementedBy(classOf[AnormIndustrialSiteTableDao])
trait IndustrialSiteTableDao {
  def getIndustrialSitesTable(input: IndustrialSiteTableInput, allowedStations: Seq[Int], habilitations: String = ""): (Seq[IndustrialSiteTableLine], Int)
}
