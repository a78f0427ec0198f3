/*
 * Builds the installation table and the offline installation bundle from SQL through Anorm, using
 * an injected Play Database and a set of per-type installation DAOs. The table method assembles
 * optional filter fragments and one shared FROM/JOIN clause, then runs them twice: once for the
 * lines and once for a count. The offline method first selects the installation ids and type codes
 * reachable through a user's open campaigns. It then groups them by type code and asks the
 * matching DAO for each group's full records.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.installation.domain.output.InstallationTableLine
import dao.installation.domain._
import dao.installation.itf.InstallationTableDao
import fr.aquasys.daeau.installation.itf._
import fr.aquasys.daeau.installation.itf.borehole.InstallationBoreholeDao
import fr.aquasys.utils.{InstallationTypeUtil, StringUtil}
import play.api.db.Database
import util.{InstallationSQLUtil, SieauFilteredTableLine}

/**
 * All constructor parameters sit in one implicit list, so the database and every DAO are implicit
 * values inside the class.
 */
class AnormInstallationTableDao @Inject() (implicit database: Database,
                                           installationDao : InstallationDao,
                                           installationBoreholeDao : InstallationBoreholeDao,
                                           installationLiftingDao : InstallationLiftingDao,
                                           installationCaptureDao : InstallationCaptureDao,
                                           installationTankDao : InstallationTankDao,
                                           installationTreatmentDao : InstallationTreatmentDao,
                                           installationPumpingDao : InstallationPumpingDao,
                                           installationSTEPDao : InstallationSTEPDao,
                                           installationNetworkDao : InstallationNetworkDao,
                                           industrialSiteDao : IndustrialSiteDao) extends InstallationTableDao {
  /**
   * Returns the table lines together with the value of a count(*) run over the same joins and
   * filters.
   */
  override def getInstallationTable (input: InstallationTableInput, administratorTypeCode: Option[String] = None, operatorTypeCode: Option[String] = None,
                                     allowedStations : Seq[Int] = Seq(), habilitations: String) : (Seq[InstallationTableLine], Int) = {
    // Both queries run on this one connection, which is released when the block ends.
    database.withConnection { implicit c =>
      // Each present option yields a raw SQL fragment starting with " and ", to be appended after
      // "WHERE true"; flatten drops the absent ones. For example, city Some("L'Isle") gives " and
      // i.codecommune = 'L''Isle'", with the quote doubled. A withoutCode of false and an empty id
      // list both add an empty string, so they filter nothing.
      val criterias = Seq(
        input.city.map(code => s" and i.codecommune = '${code.replace("'", "''")}'"),
        input.installationType.map(t =>s" and i.typeinstallation = $t"),
        input.dataOrigin.map(o => s" and i.jobexecutionid is ${if (o == 0) "NOT NULL" else "NULL"}"),
        input.withoutCode.map(wc => if(wc) " and i.identifiant IS NULL" else ""),
        input.status.map(s =>
          if (s == -1) {
            " and i.statut is null"
          } else {
            // A status of -1 is turned into an "is null" test; any other value is compared for
            // equality.
            s" and i.statut = $s"
          }),
        SieauFilteredTableLine.getCodeInstallationFilter(input.filterIds, allowedStations, habilitations),
        input.searchValue.map(s => InstallationSQLUtil.installationSearchSQL(s,-1)),

        input.referentIds.map(refIds =>
          if (!refIds.isEmpty) s" and administrator.administratorId in (${StringUtil.inList(refIds)})" else ""),
        input.operatorIds.map(opeIds =>
          if (!opeIds.isEmpty) s" and operator.operatorId in (${StringUtil.inList(opeIds)})" else ""
        )
      ).flatten.mkString("")
      // Unless forceLoad is exactly Some(true), the line query is capped at 5000 rows.
      val forceLoad = if (!input.forceLoad.contains(true)) "limit 5000" else ""
      // The type codes default to "0" for administrators and "4" for operators; a value that does
      // not parse as an integer throws NumberFormatException.
      val adCode = administratorTypeCode.getOrElse("0").trim.toInt
      val opCode = operatorTypeCode.getOrElse("4").trim.toInt
      // Shared by both queries so the count sees the same joins and filters as the lines. A link
      // counts as current when its start date is null or past and its end date is null or not yet
      // reached. An installation with several current links of the administrator or operator type
      // appears once per link. Internal references of all current links are joined with commas.
      val tables = s"""from aep_installations i
            left join aep_installations_types ait on i.typeinstallation = ait.typeinstallation
            left join (select distinct ai.codeinstallation id, i.codeintervenant administratorId, i.nom administratorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant = $adCode
                    and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) administrator
            on administrator.id = i.codeinstallation
            left join (select distinct ai.codeinstallation id, i.codeintervenant operatorId, i.nom operatorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant = $opCode
                    and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) operator
            on operator.id = i.codeinstallation
            left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
                from lien_installations_intervenants
                where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                group by codeinstallation) lienInstInt
                on (lienInstInt.codeinstallation = i.codeinstallation)
            left join lien_installations_info_geo as geo on (i.codeinstallation = geo.codeinstallation)
            left join aep_secteurs sec on (i.idsecteur = sec.identifiant)
            left join communes com on (com.codecommune = i.codecommune)
            WHERE true"""

      // The #$ interpolations insert the fragments as raw SQL text rather than as bound
      // parameters.
      val results =
        SQL"""
            SELECT
                i.codeinstallation id,
                i.identifiant code,
                i.typeinstallation installationType,
                ait.libelle installationTypeLabel,
                i.nom,
                i.codecommune townCode,
                concat(coalesce(com.nom, ''), ' [', com.codecommune, ']') townName,
                i.x,
                i.y,
                i.typeprojection::integer projection,
                getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer) projectionLabel,
                i.originedonnees dataOrigin,
                i.jobexecutionid,
                i.statut status,
                getSandreLabel('ANALYSES.STATUT', i.statut) statusLabel,
                administrator.administratorId,
                administrator.administratorName,
                operator.operatorId,
                operator.operatorName,
                lienInstInt.internalRef,
                concat(geo.parcelle, ' ', geo.section) as codeparcellaire,
                sec.identifiant idSecteur,
                sec.libelle libelleSecteur
                #$tables
                #$criterias
                #$forceLoad
             """.as(InstallationTableLine.parser.*)

      // count(*) returns a single row, so the appended limit does not cap it, and the total can be
      // larger than the number of lines returned.
      val nbElements =
        SQL"""
            SELECT
                count(*)
                #$tables
                #$criterias
                #$forceLoad
             """.as(scalar[Int].single)

      (results, nbElements)
    }
  }

  /**
   * Runs in a transaction, which Play commits when the block returns and rolls back if it throws.
   */
  override def getOfflineInstallationDescriptions(user: String) = {
    database.withTransaction { implicit c =>
      // Reads the first two columns by position, the installation id and the type code; flatten
      // turns each row into an (Int, Int) tuple.
      val parser = get[Int](1) ~ get[Int](2)
      // $user is bound as a parameter here. Campaigns with status 3 and visits with status 3 or
      // above are left out. An admin user ("1") sees every matching campaign; other users see only
      // campaigns they last updated or that are tied to their intervenant code. Because
      // visite.statutvisite is tested in the WHERE clause, sites with no visit row are dropped
      // despite the left join.
      val insts = SQL"""
                    select distinct inst.codeinstallation, inst.typeinstallation
                        from campagnes_sites sites
                        inner join campagnes camp on (camp.codecampagne = sites.codecampagne and camp.typestation = 7 and sites.typestation = 7)
                        inner join aep_installations inst on (sites.codesite = inst.codeinstallation)
                        inner join aep_installations_types type_inst on (type_inst.typeinstallation = inst.typeinstallation and type_inst.affiche = true)
                        left join inst_visites visite on (visite.codeinstallation = sites.codesite and visite.codecampagne = camp.codecampagne)
                        left join contacts ctc on (ctc.codecontact = camp.codecontact),
                        utilisateurs
                            where login=$user
                                and (camp.statut is null or camp.statut <> 3)
			                    and visite.statutvisite < 3
                                and (isadmin='1' or camp.loginmaj=$user or
                                    camp.codeintervenant = utilisateurs.codeintervenant::varchar or
                                    camp.codecontact = utilisateurs.codeintervenant or
                                    camp.codegestionnaire = utilisateurs.codeintervenant)
                   """.as(parser *).map(flatten)
      // Keys are type codes, so each group lists the installations of one type.
      val grouped = insts.groupBy(_._2)

      // The first field loads the common record for every selected installation. Each further
      // field loads only the group whose type code matches its DAO, and an absent group gives an
      // empty Seq. flatMap flattens whatever each DAO call returns, so ids the DAO returns nothing
      // for simply leave no entry.
      InstallationDescriptions(
        insts.flatMap(inst => installationDao.getWC(inst._1)),
        if (grouped.isDefinedAt(InstallationTypeUtil.BOREHOLE)) grouped(InstallationTypeUtil.BOREHOLE).flatMap(inst =>   installationBoreholeDao.getWithLinksWC(inst._1)) else Seq(),
        if (grouped.isDefinedAt(9)) grouped(9).flatMap(inst =>   installationLiftingDao.getWithLinksWC(inst._1)) else Seq(),
        if (grouped.isDefinedAt(8)) grouped(8).flatMap(inst =>   installationCaptureDao.getWithLinksWC(inst._1)) else Seq(),
        if (grouped.isDefinedAt(12)) grouped(12).flatMap(inst => installationTankDao.getWithLinksWC(inst._1)) else Seq(),
        if (grouped.isDefinedAt(11)) grouped(11).flatMap(inst => installationTreatmentDao.getWC(inst._1)) else Seq(),
        if (grouped.isDefinedAt(10)) grouped(10).flatMap(inst => installationPumpingDao.getWithLinksWC(inst._1)) else Seq(),
        if (grouped.isDefinedAt(2)) grouped(2).flatMap(inst =>   installationSTEPDao.getWithLinksWC(inst._1)) else Seq(),
        if (grouped.isDefinedAt(InstallationTypeUtil.INDUSTRIAL_SITE)) grouped(InstallationTypeUtil.INDUSTRIAL_SITE).flatMap(inst =>   industrialSiteDao.get(inst._1)) else Seq(),
        if (grouped.isDefinedAt(InstallationTypeUtil.NETWORK)) grouped(InstallationTypeUtil.NETWORK).flatMap(inst => installationNetworkDao.getWC(inst._1)) else Seq()
      )
    }
  }

}
