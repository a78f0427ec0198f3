/*
 * Builds the industrial site table by running a row query and a count query on one borrowed
 * connection. Both queries share the same joined FROM/WHERE text, the same spliced criteria
 * string, the same city and activity bind parameters and the same optional row limit. Each row is
 * mapped by IndustrialSiteTableLine.parser, and the method returns the rows together with the
 * count.
 */
package dao.installationTypes.industrialSite.anorms

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.installationTypes.industrialSite.domain.{IndustrialSiteTableInput, IndustrialSiteTableLine}
import dao.installationTypes.industrialSite.itf.IndustrialSiteTableDao
import fr.aquasys.utils.InstallationTypeUtil
import play.api.db.Database
import util.{InstallationSQLUtil, SieauFilteredTableLine}

/**
 * The implicit Database is injected. Each call borrows a connection through withConnection, which
 * releases it when the block ends.
 */
class AnormIndustrialSiteTableDao @Inject()(implicit database: Database) extends IndustrialSiteTableDao {

  override def getIndustrialSitesTable(input: IndustrialSiteTableInput, allowedStations: Seq[Int] = Nil, habilitations: String) : (Seq[IndustrialSiteTableLine], Int) = {
    database.withConnection { implicit c =>

      // Each optional filter yields Some(fragment) or None. flatten drops the Nones, and the
      // remaining fragments are concatenated with no separator. For example, ICPE=Some(true) and
      // dischargeAgreement=Some(false) give " and si.icpe = true" followed by "". These fragments
      // are spliced raw through #$ rather than bound as parameters.
      val criterias: String = Seq(
        input.ICPE.map(icpe => if(icpe) " and si.icpe = true" else ""),
        input.dischargeAgreement.map(discharge => if(discharge) " and si.conventiondeversement = true" else ""),
        SieauFilteredTableLine.getCodeInstallationFilter(input.filterIds, allowedStations, habilitations),
        input.searchValue.map(search => InstallationSQLUtil.installationSearchSQL(search, InstallationTypeUtil.INDUSTRIAL_SITE))
      ).flatten.mkString("")

      // Only Some(true) removes the cap. None and Some(false) both append "limit 5000" to the
      // query.
      val forceLoad: String = if (input.forceLoad.contains(true)) {
        ""
      } else {
        "limit 5000"
      }

      // The fixed text ends in a WHERE clause that restricts rows to typeinstallation = 1, so
      // every later criterion must begin with " and". The lienInstInt subquery joins, with commas,
      // the internal references of each installation's links that are active now. A link is active
      // when its start date is null or in the past and its end date is null or not yet reached.
      val tables: String = "\n                from aep_installations i\n                    left join inst_sites_indus si on i.codeinstallation = si.codeinstallation\n                    left join inst_activites act1 on si.codeactivite = act1.codeactivite\n                    left join inst_activites act2 on si.codeactivite2 = act2.codeactivite\n                    left join inst_activites act3 on si.codeactivite3 = act3.codeactivite\n                    left join inst_activites act4 on si.codeactivite4 = act4.codeactivite\n                    left join codes_sandre cs on (i.typeprojection::integer = cs.code and cs.champ = 'PIEZOMETRES.TYPEPROJECTION')\n                    left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation\n                        from lien_installations_intervenants\n                            where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())\n                                group by codeinstallation) lienInstInt\n                        on (lienInstInt.codeinstallation = i.codeinstallation)\n                   left join aep_secteurs sec on (i.idSecteur = sec.identifiant)\n                   left join communes com on (com.codecommune = i.codecommune)\n                   WHERE i.typeinstallation = 1\n            "

      val results: Seq[IndustrialSiteTableLine] =
        // #$ inserts raw SQL text, while ${...} becomes a bind parameter. The "::text is null or"
        // pattern turns the city and activity filters into no-ops when their Option is None.
        SQL"""
            select
                i.codeinstallation id,
                i.identifiant code,
                si.siret,
                i.nom,
                i.codecommune townCode,
                concat(coalesce(com.nom, ''), ' [', com.codecommune, ']') townName,
                si.personnel staff,
                si.trancheeffectif effectiveTranche,
                si.icpe,
                si.conventiondeversement dischargeAgreement,
                i.x,
                i.y,
                i.typeprojection::integer projection,
                getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer) projectionLabel,
                i.jobexecutionid,
                i.statut,
                getSandreLabel('ANALYSES.STATUT', i.statut) statusLabel,
                si.codeactivite activityCode,
                act1.libelle activityLibelle,
                si.codeactivite2 activityCode2,
                act2.libelle activityLibelle2,
                si.codeactivite3 activityCode3,
                act3.libelle activityLibelle3,
                si.codeactivite4 activityCode4,
                act4.libelle activityLibelle4,
                lienInstInt.internalRef
                #$tables
                #$criterias
                and (${input.city}::text is null or i.codecommune = ${input.city})
                and (${input.activity}::text is null or si.codeactivite = ${input.activity})
                #$forceLoad
            """.as(IndustrialSiteTableLine.parser.*)

      val nbElements: Int =
        // The count reuses the same tables, criteria and parameters, so it is computed over the
        // same filter as the rows. scalar[Int].single expects exactly one result row and fails
        // otherwise.
        SQL"""
            SELECT
                count(*)
                #$tables
                #$criterias
                and (${input.city}::text is null or i.codecommune = ${input.city})
                and (${input.activity}::text is null or si.codeactivite = ${input.activity})
                #$forceLoad
             """.as(scalar[Int].single)

      (results, nbElements)
    }
  }

}
