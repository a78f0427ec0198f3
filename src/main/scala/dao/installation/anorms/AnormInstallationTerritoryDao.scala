/*
 * Runs fixed, parameterless SQL reports over installations, industrial sites, activities and
 * per-parameter emissions, returning parsed rows for territory-wide statistics and exports. Each
 * method borrows one connection from the injected Play Database, runs a single statement through
 * Anorm and reads every row with a parser's .* before withConnection releases the connection. The
 * methods share no state and may be called in any order. Every method that separates industries
 * from other categories uses one rule: category 1, the icpe or conventiondeversement flag, or a
 * declaration makes a site industrial, and every other category requires all three to be absent.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.installation.domain.territory._
import dao.installation.itf.TerritoryDao
import play.api.db.Database

/**
 * The Database is taken implicitly and used by every method. None of the SQL"..." strings
 * interpolate a value, so each statement is sent exactly as written.
 */
class AnormInstallationTerritoryDao @Inject()(implicit database: Database) extends TerritoryDao {
  /**
   * Counts industrial sites per section, the section being the first character of the site's
   * activity code. The inner join keeps only sites whose first character equals the code of some
   * inst_activites row, so sites under any other first character are left out. Rows are sorted by
   * section, ascending.
   */
  override def getIndustrialSiteActivityStat(): Seq[IndustrialSiteActivityStat] = {
    database.withConnection { implicit c =>
      // Grouping by section and label together means that a section whose single-character code
      // matches several inst_activites rows yields one row per label.
      SQL"""select left(inst_sites_indus.codeactivite,1) Section, inst_activites.libelle, count(*) nb_etablissements
               from inst_sites_indus inner join inst_activites on (left(inst_sites_indus.codeactivite,1)=inst_activites.codeactivite)
               group by left(inst_sites_indus.codeactivite,1),inst_activites.libelle
               order by 1 asc
               """.as(IndustrialSiteActivityStat.parser.*)
    }
  }

  /**
   * Returns one (label, count) pair per diagnosis category, nine in all, highest count first,
   * because the closing order by 2 desc applies to the whole union. Each branch is an ungrouped
   * count(*), so it returns a row even when its count is zero. Since every label differs, the
   * union drops none of them.
   */
  override def getTerritoryDiagnosis(): Seq[(String, Long)] = {
    // Anorm column positions start at 1, so the unaliased count(*) of each branch is read as
    // position 2. count(*) never yields null, so a plain Long is enough.
    database.withConnection { implicit c =>
      // label and count are read by column position
      val parser = get[String](1) ~ get[Long](2)
      // Industries takes category 1, the icpe or conventiondeversement flag, or a declaration row.
      // Artisans, Activités domestiques, Agriculture and Hospitalier take categories 2, 3 or null,
      // 4 and 5, and require all three to be absent; "is not true" treats a null flag as unset. A
      // typeinstallation=1 site therefore falls into at most one of these five. The category comes
      // from the site when set, else from its activity. ICPE and Conventionnées count
      // inst_sites_indus directly, with no installation-type filter, so they can overlap
      // Industries.
      SQL"""
                select 'Etablissements' as stat, count(*) from aep_installations where typeinstallation=1
                union
                select 'Domestiques', count(*) from aep_installations where typeinstallation=21
                union
                select 'Industries', count(*) from aep_installations
                    inner join inst_sites_indus indus on (aep_installations.codeInstallation=indus.codeInstallation)
                    left join inst_activites activite on (activite.codeactivite = indus.codeactivite)
                        where typeinstallation=1
                            and (COALESCE(indus.categorieActivite, activite.categorieActivite) = 1
			                or indus.icpe
			                or indus.conventiondeversement
			                or exists (select codeinstallation from inst_activites_declarations where codeinstallation = indus.codeinstallation))
                union
                select 'Artisans', count(*) from aep_installations
                    inner join inst_sites_indus indus on (aep_installations.codeInstallation=indus.codeInstallation)
                    left join inst_activites activite on (activite.codeactivite = indus.codeactivite)
                        where typeinstallation=1
                            and COALESCE(indus.categorieActivite, activite.categorieActivite) = 2
                            and indus.icpe is not true
			                and indus.conventiondeversement is not true
			                and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = indus.codeinstallation)
                union
                select 'Activités domestiques', count(*) from aep_installations
                    inner join inst_sites_indus indus on (aep_installations.codeInstallation=indus.codeInstallation)
                    left join inst_activites activite on (activite.codeactivite = indus.codeactivite)
                        where typeinstallation=1
                            and (COALESCE(indus.categorieActivite, activite.categorieActivite) = 3 or COALESCE(indus.categorieActivite, activite.categorieActivite) is null)
                            and indus.icpe is not true
			                and indus.conventiondeversement is not true
			                and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = indus.codeinstallation)
                union
                select 'Agriculture', count(*) from aep_installations
                    inner join inst_sites_indus indus on (aep_installations.codeInstallation=indus.codeInstallation)
                    left join inst_activites activite on (activite.codeactivite = indus.codeactivite)
                        where typeinstallation=1
                            and COALESCE(indus.categorieActivite, activite.categorieActivite) = 4
                            and indus.icpe is not true
			                and indus.conventiondeversement is not true
			                and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = indus.codeinstallation)
                union
                select 'Hospitalier', count(*) from aep_installations
                    inner join inst_sites_indus indus on (aep_installations.codeInstallation=indus.codeInstallation)
                    left join inst_activites activite on (activite.codeactivite = indus.codeactivite)
                        where typeinstallation=1
                            and COALESCE(indus.categorieActivite, activite.categorieActivite) = 5
                            and indus.icpe is not true
			                and indus.conventiondeversement is not true
			                and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = indus.codeinstallation)
                union
                select 'ICPE', count(*) from inst_sites_indus where icpe=true
                union
                select 'Conventionnées', count(*) from inst_sites_indus where conventiondeversement=true order by 2 desc
                """
        .as(parser.*)
        .map { case a ~ b => (a, b) }
    }
  }

