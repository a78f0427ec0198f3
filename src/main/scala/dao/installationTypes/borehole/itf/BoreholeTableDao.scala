/*
 * Declares the borehole table read. @ImplementedBy lets Guice inject AnormBoreholeTableDao without
 * a module binding, and only input is required.
 */
package dao.installationTypes.borehole.itf

import com.google.inject.ImplementedBy
import dao.installationTypes.borehole.anorms.AnormBoreholeTableDao
import dao.installationTypes.borehole.domain.{BoreholeTableInput, BoreholeTableLine}

@ImplementedBy(classOf[AnormBoreholeTableDao])
trait BoreholeTableDao {
  def getBoreholeTable(input: BoreholeTableInput, administratorTypeCode: Option[String] = None, operatorTypeCode: Option[String] = None,
                       allowedStations: Seq[Int] = Nil, habilitations: String = ""): (Seq[BoreholeTableLine], Int)
}
