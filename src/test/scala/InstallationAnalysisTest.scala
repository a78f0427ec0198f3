/*
 * Checks the installation analysis DAO against fixed data: four results for installation 1 (three
 * for 1301, one for 5296), one each for installation 2 and site 3, and 5001 hourly results for
 * installation 5. The tests cover date and parameter filters, the row cap, the latest result per
 * parameter, reads by type or by ids, creation, and the convention and statistics queries.
 */
import dao.installation.domain.{InstallationAnalysis, InstallationAnalysisCriterias, InstallationsAnalysisCriterias}
import dao.installation.itf.InstallationAnalysisDao
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import support.TestSupport._

class InstallationAnalysisTest {

  private def day(month: Int, d: Int) = new DateTime(2024, month, d, 0, 0)

  /**
   * Reduces each analysis to (installation, parameter, date); the .get calls fail if a returned
   * row has no parameter or date.
   */
  private def dates(analyses: Seq[InstallationAnalysis]) = analyses.map(a => (a.code, a.parameterCode.get, a.analysisDate.get))

  /**
   * Installation 5 gets one 1301 result per hour from 01:00 onward, 5001 in all, which is one more
   * than the 5000 rows get returns without forceLoad.
   */
  @Before def analyses(): Unit = load(
    """insert into aep_installations (identifiant, nom, typeinstallation) values ('F1', 'Forage 1', 0), ('F2', 'Forage 2', 0),
       ('S1', 'Laiterie', 1), ('STEP1', 'Station', 2), ('F5', 'Forage 5', 5)""",
    "insert into inst_sites_indus (codeinstallation, siret, conventiondeversement) values (3, '111', true)",
    "insert into lien_stations values ('STEP1', 7, 'S1', 7, null)",
    "insert into analyses_parametres values ('1301', 'Cuivre', 'Cu', 'Cuivre total'), ('5296', 'Azote', 'N', 'Azote global')",
    """insert into inst_analyses (codeinstallation, dateanalyse, resultat, codeparametre, codeunite, commentaireanalyse) values
       (1, '2024-01-01', 1.5, '1301', 'mg/L', null), (1, '2024-02-01', 2.0, '1301', 'mg/L', null), (1, '2024-03-01', 2.5, '1301', 'mg/L', null),
       (1, '2024-02-15', 10, '5296', 'mg/L', null), (2, '2024-01-10', 3, '1301', 'mg/L', null), (3, '2024-01-05', 0.7, '1301', 'mg/L', 'ok')""",
    "insert into inst_analyses (codeinstallation, dateanalyse, resultat, codeparametre) select 5, '2024-01-01'::timestamp + n * interval '1 hour', n, '1301' from generate_series(1, 5001) n")

  /**
   * For installation 1, the window 15 January to 20 February with parameter 1301 leaves only the
   * result of 1 February, and the count is 1. Without criteria the four results come newest first.
   * getByCriterias returns the same rows as get, without the count.
   */
  @Test def getWithinDatesAndParameter(): Unit = {
    val dao = instance[InstallationAnalysisDao]
    val criterias = InstallationAnalysisCriterias(1, None, Some(day(1, 15)), Some(day(2, 20)), Some("1301"), None, None)
    assertEquals((1, Seq((1, "1301", day(2, 1)))), dao.get(criterias) match { case (n, a) => (n, dates(a)) })
    val all = InstallationAnalysisCriterias(1, None, None, None, None, None, None)
    assertEquals(Seq(day(3, 1), day(2, 15), day(2, 1), day(1, 1)), dao.get(all)._2.flatMap(_.analysisDate))
    assertEquals(dao.get(criterias)._2, dao.getByCriterias(criterias))
  }

