/*
 * Reads, for one sewage treatment station identified by its identifiant, the pollutant emissions
 * and establishment counts of the installations attached to it, through hand-written SQL run with
 * Anorm on a Play Database. The artisan and industry methods share one query builder:
 * getConditions turns the optional activity and basin filters into SQL fragments, and getRequest
 * picks a category-specific establishment filter and splices all of them into the query. The
 * domestic emissions and diagnosis methods each run a single standalone query with an ad hoc
 * positional parser. Each public method opens and releases its own connection, so no state is
 * shared between calls.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm.{SqlStringInterpolation, SqlParser, ~}
import dao.installation.STEPTerritoryDao
import dao.installation.domain.territory.STEPTerritoryEmissions
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database

/**
 * Database and LogUtil come in as an implicit second parameter list, so any implicit in scope at
 * construction can satisfy them; only database is used by the methods shown.
 */
class AnormSTEPTerritoryDao @Inject() ()(implicit database: Database, logUtil: LogUtil) extends STEPTerritoryDao {

  /** SOURCEDEDONNEES:
    * 0 = RSDE
    * 1 =  BDREP
    */

  override def getArtisansEmissions(idStation: String, activities: Option[Seq[String]], basins: Option[Seq[Int]]): Seq[STEPTerritoryEmissions] = {
    // Same path as getIndustriesEmissions, except that category 2 is passed to getRequest, which
    // selects the branch that excludes ICPE sites, sites under a discharge convention and sites
    // with activity declarations.
    database.withConnection { implicit c =>
      val (actCond, basinCond) = getConditions(activities, basins)
      // getRequest needs the implicit connection, so it must be called inside withConnection; the
      // connection is closed when this block returns.
      getRequest(idStation, 2, actCond, basinCond)
    }
  }

  /**
   * Runs the shared request with category 1, whose establishment filter is wider than a plain
   * category match (see getRequest).
   */
  override def getIndustriesEmissions(idStation: String, activities: Option[Seq[String]], basins: Option[Seq[Int]])
  : Seq[STEPTerritoryEmissions] = {
    database.withConnection { implicit c =>
      val (actCond, basinCond) = getConditions(activities, basins)
      // Category 1 is compared to the emissions table's categorieActivite and also selects the
      // inclusive OR branch of the establishment filter.
      getRequest(idStation, 1, actCond, basinCond)
    }
  }

  /**
   * Returns a pair of SQL fragments, each starting with " and ", or an empty string when the
   * filter is None, so they can be appended verbatim after an existing WHERE clause.
   */
  private def getConditions(activities: Option[Seq[String]], basins: Option[Seq[Int]]) = {
    // activity codes are inlined as SQL literals, so single quotes are doubled
    val activityCondition = if(activities.isDefined)
      // Each code is a prefix match: Some(Seq("10", "47")) yields " and
      // (inst_activites_emissions.codeactivite like '10%' or inst_activites_emissions.codeactivite
      // like '47%')". The column is qualified because the fragment lands in the outer query, where
      // that table is in scope.
      s""" and (${activities.get.map(a => "inst_activites_emissions.codeactivite like '"+a.replace("'", "''")+"%'").mkString(" or ")})"""
    else ""

    val basinCondition = if(basins.isDefined)
      // Basin ids are Ints and are joined straight into an IN list, so Some(Seq(3, 7)) becomes "
      // and inst_step_bassins_etablissements.idbassin in (3, 7)"; the table is only joined in the
      // per-station subquery, which is where this fragment is spliced.
      s""" and inst_step_bassins_etablissements.idbassin in (${basins.get.mkString(", ")})"""
    else ""

    (activityCondition, basinCondition)
  }