  /**
   * Lists for export every installation with typeinstallation 1 and every one with 21. Each row
   * also carries the linked station's idstation and the name of the typeinstallation=2
   * installation whose identifiant matches it. Left joins keep installations that lack a site,
   * commune, activity, label or link, leaving those columns null.
   */
  override def getTerritorySpecifiExportActivities(): Seq[TerritorySpecificExportActivites] = {
    // An installation linked to several stations yields one row per link. One with no matching
    // link gets null idstation and step.
    database.withConnection { implicit c =>
      // codes_sandre is joined twice under two aliases: once for the category label and once for
      // the trancheeffectif label, each limited to its own champ value or a null champ. The second
      // branch puts the literal 'Domestique' in the category column, null in the site-only
      // columns, and looks up links with typestationliee 8 instead of 7. Both branches must keep
      // the same column count and compatible types for the union. The union drops exact duplicate
      // rows, and order by 1,2,3 sorts by category label, commune name, then installation name.
      SQL"""select LEX_Categories.libelle categorie, communes.nom commune, aep_installations.nom etablissement, aep_installations.identifiant, siret, communes.codecommune , inst_sites_indus.codeactivite, inst_activites.libelle activite, conventionDeversement, LEX_Effectifs.libelle tranche_effectif, icpe, aep_installations.x, aep_installations.y,
                idstation, step.nom step
                from aep_installations left join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                left join communes on (aep_installations.codecommune=communes.codecommune)
                left join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
                left join codes_sandre LEX_Categories on (COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) =LEX_Categories.code and (LEX_Categories.champ='ACTIVITES.CATEGORIE' or LEX_Categories.champ is null))
                left join codes_sandre LEX_Effectifs on (inst_sites_indus.trancheeffectif=LEX_Effectifs.code and (LEX_Effectifs.champ='SITE_INDUS.EFFECTIF' or LEX_Effectifs.champ is null))
                left join lien_stations on (lien_stations.idstationliee=aep_installations.identifiant and typestation=7 and typestationliee=7)
                left join aep_installations step on (idstation=step.identifiant and step.typeinstallation=2)
                where aep_installations.typeinstallation=1
                union
                select 'Domestique', communes.nom, aep_installations.nom, aep_installations.identifiant, null siret, communes.codecommune , null codeactivite, null activite, null conventionDeversement, null Effectif, null icpe, aep_installations.x, aep_installations.y,
                idstation, step.nom
                from aep_installations
                left join communes on (aep_installations.codecommune=communes.codecommune)
                left join lien_stations on (lien_stations.idstationliee=aep_installations.identifiant and typestation=7 and typestationliee=8)
                left join aep_installations step on (idstation=step.identifiant and step.typeinstallation=2)
                where aep_installations.typeinstallation=21
                order by 1,2,3"""
        .as(TerritorySpecificExportActivites.parser.*)
    }
  }

