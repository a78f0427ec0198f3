/*
 * Declares queries for one station's territory (artisan and industry emissions, filterable by
 * activities and basins; domestic subscriber emissions; diagnosis counts). @ImplementedBy lets
 * Guice inject AnormSTEPTerritoryDao without an explicit binding.
 */
package dao.installation

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormSTEPTerritoryDao
import dao.installation.domain.territory.STEPTerritoryEmissions

@ImplementedBy(classOf[AnormSTEPTerritoryDao])
trait STEPTerritoryDao {
  def getArtisansEmissions(idStation: String, activities: Option[Seq[String]], basins: Option[Seq[Int]]): Seq[STEPTerritoryEmissions]
  def getIndustriesEmissions(idStation: String, activities: Option[Seq[String]], basins: Option[Seq[Int]]): Seq[STEPTerritoryEmissions]
  def getDomesticSubscribersEmissions(idStation: String): Seq[(String, String, Option[Double])]
  def getSTEPTerritoryDiagnosis(idStation: String): Seq[(Option[String], Long)]
}
