/*
 * Imports pumping descriptions from raw text and its file name into string pairs; defaults to
 * AnormPumpingImportDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormPumpingImportDao

@ImplementedBy(classOf[AnormPumpingImportDao])
trait PumpingImportDao {
	def importDescriptionPumping(data : String, fileName : String) : Seq[(String, String)]
}
