/*
 * Declares the network table lookup, which returns lines and a count, with optional intervenant
 * type codes and access filters, bound by default to the Anorm implementation.
 */
package dao.installationTypes.network.dao

import com.google.inject.ImplementedBy
import dao.installationTypes.network.model.{NetworkTableInput, NetworkTableLine}

@ImplementedBy(classOf[AnormNetworkTableDao])
trait NetworkTableDao {
  def getNetworkTable(input: NetworkTableInput, administratorTypeCode: Option[String] = None, operatorTypeCode: Option[String] = None,
                      allowedStations: Seq[Int] = Nil, habilitations: String = ""): (Seq[NetworkTableLine], Int)
}
