/*
 * Imports STEP descriptions from raw text and its file name into string pairs; defaults to
 * AnormSTEPImportDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormSTEPImportDao

@ImplementedBy(classOf[AnormSTEPImportDao])
trait STEPImportDao {
	def importDescriptionSTEP(data : String, fileName : String) : Seq[(String, String)]
}
