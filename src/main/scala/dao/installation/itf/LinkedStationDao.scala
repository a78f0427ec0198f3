/*
 * Lists the stations linked under a parent station code; Guice defaults this contract to
 * AnormLinkedStationDao.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormLinkedStationDao
import dao.installation.model.LinkedStation

@ImplementedBy(classOf[AnormLinkedStationDao])
trait LinkedStationDao {
	def getStationLinks(parentCode: String): Seq[LinkedStation]
}