  /**
   * get reports the full count of 5001 but returns at most 5000 rows unless forceLoad is set.
   * getByType returns the same two values in the opposite order, rows first.
   */
  @Test def getIsLimitedUnlessForceLoad(): Unit = {
    val dao = instance[InstallationAnalysisDao]
    val criterias = InstallationAnalysisCriterias(5, None, None, None, None, None, None)
    assertEquals((5001, 5000), dao.get(criterias) match { case (n, a) => (n, a.size) })
    assertEquals(5001, dao.get(criterias.copy(forceLoad = Some(true)))._2.size)
    assertEquals((5000, 5001), dao.getByType(InstallationsAnalysisCriterias(Some(5))) match { case (a, n) => (a.size, n) })
  }

  /**
   * Capped at 20 February, installation 1's latest 1301 result is 1 February rather than 1 March.
   * The type 0 query from 5 January drops the 1 January result and sorts by installation, then
   * newest first. getByIds returns rows of any type, here site 3, and an empty id list gives no
   * rows.
   */
  @Test def lastMeasuresTypeAndIds(): Unit = {
    val dao = instance[InstallationAnalysisDao]
    assertEquals(Seq((1, "1301", day(2, 1)), (1, "5296", day(2, 15)), (2, "1301", day(1, 10))), dates(dao.getLastMeasures(Seq(1, 2), Some(day(2, 20)))))
    assertEquals(Seq((1, "1301", day(3, 1)), (1, "5296", day(2, 15))), dates(dao.getLastMeasures(Seq(1), None)))
    val (byType, count) = dao.getByType(InstallationsAnalysisCriterias(Some(0), Some(day(1, 5)), None, Some(Seq("1301"))))
    assertEquals((Seq((1, "1301", day(3, 1)), (1, "1301", day(2, 1)), (2, "1301", day(1, 10))), 3), (dates(byType), count))
    assertEquals(Seq((2, "1301", day(1, 10)), (3, "1301", day(1, 5))), dates(dao.getByIds(Seq(2, 3))))
    assertEquals(Nil, dao.getByIds(Nil))
  }

  /**
   * create returns the number of rows inserted. Reading back installation 2's April rows must give
   * equal objects, so every optional field round-trips, empty ones included.
   */
  @Test def createReadBack(): Unit = {
    val dao = instance[InstallationAnalysisDao]
    val created = Seq(InstallationAnalysis(2, Some(day(4, 1)), Some(9), Some(4.5f), Some("5296"), Some("mg/L"), Some("1"), Some("REF"), None),
      InstallationAnalysis(2, Some(day(4, 2)), None, None, Some("1301"), None, None, None, Some("vide")))
    assertEquals(2, dao.create(created))
    assertEquals(created, dao.getByIds(Seq(2)).filter(_.analysisDate.exists(_.isAfter(day(3, 31)))))
  }

  /**
   * The single convention row joins site 3 with its result, the parameter's fourth column as
   * label, and the STEP linked through lien_stations. The statistics give, for each parameter of
   * installation 1, the second column as name, the count, and the first and last dates. The
   * parameter codes of installations 1 and 2 come back distinct and sorted.
   */
  @Test def conventionsStatsAndParameters(): Unit = {
    val dao = instance[InstallationAnalysisDao]
    val conventions = dao.getAllConventionsAnalysis
    assertEquals(Seq((Some("111"), Some("Laiterie"), Some(0.7f), Some("Cuivre total"), Some("ok"), Some("STEP1"), Some("Station"))),
      conventions.map(c => (c.siret, c.name, c.result, c.label, c.analysisComment, c.stationId, c.stepName)))
    val stats = dao.getInstallationAnalysisStats(1L)
    assertEquals(Seq(("1301", Some("Cuivre"), 3L, Some(day(1, 1)), Some(day(3, 1))), ("5296", Some("Azote"), 1L, Some(day(2, 15)), Some(day(2, 15)))),
      stats.map(s => (s.parameterCode, s.parameterName, s.nbAnalysis, s.firstDate, s.lastDate)))
    assertEquals(Seq("1301", "5296"), dao.getInstallationAnalysisParameters(Seq(1, 2)))
  }
}