  /**
   * Builds and runs the emissions query for one activity category; actCond and basinCond must be
   * fragments from getConditions, since they are inserted as raw SQL and not bound as parameters.
   */
  private def getRequest(idStation: String, activityCategory: Long, actCond: String, basinCond: String)(implicit c: java.sql.Connection): Seq[STEPTerritoryEmissions] = {
    // The effective category is the site's own categorieActivite when set, otherwise that of its
    // activity. For category 1 a site qualifies by that category or by being ICPE, having a
    // discharge convention or having a declaration, so industries pick up those sites whatever
    // their category.
    val industryCondition = if(activityCategory == 1)
      " and (COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) = 1  "+
        "or inst_sites_indus.icpe or inst_sites_indus.conventiondeversement "+
        "or exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation)) "
    else
      // Any other category needs an exact effective-category match and none of the three industry
      // markers, so one site never counts both as an industry and as this category; "is not true"
      // also admits null flags.
      s" and COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) = $activityCategory " +
        s" and inst_sites_indus.icpe is not true"+
        s" and inst_sites_indus.conventiondeversement is not true"+
        s" and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation) "

    // In Anorm's SQL interpolator $x binds a parameter while #$x pastes raw text, which is why
    // idStation and activityCategory are bound and the condition fragments are spliced.
    // act_artisans counts establishments and estimated employees per activity for the
    // installations linked to this station, filtered by category and basins. act_etablissements
    // sums fluxkgjourentreprise times establishment count per parameter over every type-1
    // installation passing the category filter, with no station or basin restriction. Example:
    // flux 0.5 kg/day and 4 establishments give totalFluxDesEntreprises 2.0. The nbEtablissements
    // is not null test drops activities with no establishment at the station, and rows are sorted
    // by source label, then establishment count.
    SQL"""
            select distinct case when sourcedonnees=0 then 'RSDE' else 'BDREP' end sourcedonnees, inst_activites_emissions.codeactivite, act_artisans.nbEtablissements, inst_activites_emissions.codeparametre, analyses_parametres.nom,fluxkgjourentreprise,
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
                                            left join inst_step_bassins_etablissements on (inst_step_bassins_etablissements.codeinstallation=aep_installations.codeinstallation)
                                            left join aep_installations step on (step.codeinstallation=inst_step_bassins_etablissements.codestep)
                                                where aep_installations.typeinstallation=1 and step.identifiant=$idStation
                                                    #$industryCondition
                                                    #$basinCond
                                                    group by inst_activites.codeactivite
                                ) activites on (activites.codeactivite=inst_activites_emissions.codeactivite)
                                    where inst_activites_emissions.categorieActivite=$activityCategory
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
                                                    where aep_installations.typeinstallation=1 #$industryCondition group by inst_activites.codeactivite
                                ) activites on (activites.codeactivite=inst_activites_emissions.codeactivite) group by inst_activites_emissions.codeparametre
                            ) act_etablissements on (inst_activites_emissions.codeparametre=act_etablissements.codeparametre)
                        where inst_activites_emissions.categorieactivite=$activityCategory and act_artisans.nbEtablissements is not null #$actCond
                            order by 1,3
           """.as(STEPTerritoryEmissions.parser.*)
  }

