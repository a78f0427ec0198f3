/*
 * Defines the filters and the result line of the borehole table, with JSON forms built by Jsonx
 * and a row parser for the line. BoreholeTableInput is what BoreholeTableDao.getBoreholeTable
 * takes; it returns BoreholeTableLine rows parsed here.
 */
package dao.installationTypes.borehole.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * Filters of the borehole table; an absent field does not filter. usage is the code of a
 * PIEZOMETRES_PRELEVEMENTS.USAGES usage.
 */
case class BoreholeTableInput(city: Option[String] = None, dataOrigin: Option[Int] = None, withoutCode: Option[Boolean] = None,
                              status: Option[Int] = None, usage: Option[Int] = None, filterIds: Option[Seq[Int]] = None,
                              searchValue: Option[String] = None, referentIds: Option[Seq[Int]] = None,
                              operatorIds: Option[Seq[Int]] = None, forceLoad: Option[Boolean] = None)

object BoreholeTableInput {
  implicit val format: Format[BoreholeTableInput] = Jsonx.formatCaseClass[BoreholeTableInput]
}

/**
 * A line of the borehole table; usages holds one flag (t or f) per usage, in the order of their codes.
 */
case class BoreholeTableLine(id: Int, code: Option[String], name: Option[String], townCode: Option[String], townName: Option[String],
                             x: Option[Double], y: Option[Double], projection: Option[Int], projectionLabel: Option[String],
                             depth: Option[Double], fieldMode: Option[String], aquifer: Option[String], jobExecutionId: Option[Int],
                             status: Option[Int], statusLabel: Option[String], administratorId: Option[Int],
                             administratorName: Option[String], operatorId: Option[Int], operatorName: Option[String],
                             dataOrigin: Option[String], internalRef: Option[String], idSector: Option[Int],
                             sectorLabel: Option[String], usages: Option[String])

object BoreholeTableLine {
  implicit val format: Format[BoreholeTableLine] = Jsonx.formatCaseClass[BoreholeTableLine]

  /**
   * Twenty-three columns are read by name, with depth from profondeur and status from statut.
   * usages is read by position 24, not by name, so the query must keep the usage flags in that
   * column whatever it is called.
   */
  val parser: RowParser[BoreholeTableLine] =
    get[Int]("id") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("townCode") ~
      get[Option[String]]("townName") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("projection") ~
      get[Option[String]]("projectionLabel") ~ get[Option[Double]]("profondeur") ~ get[Option[String]]("fieldMode") ~
      get[Option[String]]("aquifer") ~ get[Option[Int]]("jobexecutionid") ~ get[Option[Int]]("statut") ~
      get[Option[String]]("statusLabel") ~ get[Option[Int]]("administratorId") ~ get[Option[String]]("administratorName") ~
      get[Option[Int]]("operatorId") ~ get[Option[String]]("operatorName") ~ get[Option[String]]("dataOrigin") ~
      get[Option[String]]("internalRef") ~ get[Option[Int]]("idSecteur") ~ get[Option[String]]("libelleSecteur") ~
      get[Option[String]](24) map {
      // Binds by position in the ~ chain. The last value, from the positional column, becomes
      // usages.
      case id ~ code ~ name ~ townCode ~ townName ~ x ~ y ~ projection ~ projectionLabel ~ depth ~ fieldMode ~ aquifer ~
        jobExecutionId ~ status ~ statusLabel ~ administratorId ~ administratorName ~ operatorId ~ operatorName ~ dataOrigin ~
        internalRef ~ idSector ~ sectorLabel ~ usages =>
        BoreholeTableLine(id, code, name, townCode, townName, x, y, projection, projectionLabel, depth, fieldMode, aquifer,
          jobExecutionId, status, statusLabel, administratorId, administratorName, operatorId, operatorName, dataOrigin,
          internalRef, idSector, sectorLabel, usages)
    }
}
