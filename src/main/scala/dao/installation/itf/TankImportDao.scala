/*
 * Imports tank descriptions from raw text and its file name into string pairs; defaults to
 * AnormTankImportDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormTankImportDao

@ImplementedBy(classOf[AnormTankImportDao])
trait TankImportDao {
	def importDescriptionTank(data : String, fileName : String) : Seq[(String, String)]
}
