/*
 * Declares the data-access contract for flow obstruction records: reads, inserts, updates,
 * deletes, and a filtered table query that returns lines paired with an Int. The methods with the
 * WC suffix take an implicit JDBC Connection supplied by the caller instead of obtaining their
 * own.
 */
package dao.installationTypes.flowObstruction.dao

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.installationTypes.flowObstruction.model.FlowObstruction
import dao.installationTypes.flowObstruction.model.{FlowObstructionTableInput, FlowObstructionTableLine}

/**
 * When no explicit binding is configured, Guice injects AnormFlowObstructionDao wherever this
 * trait is requested.
 */
@ImplementedBy(classOf[AnormFlowObstructionDao])
trait FlowObstructionDao {

  def getAll(): Seq[FlowObstruction]

  def get(installationId: Int): Option[FlowObstruction]

  def getWC(installationId: Int)(implicit c: Connection): Option[FlowObstruction]

  def insert(flowObstruction: FlowObstruction): Int

  def insertWC(flowObstruction: FlowObstruction)(implicit c: Connection): Int

  def getFlowObstructionTable(input: FlowObstructionTableInput, allowedStations: Seq[Int] = Nil,
                              habilitations: String = ""): (Seq[FlowObstructionTableLine], Int)

  def update(flowObstruction: FlowObstruction): Int

  def updateWC(flowObstruction: FlowObstruction)(implicit c: Connection): Int

  def delete(id: Int): Int

  def deleteWC(installationId: Int)(implicit c: Connection): Int

}
