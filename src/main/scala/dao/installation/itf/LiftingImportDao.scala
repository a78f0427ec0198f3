/*
 * Imports lifting descriptions from raw text and its file name into string pairs; defaults to
 * AnormLiftingImportDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormLiftingImportDao

@ImplementedBy(classOf[AnormLiftingImportDao])
trait LiftingImportDao {
	def importDescriptionLifting(data : String, fileName : String) : Seq[(String, String)]
}