  /**
   * Returns one (parameter code, short label, emission) tuple per parameter in the EMISSION_DOMEST
   * selection, computed from the analyses of type-21 installations attached to the station.
   */
  override def getDomesticSubscribersEmissions(idStation: String): Seq[(String, String, Option[Double])] = {
    // Columns are read by position, 1-based; emission is optional because any parameter code
    // absent from the CASE yields SQL null, which becomes None.
    val parser = SqlParser.get[String](1) ~ SqlParser.get[String](2) ~ SqlParser.get[Option[Double]](3)

    database.withConnection { implicit c =>
      // The selection table is cross joined, so every selected parameter meets every analysis row;
      // the sum of resultat is rounded to a whole number and then scaled by a per-code factor.
      // Example: for code '5296' a sum of 12.4 rounds to 12 and gives 12 × 67 = 804. Filtering on
      // step.identifiant in the WHERE clause drops rows where the left joins found no station, so
      // those joins behave as inner joins.
      SQL"""
                 select analyses_parametres_selections.codeparametre, libellecourt,
                    case when analyses_parametres_selections.codeparametre='5296' then round(sum(resultat)::numeric,0)*67
                    when analyses_parametres_selections.codeparametre='5349' then round(sum(resultat)::numeric,0)*53
                    when analyses_parametres_selections.codeparametre='5353' then round(sum(resultat)::numeric,0)*294
                    when analyses_parametres_selections.codeparametre='5375' then round(sum(resultat)::numeric,0)*87
                    when analyses_parametres_selections.codeparametre='5356' then round(sum(resultat)::numeric,0)*125
                    when analyses_parametres_selections.codeparametre='5474'  then round(sum(resultat)::numeric,0)*86
                    when analyses_parametres_selections.codeparametre='6366'  then round(sum(resultat)::numeric,0)*130
                    when analyses_parametres_selections.codeparametre='6369'  then round(sum(resultat)::numeric,0)*230
                    when analyses_parametres_selections.codeparametre='6370'  then round(sum(resultat)::numeric,0)*7.7
                    when analyses_parametres_selections.codeparametre='6371'  then round(sum(resultat)::numeric,0)*10
                    when analyses_parametres_selections.codeparametre='6600'  then round(sum(resultat)::numeric,0)*120
                    when analyses_parametres_selections.codeparametre='1959'  then round(sum(resultat)::numeric,0)*5.3
                    when analyses_parametres_selections.codeparametre='6598'  then round(sum(resultat)::numeric,0)*3264
                    when analyses_parametres_selections.codeparametre='1847'  then round(sum(resultat)::numeric,0)*22
                    when analyses_parametres_selections.codeparametre='6560'  then round(sum(resultat)::numeric,0)*0.68
                    when analyses_parametres_selections.codeparametre='1114'  then round(sum(resultat)::numeric,0)*106
                    when analyses_parametres_selections.codeparametre='1278'  then round(sum(resultat)::numeric,0)*35
                    when analyses_parametres_selections.codeparametre='1283'  then round(sum(resultat)::numeric,0)*6.5
                    when analyses_parametres_selections.codeparametre='1486'  then round(sum(resultat)::numeric,0)*13
                    when analyses_parametres_selections.codeparametre='1272'  then round(sum(resultat)::numeric,0)*54
                    when analyses_parametres_selections.codeparametre='6695'  then round(sum(resultat)::numeric,0)*1110
                    when analyses_parametres_selections.codeparametre='6644'  then round(sum(resultat)::numeric,0)*274
                    when analyses_parametres_selections.codeparametre='6693'  then round(sum(resultat)::numeric,0)*259
                    when analyses_parametres_selections.codeparametre='1453'  then round(sum(resultat)::numeric,0)*1.8
                    when analyses_parametres_selections.codeparametre='1458'  then round(sum(resultat)::numeric,0)*1.2
                    when analyses_parametres_selections.codeparametre='1115'  then round(sum(resultat)::numeric,0)*0.71
                    when analyses_parametres_selections.codeparametre='1116'  then round(sum(resultat)::numeric,0)*5.5
                    when analyses_parametres_selections.codeparametre='1117'  then round(sum(resultat)::numeric,0)*6.7
                    when analyses_parametres_selections.codeparametre='1118'  then round(sum(resultat)::numeric,0)*1
                    when analyses_parametres_selections.codeparametre='1191'  then round(sum(resultat)::numeric,0)*1.3
                    when analyses_parametres_selections.codeparametre='1517'  then round(sum(resultat)::numeric,0)*1.2
                    when analyses_parametres_selections.codeparametre='1524'  then round(sum(resultat)::numeric,0)*4.4
                    end emission
                    from inst_analyses  inner join aep_installations on (inst_analyses.codeinstallation=aep_installations.codeinstallation and typeinstallation=21)
                    left join inst_step_bassins_etablissements on (inst_step_bassins_etablissements.codeinstallation=aep_installations.codeinstallation)
                    left join aep_installations step on (codestep=step.codeinstallation and step.typeinstallation=2),
                    analyses_parametres_selections left join analyses_parametres on (analyses_parametres_selections.codeparametre=analyses_parametres.code)
                    where analyses_parametres_selections.code='EMISSION_DOMEST' and step.identifiant=$idStation
                    group by analyses_parametres_selections.codeparametre,libellecourt
               """.as(parser.*).map { case a ~ b ~ c => (a, b, c) }
    }
  }