  /**
   * Builds per-activity, per-parameter emission estimates for artisan rows (emission
   * categorieActivite 2) and industrial rows (1), selecting sites by the same rules as the
   * diagnosis counts. For each emission row it reports the number of selected establishments,
   * their estimated staff, flux per employee times staff, flux per company times establishments,
   * and a total across activities for the parameter.
   */
  override def getTerritorySpecificExportPollutantsEmissions(): Seq[TerritorySpecificExportPollutantsEmissions] = {
    // sourcedonnees 0 is reported as RSDE and any other value, null included, as BDREP. A
    // trancheeffectif outside the case table yields null, which sum skips, so such a site adds to
    // the establishment count but not to the staff. A null staff or flux makes the matching
    // product null. The filter act_artisans.nbEtablissements is not null keeps only emission rows
    // whose activity has at least one selected site. select distinct and union drop repeated rows,
    // and order by 1,2,4 sorts by branch label, source, then establishment count.
    database.withConnection { implicit c =>
      // Each branch joins two aggregates over the same selected sites. act_artisans, per activity
      // and parameter, holds the establishment count and the staff sum, where the case table turns
      // each site's trancheeffectif band into a head count. act_etablissements, per parameter,
      // sums fluxkgjourentreprise times establishment count over all activities. Example: three
      // artisan sites of one activity in bands 1, 2 and 12 give nbEtablissements 3 and nbSalaries
      // 1+4+35=40. With fluxkgjouremploye 0.5 and fluxkgjourentreprise 2, totalFluxParEmployes is
      // 20 and totalFluxDesEntreprises is 6.
      SQL"""select distinct 'artisan' as categorie_activite, case when sourcedonnees=0 then 'RSDE' else 'BDREP' end sourcedonnees, inst_activites_emissions.codeactivite, act_artisans.nbEtablissements, inst_activites_emissions.codeparametre, analyses_parametres.nom,fluxkgjourentreprise,
                fluxkgjouremploye, act_artisans.nbSalaries, fluxkgjouremploye*nbsalaries totalFluxParEmployes, fluxkgjourentreprise*act_artisans.nbEtablissements totalFluxDesEntreprises, totalEmissionsEtablissements
                from inst_activites_emissions
                inner join analyses_parametres on (inst_activites_emissions.codeParametre=analyses_parametres.code)
                left join
                    (select activites.codeactivite, inst_activites_emissions.codeparametre, activites.nbEtablissements nbEtablissements, activites.nbSalaries nbSalaries
                        from inst_activites_emissions
                        inner join (
                            select inst_activites.codeactivite, count(*) nbEtablissements,
                                sum(case
                                when trancheeffectif in (0,-1) then 0 when trancheeffectif=1 then 1 when trancheeffectif=2 then 4 when trancheeffectif=3 then 8 when trancheeffectif=11 then 15
                                when trancheeffectif=12 then 35 when trancheeffectif=21 then 75 when trancheeffectif=22 then 150 when trancheeffectif=31 then 225 when trancheeffectif=32 then 375
                                when trancheeffectif=41 then 750 when trancheeffectif=42 then 1500 when trancheeffectif=51 then 3500 when trancheeffectif=52 then 7500 when trancheeffectif=53 then 10000
                                end) nbSalaries
                                from aep_installations
                                inner join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                                inner join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
                                    where aep_installations.typeinstallation=1
                                        and (COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) = 2)
                                        and inst_sites_indus.icpe is not true
                                        and inst_sites_indus.conventiondeversement is not true
                                        and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation)
                                            group by inst_activites.codeactivite
                        ) activites on (activites.codeactivite=inst_activites_emissions.codeactivite)
                    where inst_activites_emissions.categorieActivite=2
                ) act_artisans on (inst_activites_emissions.codeactivite=act_artisans.codeactivite and inst_activites_emissions.codeparametre=act_artisans.codeparametre)
                left join
                    (select inst_activites_emissions.codeparametre, sum(fluxkgjourentreprise*activites.nbetablissements) totalEmissionsEtablissements
                        from inst_activites_emissions
                        inner join (
                            select inst_activites.codeactivite, count(*) nbEtablissements,
                                sum(case
                                when trancheeffectif in (0,-1) then 0 when trancheeffectif=1 then 1 when trancheeffectif=2 then 4 when trancheeffectif=3 then 8 when trancheeffectif=11 then 15
                                when trancheeffectif=12 then 35 when trancheeffectif=21 then 75 when trancheeffectif=22 then 150 when trancheeffectif=31 then 225 when trancheeffectif=32 then 375
                                when trancheeffectif=41 then 750 when trancheeffectif=42 then 1500 when trancheeffectif=51 then 3500 when trancheeffectif=52 then 7500 when trancheeffectif=53 then 10000
                                end) salaries
                                from aep_installations
                                inner join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                                inner join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
                                    where aep_installations.typeinstallation=1
                                        and (COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) = 2)
                                        and inst_sites_indus.icpe is not true
                                        and inst_sites_indus.conventiondeversement is not true
                                        and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation)
                                            group by inst_activites.codeactivite
                            ) activites on (activites.codeactivite=inst_activites_emissions.codeactivite)
                                group by inst_activites_emissions.codeparametre
                        ) act_etablissements on (inst_activites_emissions.codeparametre=act_etablissements.codeparametre)
                    where inst_activites_emissions.categorieactivite=2 and act_artisans.nbEtablissements is not null
            union
                select distinct 'industriel', case when sourcedonnees=0 then 'RSDE' else 'BDREP' end sourcedonnees, inst_activites_emissions.codeactivite, act_artisans.nbEtablissements, inst_activites_emissions.codeparametre, analyses_parametres.nom,fluxkgjourentreprise,
                    fluxkgjouremploye, act_artisans.nbSalaries, fluxkgjouremploye*nbsalaries totalFluxParEmployes, fluxkgjourentreprise*act_artisans.nbEtablissements totalFluxDesEntreprises, totalEmissionsEtablissements
                    from inst_activites_emissions
                    inner join analyses_parametres on (inst_activites_emissions.codeParametre=analyses_parametres.code)
                    left join
                        (select activites.codeactivite, inst_activites_emissions.codeparametre, activites.nbEtablissements nbEtablissements, activites.nbSalaries nbSalaries
                            from inst_activites_emissions
                            inner join (
                                select inst_activites.codeactivite, count(*) nbEtablissements,
                                    sum(case
                                    when trancheeffectif in (0,-1) then 0 when trancheeffectif=1 then 1 when trancheeffectif=2 then 4 when trancheeffectif=3 then 8 when trancheeffectif=11 then 15
                                    when trancheeffectif=12 then 35 when trancheeffectif=21 then 75 when trancheeffectif=22 then 150 when trancheeffectif=31 then 225 when trancheeffectif=32 then 375
                                    when trancheeffectif=41 then 750 when trancheeffectif=42 then 1500 when trancheeffectif=51 then 3500 when trancheeffectif=52 then 7500 when trancheeffectif=53 then 10000
                                    end) nbSalaries
                                    from aep_installations
                                    inner join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                                    inner join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
                                        where aep_installations.typeinstallation=1
                                            and ((COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) = 1)
                                            or inst_sites_indus.icpe
                                                or inst_sites_indus.conventiondeversement
                                                or exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation))
                                                group by inst_activites.codeactivite
                            ) activites on (activites.codeactivite=inst_activites_emissions.codeactivite)
                                where inst_activites_emissions.categorieActivite=1
                        ) act_artisans on (inst_activites_emissions.codeactivite=act_artisans.codeactivite and inst_activites_emissions.codeparametre=act_artisans.codeparametre)
                    left join
                        (select inst_activites_emissions.codeparametre, sum(fluxkgjourentreprise*activites.nbetablissements) totalEmissionsEtablissements
                            from inst_activites_emissions
                            inner join (
                                select inst_activites.codeactivite, count(*) nbEtablissements,
                                sum(case
                                    when trancheeffectif in (0,-1) then 0 when trancheeffectif=1 then 1 when trancheeffectif=2 then 4 when trancheeffectif=3 then 8 when trancheeffectif=11 then 15
                                    when trancheeffectif=12 then 35 when trancheeffectif=21 then 75 when trancheeffectif=22 then 150 when trancheeffectif=31 then 225 when trancheeffectif=32 then 375
                                    when trancheeffectif=41 then 750 when trancheeffectif=42 then 1500 when trancheeffectif=51 then 3500 when trancheeffectif=52 then 7500 when trancheeffectif=53 then 10000
                                    end) salaries
                                    from aep_installations
                                    inner join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                                    inner join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
                                        where aep_installations.typeinstallation=1
                                            and ((COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) = 1)
                                            or inst_sites_indus.icpe
                                                or inst_sites_indus.conventiondeversement
                                                or exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation))
                                                group by inst_activites.codeactivite
                            ) activites on (activites.codeactivite=inst_activites_emissions.codeactivite)
                                group by inst_activites_emissions.codeparametre
                        ) act_etablissements on (inst_activites_emissions.codeparametre=act_etablissements.codeparametre)
                        where inst_activites_emissions.categorieactivite=1 and act_artisans.nbEtablissements is not null
                            order by 1,2,4
            """
        .as(TerritorySpecificExportPollutantsEmissions.parser.*)
    }
  }
}
