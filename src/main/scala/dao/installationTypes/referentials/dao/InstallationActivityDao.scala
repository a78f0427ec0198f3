/*
 * Read-only access to installation activities, which Guice binds to the Anorm implementation by
 * default.
 */
package dao.installationTypes.referentials.dao

import com.google.inject.ImplementedBy
import dao.installationTypes.referentials.model.InstallationActivity

@ImplementedBy(classOf[AnormInstallationActivityDao])
trait InstallationActivityDao {

  def getAll(): Seq[InstallationActivity]

}
