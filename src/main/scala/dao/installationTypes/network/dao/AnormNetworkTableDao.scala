/*
 * Builds the network installation table by turning optional fields of the input into SQL filter
 * fragments, then running two queries over the same joins: one reads the rows and one counts them.
 * Each installation is joined with its currently valid administrator and operator, chosen by
 * intervenant type code, with its pipe attributes and with a comma-separated list of linked UDI
 * names. Filters and the row limit are spliced in as raw text, while the two type codes are passed
 * as bound parameters. The parsed lines are returned together with the count.
 */
package dao.installationTypes.network.dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.installationTypes.network.model.{NetworkTableInput, NetworkTableLine}
import fr.aquasys.utils.{InstallationTypeUtil, StringUtil}
import play.api.db.Database
import util.{InstallationSQLUtil, SieauFilteredTableLine}

/**
 * The Database is taken implicitly so that withConnection can use it, and one connection is
 * borrowed per call.
 */
class AnormNetworkTableDao @Inject()(implicit database: Database) extends NetworkTableDao {

  /**
   * With no type codes given, the administrator and operator joins fall back to the codes set
   * below; with no allowed stations and empty habilitations, the code filter is whatever
   * SieauFilteredTableLine derives from those values.
   */
  override def getNetworkTable(input: NetworkTableInput, administratorTypeCode: Option[String] = None,
                      operatorTypeCode: Option[String] = None, allowedStations: Seq[Int] = Nil,
                      habilitations: String = ""): (Seq[NetworkTableLine], Int) = {
    // Both queries share this connection, which is released when the block returns.
    database.withConnection { implicit c =>
      // Each Option field yields an " and ..." fragment, and None yields nothing once flattened.
      // For example, city L'Isle gives " and i.codecommune = 'L''Isle'". dataOrigin 0 keeps rows
      // with a job execution id, and any other value keeps rows without one. Status -1 matches a
      // null status. withoutCode false, or an empty referent or operator list, adds an empty
      // string. All fragments are concatenated after "WHERE true", so each one can start with
      // "and".
      val criterias = Seq(
        input.city.map(city => s" and i.codecommune = '${city.replace("'", "''")}'"),
        input.installationType.map(instType => s" and i.typeinstallation = $instType"),
        input.dataOrigin.map(dataOrigin => s" and i.jobexecutionid is ${if(dataOrigin == 0) "NOT NULL" else "NULL"}"),
        input.withoutCode.map(withoutCode => if(withoutCode) " and i.identifiant IS NULL" else ""),
        input.status.map(status => if (status == -1) s" and i.statut is null" else s" and i.statut = $status"),
        SieauFilteredTableLine.getCodeInstallationFilter(input.filterIds, allowedStations, habilitations),
        input.searchValue.map(searchValue => InstallationSQLUtil.installationSearchSQL(searchValue, InstallationTypeUtil.NETWORK)),
        input.referentIds.map {refIds => if(refIds.nonEmpty) s" and administrator.administratorId in (${StringUtil.inList(refIds)})" else ""},
        input.operatorIds.map {opeIds => if(opeIds.nonEmpty) s" and operator.operatorId in (${StringUtil.inList(opeIds)})" else ""}
      ).flatten.mkString("")

      // Only Some(true) removes the cap, while None and Some(false) both append "limit 5000".
      val forceLoad = if (input.forceLoad.contains(true)) "" else "limit 5000"

      // These strings are compared with typeintervenant cast to text, so the codes must be given
      // in text form.
      val adCode = administratorTypeCode.getOrElse("0")
      val opCode = operatorTypeCode.getOrElse("4")

      // Inside SQL"..." interpolation, $adCode and $opCode become bound parameters, while
      // #$criterias and #$forceLoad are pasted as literal SQL. A link counts as current when its
      // start is null or before now() and its end is null or not before now(). An installation
      // with several current links of one type appears once per link, because the joins are left
      // joins.
      val results = SQL"""
            SELECT
                i.codeinstallation id,
                i.identifiant code,
                i.nom,
                lienResUdi.udis,
                getSandreLabel('RESEAUX.MATIERE', ar.codematiere::integer) matiere,
                getSandreLabel('RESEAUX.NATURE', ar.codenature::integer) nature,
                ar.section,
                ar.longueur,
                administrator.administratorId,
                administrator.administratorName,
                operator.operatorId,
                operator.operatorName
                from aep_installations i
                    left join aep_installations_types ait on i.typeinstallation = ait.typeinstallation
                    left join (select distinct ai.codeinstallation id, i.codeintervenant administratorId, i.nom administratorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                        where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant::text = $adCode
                            and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) administrator
                    on administrator.id = i.codeinstallation
                    left join (select distinct ai.codeinstallation id, i.codeintervenant operatorId, i.nom operatorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                        where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant::text = $opCode
                            and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) operator
                    on operator.id = i.codeinstallation
                    left join aep_reseaux ar on (ar.codeinstallation = i.codeinstallation)
                    left join (select STRING_AGG(au.nom, ', ') udis, codereseau
                        from aep_udi_reseaux aru
                            left join aep_udi au on (au.codeinstallation = aru.codeinstallation) group by codereseau
                            ) lienResUdi on (lienResUdi.codereseau = i.codeinstallation)
                    WHERE true
                #$criterias
                #$forceLoad
             """.as(NetworkTableLine.parser.*)

      // This query repeats the joins and filters of the row query, so the count matches its
      // filtering, and count(*) always returns one row, which is what scalar[Int].single requires.
      val nbElements = SQL"""
            SELECT
                count(*)
                from aep_installations i
                    left join aep_installations_types ait on i.typeinstallation = ait.typeinstallation
                    left join (select distinct ai.codeinstallation id, i.codeintervenant administratorId, i.nom administratorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                        where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant::text = $adCode
                            and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) administrator
                    on administrator.id = i.codeinstallation
                    left join (select distinct ai.codeinstallation id, i.codeintervenant operatorId, i.nom operatorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                        where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant::text = $opCode
                            and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) operator
                    on operator.id = i.codeinstallation
                    left join aep_reseaux ar on (ar.codeinstallation = i.codeinstallation)
                    left join (select STRING_AGG(au.nom, ', ') udis, codereseau
                        from aep_udi_reseaux aru
                            left join aep_udi au on (au.codeinstallation = aru.codeinstallation) group by codereseau
                            ) lienResUdi on (lienResUdi.codereseau = i.codeinstallation)
                    WHERE true
                #$criterias
                #$forceLoad
             """.as(scalar[Int].single)

      (results, nbElements)
    }
  }
}
