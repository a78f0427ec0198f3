/*
 * Declares the installation-analysis data-access contract; Guice injects
 * AnormInstallationAnalysisDao for it when no explicit binding is given.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormInstallationAnalysisDao
import dao.installation.domain._
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormInstallationAnalysisDao])
trait InstallationAnalysisDao {
    /**
     * The pair puts the Int first and the rows second, the reverse of getByType, so callers must
     * not swap the two patterns.
     */
    def get(params: InstallationAnalysisCriterias): (Int, Seq[InstallationAnalysis])
    def getByCriterias(installationAnalysisCriterias: InstallationAnalysisCriterias): Seq[InstallationAnalysis]
    def getLastMeasures(ids: Seq[Int], maxDate: Option[DateTime]): Seq[InstallationAnalysis]
    /**
     * Here the rows come first and the Int second.
     */
    def getByType(criterias: InstallationsAnalysisCriterias): (Seq[InstallationAnalysis], Int)
    def getByIds(ids: Seq[Int]): Seq[InstallationAnalysis]
    def create(installationAnalysis: Seq[InstallationAnalysis]): Int
    def getAllConventionsAnalysis : Seq[InstallationConventionsAnalysis]
	def getInstallationAnalysisStats(idInstallation : Long) : Seq[InstallationAnalysisStats]
	def getInstallationAnalysisParameters(idInstallations: Seq[Int]): Seq[String]
}
