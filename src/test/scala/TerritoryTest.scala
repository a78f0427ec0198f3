/*
 * Builds one territory of eight sites and checks the territory statistics, the activity and
 * pollutant exports, and the STEP's emissions and diagnosis. Sites link to activities by code,
 * activities link to a category, and activities link to per-parameter emission ratios. STEP1
 * reaches its sites through the inst_step_bassins_etablissements rows of its two basins, and its
 * station links through lien_stations.
 */
import dao.installation.STEPTerritoryDao
import dao.installation.itf.{LinkedStationDao, TerritoryDao}
import dao.installation.domain.territory.STEPTerritoryEmissions
import dao.installation.model.LinkedStation
import org.junit.Assert._
import org.junit.{Before, Test}
import support.TestSupport._

class TerritoryTest {

  // Sites 1 to 5 are industrial sites, 6 and 7 domestic subscribers, 8 a STEP.
  @Before def territory(): Unit = load(
    "insert into communes values ('75056', 'Paris')",
    """insert into codes_sandre values ('ACTIVITES.CATEGORIE', 1, 'Industrie', null), ('ACTIVITES.CATEGORIE', 2, 'Artisanat', null),
       ('SITE_INDUS.EFFECTIF', 2, '3 à 5 salariés', null)""",
    """insert into inst_activites values ('C', null, 'Industrie manufacturière', null), ('C10', null, 'Industries alimentaires', 1),
       ('C25', null, 'Métallurgie', 2), ('D99', null, 'Autre', null)""",
    """insert into aep_installations (identifiant, nom, typeinstallation, codecommune, x, y) values
       ('S1', 'Laiterie', 1, '75056', 1.5, 2.5), ('S2', 'Forge', 1, '75056', null, null), ('S3', 'Serrurerie', 1, '75056', null, null),
       ('S4', 'Fonderie', 1, '75056', null, null), ('S5', 'Garage', 1, '75056', null, null), ('D1', 'Abonnés Nord', 21, '75056', null, null),
       ('D2', 'Abonnés Sud', 21, '75056', null, null), ('STEP1', 'Station', 2, '75056', null, null)""",
    """insert into inst_sites_indus (codeinstallation, siret, trancheeffectif, icpe, conventiondeversement, codeactivite) values
       (1, '111', 1, false, true, 'C10'), (2, '222', 2, null, null, 'C25'), (3, '333', 12, false, false, 'C25'),
       (4, '444', 21, true, null, 'C25'), (5, '555', 3, null, null, 'D99')""",
    "insert into lien_stations values ('STEP1', 7, 'S1', 7, 'raccordement'), ('STEP1', 7, 'D1', 8, null)",
    "insert into analyses_parametres values ('1301', 'Cuivre', 'Cu', 'Cuivre total'), ('5296', 'Azote', 'N', 'Azote global')",
    """insert into inst_activites_emissions values ('C25', '1301', 2, 0, 0.2, 0.5), ('C25', '1301', 1, 0, 0.2, 0.7),
       ('C10', '1301', 1, 1, 1.0, 0.1)""",
    "insert into inst_step_bassins (codeinstallation, nom) values (8, 'Bassin A'), (8, 'Bassin B')",
    "insert into inst_step_bassins_etablissements values (8, 1, 1), (8, 1, 2), (8, 2, 3), (8, 1, 4), (8, 1, 6)",
    "insert into analyses_parametres_selections values ('EMISSION_DOMEST', '5296')",
    "insert into inst_analyses (codeinstallation, resultat, codeparametre) values (6, 10.4, '5296'), (6, 2.2, '5296'), (7, 50, '5296')")

  @Test def industrialSiteActivityStat(): Unit = {
    // Only section C appears, with four sites: sites 1 to 4 have codes C10 and C25 under it, while
    // site 5's D99 has no section D row.
    assertEquals(Seq((Some("C"), Some("Industrie manufacturière"), Some(4L))),
      instance[TerritoryDao].getIndustrialSiteActivityStat().map(s => (s.section, s.libelle, s.nbEstablishements)))
  }

  @Test def territoryDiagnosis(): Unit = {
    val stats = instance[TerritoryDao].getTerritoryDiagnosis().toMap
    // Industries: category 1 (site 1), ICPE (site 4) or agreement (site 1); artisans: sites 2 and 3
    assertEquals(Seq(5L, 2L, 2L, 2L, 1L, 1L, 1L), Seq("Etablissements", "Domestiques", "Industries", "Artisans",
      "Activités domestiques", "ICPE", "Conventionnées").map(stats))
  }

