/*
 * Reads all installation activities from the inst_activites table with Anorm, inside a connection
 * released when the block ends.
 */
package dao.installationTypes.referentials.dao

import javax.inject.Inject

import anorm._
import dao.installationTypes.referentials.model.InstallationActivity
import play.api.db.Database

class AnormInstallationActivityDao @Inject()(database: Database) extends InstallationActivityDao{
  override def getAll(): Seq[InstallationActivity] = {
    database.withConnection { implicit c =>
      // The parser's .* accepts zero rows and gives an empty Seq.
      SQL"SELECT * from inst_activites".as(InstallationActivity.parser.*)
    }
  }
}
