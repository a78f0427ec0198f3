/*
 * Imports treatment descriptions from raw text and its file name into string pairs; defaults to
 * AnormTreatmentImportDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormTreatmentImportDao

@ImplementedBy(classOf[AnormTreatmentImportDao])
trait TreatmentImportDao {
	def importDescriptionTreatment(data : String, fileName : String) : Seq[(String, String)]
}