  @Test def specificExportActivities(): Unit = {
    val rows = instance[TerritoryDao].getTerritorySpecifiExportActivities()
    assertEquals(7, rows.size)
    val forge = rows.find(_.id.contains("S2")).get
    // Site 2's null ICPE and agreement flags come out as false, and its tranche 2 as the
    // SITE_INDUS.EFFECTIF label.
    assertEquals("""["Artisanat","Paris","Forge","S2","222","75056","C25","Métallurgie",false,"3 à 5 salariés",false,null,null,null,null]""",
      forge.toStringLight)
    assertEquals(Some("Station"), rows.find(_.id.contains("S1")).get.step)
    // Both S1 and D1 are linked to STEP1 and carry its name; D1 is also labelled Domestique.
    assertEquals((Some("Domestique"), Some("Station")), rows.find(_.id.contains("D1")).map(r => (r.category, r.step)).get)
  }

  @Test def specificExportPollutantsEmissions(): Unit = {
    val rows = instance[TerritoryDao].getTerritorySpecificExportPollutantsEmissions()
    val artisan = rows.find(_.categActivity.contains("artisan")).get
    // artisans of C25: sites 2 (3-5 salariés: 4) and 3 (code 12: 35)
    assertEquals((Some(2L), Some(39L), Some(19.5)), (artisan.nbInstitutions, artisan.nbSalaries, artisan.totalFlowEmployee))
    val industries = rows.filter(_.categActivity.contains("industriel")).map(r => (r.codeActivity, r.dataSources, r.nbInstitutions, r.nbSalaries))
    // The C25 industry is site 4, counted through its ICPE flag; its tranche 21 gives 75
    // employees, and site 1's tranche 1 gives 1.
    assertEquals(Seq((Some("C10"), Some("BDREP"), Some(1L), Some(1L)), (Some("C25"), Some("RSDE"), Some(1L), Some(75L))), industries)
    // 0.20000000298023224 is 0.2 held in single precision and printed as a double. 19.5 is 39
    // employees times the 0.5 ratio. The expected string keeps those exact digits.
    assertEquals("""["artisan","RSDE","C25",2,"1301","Cuivre",0.20000000298023224,0.5,39,19.5,0.4000000059604645,0.800000011920929]""",
      artisan.toStringLight)
  }

  @Test def stepEmissions(): Unit = {
    val dao = instance[STEPTerritoryDao]
    def rows(list: Seq[STEPTerritoryEmissions]) = list.map(r => (r.activityCode, r.nbEstablishments, r.nbEmployees))
    // Sites 2 and 3 reach STEP1 through basins 1 and 2, so keeping basin 1 alone leaves site 2
    // with its 4 employees.
    assertEquals(Seq((Some("C25"), Some(2L), Some(39L))), rows(dao.getArtisansEmissions("STEP1", None, None)))
    assertEquals(Seq((Some("C25"), Some(1L), Some(4L))), rows(dao.getArtisansEmissions("STEP1", None, Some(Seq(1)))))
    // The activity code C1 matches C10 but not C25, so no artisan remains; the industries call
    // below keeps C10 with the same code.
    assertEquals(Nil, rows(dao.getArtisansEmissions("STEP1", Some(Seq("C1")), None)))
    assertEquals(Seq((Some("C10"), Some(1L), Some(1L)), (Some("C25"), Some(1L), Some(75L))), rows(dao.getIndustriesEmissions("STEP1", None, None)))
    // The quote in X' leaves the query working, and C1 drops site 4's C25.
    assertEquals(Seq((Some("C10"), Some(1L), Some(1L))), rows(dao.getIndustriesEmissions("STEP1", Some(Seq("C1", "X'")), Some(Seq(1, 2)))))
    assertEquals(Nil, dao.getArtisansEmissions("OTHER", None, None))
  }

  @Test def stepDomesticEmissionsAndDiagnosis(): Unit = {
    val dao = instance[STEPTerritoryDao]
    // the analyses of subscriber 6: round(10.4 + 2.2) = 13, times 67
    assertEquals(Seq(("5296", "N", Some(871.0))), dao.getDomesticSubscribersEmissions("STEP1"))
    val diagnosis = dao.getSTEPTerritoryDiagnosis("STEP1").toMap
    // Unlike the territory-wide count, Industrie and Artisanat split sites 1 to 4 by activity
    // category only: site 1 is Industrie, and sites 2 to 4, including ICPE site 4, are Artisanat.
    assertEquals(Seq(4L, 1L, 1L, 3L, 2L, 1L, 0L, 1L), Seq(Some("Etablissements"), Some("Domestiques"), Some("Industrie"), Some("Artisanat"),
      Some("Bassins de collecte"), Some("ICPE sans convention"), Some("ICPE avec convention"), Some("Conventionnées")).map(diagnosis))
  }

  @Test def stationLinks(): Unit = {
    val dao = instance[LinkedStationDao]
    assertEquals(Seq(LinkedStation("STEP1", 7, "S1", 7, Some("raccordement")), LinkedStation("STEP1", 7, "D1", 8, None)),
      dao.getStationLinks("STEP1").sortBy(_.linkType.isEmpty))
    assertEquals(Nil, dao.getStationLinks("UNKNOWN"))
  }
}