  /**
   * Returns (label, count) rows describing the establishments connected to the station; the label
   * is optional because the per-category part can yield null when neither category lookup finds a
   * label.
   */
  override def getSTEPTerritoryDiagnosis(idStation: String): Seq[(Option[String], Long)] = {
    // Positional parser: column 1 is the label, column 2 the count, read as a Long.
    val parser = SqlParser.get[Option[String]](1) ~ SqlParser.get[Long](2)

    database.withConnection { implicit c =>
      // A UNION of labelled counts. Active establishments have statutactivite null or different
      // from '1' and a datefin that is null or not yet passed, and the closed count uses the
      // opposite test. The per-category part groups by the label computed from the site's
      // category, else the activity's category, else 'Assimilé domestique' when the site has no
      // activity code. The ICPE and convention counts do not filter on typeinstallation, and the
      // last part counts the basins of the station itself. UNION removes duplicate rows, and the
      // result is sorted by count, largest first.
      SQL"""
                select 'Etablissements', count(*)
                    from aep_installations inner join inst_step_bassins_etablissements on (aep_installations.codeinstallation=inst_step_bassins_etablissements.codeinstallation)
                    inner join aep_installations step on (inst_step_bassins_etablissements.codestep=step.codeinstallation)
                    inner join inst_sites_indus on (aep_installations.codeInstallation=inst_sites_indus.codeInstallation)
                    where aep_installations.typeinstallation=1 and step.identifiant=$idStation
                    and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>=now())
                    union
                    select 'Domestiques', count(*)
                    from aep_installations inner join inst_step_bassins_etablissements on (aep_installations.codeinstallation=inst_step_bassins_etablissements.codeinstallation)
                    inner join aep_installations step on (inst_step_bassins_etablissements.codestep=step.codeinstallation)
                    where aep_installations.typeinstallation=21 and step.identifiant=$idStation
                    union
                    select
                    case when inst_sites_indus.codeActivite is null then 'Assimilé domestique'
                    else
                    	case
                    	when etab_activites.libelle is null then lex_activites.libelle
                    	else etab_activites.libelle
                    	end
                    end,
                    count(*)
                    from aep_installations inner join inst_step_bassins_etablissements on (aep_installations.codeinstallation=inst_step_bassins_etablissements.codeinstallation)
                    inner join aep_installations step on (inst_step_bassins_etablissements.codestep=step.codeinstallation)
                    inner join inst_sites_indus on (aep_installations.codeInstallation=inst_sites_indus.codeInstallation)
                    left join inst_activites on (inst_sites_indus.codeActivite=inst_activites.codeActivite)
                    left join codes_sandre lex_activites on (inst_activites.categorieActivite=lex_activites.code and lex_activites.champ='ACTIVITES.CATEGORIE')
                    left join codes_sandre etab_activites on (inst_sites_indus.categorieActivite=etab_activites.code and etab_activites.champ='ACTIVITES.CATEGORIE')
                    where aep_installations.typeinstallation=1 and step.identifiant=$idStation
                    and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>=now())
                    group by 1
                    union
                    select 'ICPE avec convention', count(*)
                    from aep_installations inner join inst_step_bassins_etablissements on (aep_installations.codeinstallation=inst_step_bassins_etablissements.codeinstallation)
                    inner join aep_installations step on (inst_step_bassins_etablissements.codestep=step.codeinstallation)
                    inner join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                    where icpe=true and conventiondeversement=true and step.identifiant=$idStation
                    and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>=now())
                    union
                    select 'ICPE sans convention', count(*)
                    from aep_installations inner join inst_step_bassins_etablissements on (aep_installations.codeinstallation=inst_step_bassins_etablissements.codeinstallation)
                    inner join aep_installations step on (inst_step_bassins_etablissements.codestep=step.codeinstallation)
                    inner join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                    where icpe=true and (conventiondeversement is null or conventiondeversement=false) and step.identifiant=$idStation
                    and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>=now())
                    union
                    select 'Conventionnées', count(*)
                    from aep_installations inner join inst_step_bassins_etablissements on (aep_installations.codeinstallation=inst_step_bassins_etablissements.codeinstallation)
                    inner join aep_installations step on (inst_step_bassins_etablissements.codestep=step.codeinstallation)
                    inner join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                    where conventiondeversement=true and step.identifiant=$idStation
                    and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>=now())
                    union
                    select 'Etablissements fermés', count(*)
                    from aep_installations inner join inst_step_bassins_etablissements on (aep_installations.codeinstallation=inst_step_bassins_etablissements.codeinstallation)
                    inner join aep_installations step on (inst_step_bassins_etablissements.codestep=step.codeinstallation)
                    inner join inst_sites_indus on (aep_installations.codeInstallation=inst_sites_indus.codeInstallation)
                    where aep_installations.typeinstallation=1 and step.identifiant=$idStation
                    and (statutactivite='1' or aep_installations.datefin<now())
                    union
                    select 'Bassins de collecte', count(*)
                        from inst_step_bassins basins
                            inner join aep_installations inst
                                on (inst.codeinstallation = basins.codeinstallation)
                                    where inst.identifiant like $idStation
                    order by 2 desc
            """.as(parser.*).map { case a ~ b => (a, b) }
    }
  }
}
