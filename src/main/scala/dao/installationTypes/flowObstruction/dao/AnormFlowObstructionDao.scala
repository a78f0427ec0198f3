/*
 * Reads and writes flow-obstruction records in the inst_obstacles table, keyed by installation
 * code, and builds a filtered, paged listing that joins installations, towns and electricity data.
 * Each operation comes in two forms: a plain method that opens its own connection or transaction,
 * and a WC method that takes an implicit Connection so callers can chain several steps on one
 * connection. Update is a delete followed by an insert on the same connection.
 */
package dao.installationTypes.flowObstruction.dao

import java.sql.Connection
import javax.inject.Inject

import anorm.{SqlParser, SqlStringInterpolation}
import dao.installationTypes.flowObstruction.model.{FlowObstruction, FlowObstructionTableInput, FlowObstructionTableLine}
import fr.aquasys.utils.InstallationTypeUtil
import play.api.db.Database
import util.InstallationSQLUtil.installationSearchSQL
import util.SieauFilteredTableLine.getCodeInstallationFilter

/**
 * All access goes through the injected Play Database.
 */
class AnormFlowObstructionDao @Inject() (database: Database) extends FlowObstructionDao  {

  override def getAll(): Seq[FlowObstruction] = {
    database.withConnection { implicit c =>
      SQL"""SELECT * from inst_obstacles""".as(FlowObstruction.parser.*)
    }
  }

  override def get(installationId: Int): Option[FlowObstruction] = {
    database.withConnection { implicit c =>
      getWC(installationId)
    }
  }

  /**
   * singleOpt gives None when no row matches and throws if the installation code matches more than
   * one row.
   */
  override def getWC(installationId:Int)(implicit c:Connection): Option[FlowObstruction] = {
      SQL"""SELECT * from inst_obstacles WHERE codeinstallation=$installationId""".as(FlowObstruction.parser.singleOpt)
  }

  override def insert(flowObstruction: FlowObstruction): Int = {
    database.withTransaction { implicit c =>
      insertWC(flowObstruction)
    }
  }

  /**
   * Each Option field becomes NULL when empty, and validityDate is converted with toDate before
   * binding. The return value is the affected-row count, normally 1.
   */
  override def insertWC(flowObstruction:FlowObstruction)(implicit c: Connection): Int = {
      SQL"""INSERT INTO inst_obstacles (codeinstallation, datevalidite, codeusage, codetype, codestatut,
           codehauteurchute, codevalidite, codedispositifecoulement, soustypeobstacle, codefranchissementnaviguation, codefranchissementpiscicole,
           codebief, hauteurchute, bassinversant1, bassinversant2, bassinversant3, bassinversant4, riviere, code_hydro, code_me, ouvragereference,
           codeelementsmobile, notesfranchissement)
        VALUES (
           ${flowObstruction.id},
           ${flowObstruction.validityDate.map(_.toDate)},
           ${flowObstruction.usageCode},
           ${flowObstruction.typeCode},
           ${flowObstruction.statusCode},
           ${flowObstruction.fallHeightCode},
           ${flowObstruction.validityCode},
           ${flowObstruction.flowDeviceCode},
           ${flowObstruction.obstructionSubType},
           ${flowObstruction.navigationCrossingCode},
           ${flowObstruction.fishCrossingCode},
           ${flowObstruction.biefCode},
           ${flowObstruction.heightCode},
           ${flowObstruction.watershed1},
           ${flowObstruction.watershed2},
           ${flowObstruction.watershed3},
           ${flowObstruction.watershed4},
           ${flowObstruction.river},
           ${flowObstruction.hydroCode},
           ${flowObstruction.watermassCode},
           ${flowObstruction.referenceWork},
           ${flowObstruction.codeMobileElements},
           ${flowObstruction.crossingNotes}
        )""".executeUpdate()
  }

