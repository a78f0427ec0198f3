/*
 * Builds and runs the borehole table query. Each optional filter in the input becomes a raw SQL
 * fragment, and the per-usage flags are derived from sandre codes read first. The same from
 * clause, filters and row limit feed both a row query and a count query. The parsed lines are
 * returned with the count of matching installations.
 */
package dao.installationTypes.borehole.anorms

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.installationTypes.borehole.itf.BoreholeTableDao
import dao.installationTypes.borehole.domain.{BoreholeTableInput, BoreholeTableLine}
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.{InstallationTypeUtil, StringUtil}
import play.api.db.Database
import util.InstallationSQLUtil._
import util.SieauFilteredTableLine._

/**
 * The database is taken implicitly, and each call runs both queries inside a single withConnection
 * block.
 */
class AnormBoreholeTableDao @Inject()(implicit database: Database) extends BoreholeTableDao {
  /**
   * allowedStations and habilitations are used only to build the installation-code filter and
   * never reach the query directly.
   */
  override def getBoreholeTable(input: BoreholeTableInput, administratorTypeCode: Option[String],
                                operatorTypeCode: Option[String], allowedStations: Seq[Int] = Nil,
                                habilitations: String): (Seq[BoreholeTableLine], Int) = database.withConnection { implicit c =>
    // Each Some filter yields a fragment starting with " and ", while None yields nothing, so the
    // joined string can follow the WHERE clause in tables directly. For example, dataOrigin
    // Some(0) keeps rows that have a job execution id, any other value keeps rows without one, and
    // status -1 selects null statuses.
    val criterias: String = Seq(
      // single quotes are doubled so the town code stays inside its SQL literal
      input.city.map(c => s" and i.codecommune = '${c.replace("'", "''")}'"),

      input.dataOrigin.map(o => s" and i.jobexecutionid is ${if(o==0) "NOT NULL" else "NULL"}"),
      input.withoutCode.map(wc => if(wc) " and i.identifiant IS NULL" else ""),
      input.status.map(status => if(status == -1) " and i.statut is null" else " and i.statut = " + status ),

      input.usage.map(usage => s" and u.usages$usage >= 1"),
      getCodeInstallationFilter(input.filterIds, allowedStations, habilitations),
      input.searchValue.map(s => if(s == "l") "" else installationSearchSQL(s, InstallationTypeUtil.BOREHOLE)),
      input.referentIds.map(refIds => if(refIds.nonEmpty) " and administrator.administratorId in (" + StringUtil.inList(refIds) + ")" else ""),
      input.operatorIds.map(opeIds => if(opeIds.nonEmpty) " and operator.operatorId in (" + StringUtil.inList(opeIds) + ")" else "")
    ).flatten.mkString("")

    // Usage codes are read in ascending code order, which fixes the order of the flags and of the
    // count columns built below.
    val usages = SQL"""select * from codes_sandre where champ = 'PIEZOMETRES_PRELEVEMENTS.USAGES' order by code asc""".as(SandreCode.parser.*)

    // Each usage code gets a flag expression and a count column. For example, code 3 with
    // reference "A,B" counts the links whose sandre reference is A or B into usages3, and its flag
    // is true when that count is at least 1. A code without a reference gets a constant 0 column.
    // With no codes at all, the usage column is null and no join is added.
    val (usagesValue, joins) = if (usages.nonEmpty) {
      val translateusages = usages.map(usage => ("case when u.usages" + usage.code + " >= 1 then true else false end",
        if (usage.reference.isDefined) ("count(case when cs.codereference in (" + StringUtil.inListStr(usage.reference.get.split(",")) + ") then 1 end) usages" + usage.code)
        else
          "0 usages" + usage.code))

      (
        "concat(" + translateusages.map(_._1).mkString(",") + ")",
        " left join (select liu.codeinstallation, " +
          translateusages.map(_._2).mkString(",") +
          " from lien_installations_usages liu inner join codes_sandre cs on (liu.codeusage=cs.code and champ='USAGES') " +
          "group by liu.codeinstallation) u on i.codeinstallation = u.codeinstallation"
      )
    } else ("null", "")

    // Rows are capped at 5000 unless forceLoad is Some(true); None and Some(false) both keep the
    // cap.
    val forceLoad = if (input.forceLoad.contains(true)) {
      ""
    } else {
      "limit 5000"
    }

    // When absent, the intervenant type code defaults to 0 for administrators and 4 for operators.
    val adCode = administratorTypeCode.getOrElse("0")
    val opCode = operatorTypeCode.getOrElse("4")
    // A link counts as current only when its start date is missing or already past and its end
    // date is missing or not yet reached. The clause ends with WHERE so that the criteria
    // fragments can be appended directly.
    val tables =
      s"""
                from aep_installations i
                    left join inst_forages f on i.codeinstallation = f.codeinstallation
                    left join (
                        select lfa.codeinstallation, a.libelle from lien_forages_aquifere lfa, aquiferes a where lfa.numeroordre = 0 and lfa.codeaquifere = a.codeaquifere
                        ) a on a.codeinstallation = i.codeinstallation
                    left join (select distinct lii.codeinstallation, i.codeintervenant administratorId, i.nom administratorName from lien_installations_intervenants lii, intervenants i
                        where lii.codeintervenant = i.codeintervenant and lii.typeintervenant = $adCode
                            and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) administrator
                        on administrator.codeinstallation = i.codeinstallation
                    left join (select distinct lii.codeinstallation, i.codeintervenant operatorId, i.nom operatorName from lien_installations_intervenants lii, intervenants i
                        where lii.codeintervenant = i.codeintervenant and lii.typeintervenant = $opCode
                            and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) operator
                        on operator.codeinstallation = i.codeinstallation
                    left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
                        from lien_installations_intervenants
                        where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                        group by codeinstallation) lienInstInt
                    on (lienInstInt.codeinstallation = i.codeinstallation)
                    left join aep_secteurs sec on (i.idSecteur = sec.identifiant)
                    left join communes com on (com.codecommune = i.codecommune)
                    left join codes_sandre mdg on (mdg.champ = 'PIEZOMETRES.MODEGISEMENT' and mdg.code = f.modegisement)
                    $joins
                WHERE i.typeinstallation = 0
            """
    // The #$ parts are spliced in as verbatim text, not bound parameters. The usage column comes
    // last in the select list, which is why it needs no trailing comma before the from clause.
    val results: Seq[BoreholeTableLine] = SQL"""
            select
                i.codeinstallation id,
                i.identifiant code,
                i.nom,
                i.codecommune townCode,
                concat(coalesce(com.nom, ''), ' [', com.codecommune, ']') townName,
                i.x,
                i.y,
                i.typeprojection::integer projection,
                getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer) projectionLabel,
                f.profondeur,
                mdg.libelle fieldMode,
                a.libelle aquifer,
                i.jobexecutionid,
                i.statut,
                getSandreLabel('ANALYSES.STATUT', i.statut) statusLabel,
                administrator.administratorId,
                administrator.administratorName,
                operator.operatorId,
                operator.operatorName,
                i.originedonnees dataOrigin,
                lienInstInt.internalRef,
                sec.identifiant idSecteur,
                sec.libelle libelleSecteur,
                #$usagesValue
                #$tables
                #$criterias
                #$forceLoad
             """
      .as(BoreholeTableLine.parser.*)

    // Reuses the same joins and filters. Because count(*) returns a single row, the appended limit
    // does not cap it, so nbElements can exceed the number of lines returned.
    val nbElements = SQL"""
            SELECT
                count(*)
                #$tables
                #$criterias
                #$forceLoad
            """.as(scalar[Int].single)
    (results, nbElements)
  }
}
