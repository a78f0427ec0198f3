/*
 * Declares the installation table query and the offline description read, bound by default to
 * AnormInstallationTableDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormInstallationTableDao
import dao.installation.domain.output.InstallationTableLine
import dao.installation.domain.{InstallationDescriptions, InstallationTableInput}

@ImplementedBy(classOf[AnormInstallationTableDao])
trait InstallationTableDao {
	/**
	 * allowedStations has no default yet follows two defaulted parameters, so a caller skipping
	 * those must pass it by name.
	 */
	def getInstallationTable(input: InstallationTableInput, administratorCode: Option[String] = None,
		operatorCode: Option[String] = None, allowedStations: Seq[Int],
		habilitations: String = ""): (Seq[InstallationTableLine], Int)
	def getOfflineInstallationDescriptions(user : String): InstallationDescriptions
}