  /**
   * Returns the matching rows and a count over the same filters.
   */
  override def getFlowObstructionTable(input : FlowObstructionTableInput, allowedStations : Seq[Int] = Nil, habilitations: String)
    : (Seq[FlowObstructionTableLine],Int) = database.withConnection { implicit c =>

    // Each present filter becomes a raw SQL fragment starting with " and", and absent ones are
    // dropped. For example, status Some(-1) gives "i.statut is null", dataOrigin Some(0) keeps
    // rows with a jobexecutionid, and withoutCode Some(false) adds nothing.
    val criterias = List(
      input.installationType.map(t => s" and i.typeinstallation = $t"),
      input.dataOrigin.map(o => s" and i.jobexecutionid is ${if(o==0) "NOT NULL" else "NULL"}"),
      input.withoutCode.map(wc => if(wc)" and i.identifiant IS NULL" else ""),
      input.status.map(s => if(s == -1) s" and i.statut is null" else s" and i.statut = $s"),
      getCodeInstallationFilter(input.filterIds, allowedStations, habilitations),
      input.searchValue.map(s => installationSearchSQL(s, InstallationTypeUtil.FLOW_OBSTRUCTION))
    ).flatten.mkString("")

    // Unless forceLoad is Some(true), the listing is capped at 5000 rows. On the count query the
    // limit caps result rows, and count(*) returns one row, so the total is not capped.
    val forceLoad = if(input.forceLoad.contains(true)) "" else "limit 5000"

    // "WHERE true" lets every criterion be appended as "and ...", even when no filter is present.
    val tables = s"""
                    from aep_installations i
                        left join aep_installations_types ait on i.typeinstallation = ait.typeinstallation
						left join communes com on (com.codecommune = i.codecommune)
						left join inst_obstacles obs on obs.codeinstallation = i.codeinstallation
						left join inst_electricite_com elecom on elecom.codeinstallation = i.codeinstallation
                        WHERE true
                   """

    // The city is bound as a parameter, and a null city turns off that filter. townName gives
    // "Name [code]". With no commune, the inner nullif drops " []", and the outer nullif turns an
    // empty result into NULL.
    val results = SQL"""
                SELECT
                   i.codeinstallation id,
                   i.nom,
                   getSandreLabel('OBSTACLE.BIEF', obs.codebief::integer) bief,
                   nullif(concat(com.nom, nullif(concat(' [', com.codecommune, ']'), ' []')), '') townName,
                   getSandreLabel('OBSTACLE.TYPE', obs.codetype) nature,
                   elecom.hastelegestion telegere,
                   i.codeetat = 1 enservice
                #$tables
                and (${input.city}::text is null or i.codecommune = ${input.city})
                #$criterias
                #$forceLoad
             """.as(FlowObstructionTableLine.parser.*)

    val nbElements = SQL"""
            SELECT
                count(*)
                #$tables
                and (${input.city}::text is null or i.codecommune = ${input.city})
                #$criterias
                #$forceLoad
             """.as(SqlParser.scalar[Int].single)

    (results, nbElements)
  }

  override def update(flowObstruction: FlowObstruction): Int =
    database.withTransaction { implicit c =>
      updateWC(flowObstruction)
    }

  /**
   * Returns deleted plus inserted rows, so 2 when a record already existed and 1 when it didn't.
   * id.get throws if the obstruction has no id.
   */
  override def updateWC(flowObstruction: FlowObstruction)(implicit c: Connection): Int =
      deleteWC(flowObstruction.id.get) + insertWC(flowObstruction)

  /**
   * Runs on a plain connection rather than a transaction, unlike insert and update.
   */
  override def delete(id: Int): Int = {
    database.withConnection { implicit c =>
      deleteWC(id)
    }
  }

  override def deleteWC(installationId: Int)(implicit c: Connection): Int = {
      SQL"""DELETE FROM inst_obstacles WHERE codeinstallation = $installationId""".executeUpdate()
  }
}
