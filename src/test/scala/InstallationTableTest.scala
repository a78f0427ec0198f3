/*
 * Checks the general installation list, and the borehole, industrial site, network and flow
 * obstruction tables, against five installations. These are two boreholes in Paris and Lyon, a
 * site without a code, a network and an obstacle. The @Before data gives them labels, current and
 * ended intervenant links, usages and type records, so each filter and each joined label can be
 * traced to one row. filterFragments tests the SQL fragments from SieauFilteredTableLine and
 * InstallationSQLUtil directly.
 */
import dao.installation.domain.InstallationTableInput
import dao.installation.itf.InstallationTableDao
import dao.installationTypes.borehole.domain.BoreholeTableInput
import dao.installationTypes.borehole.itf.BoreholeTableDao
import dao.installationTypes.flowObstruction.dao.FlowObstructionDao
import dao.installationTypes.flowObstruction.model.{FlowObstruction, FlowObstructionTableInput}
import dao.installationTypes.industrialSite.domain.IndustrialSiteTableInput
import dao.installationTypes.industrialSite.itf.IndustrialSiteTableDao
import dao.installationTypes.network.dao.NetworkTableDao
import dao.installationTypes.network.model.NetworkTableInput
import org.junit.Assert._
import org.junit.{Before, Test}
import support.TestSupport._
import util.{InstallationSQLUtil, SieauFilteredTableLine}

class InstallationTableTest {

  /**
   * Links read (installation, intervenant, type, start, end, reference): type 0 supplies the
   * administrator and the internal reference, type 4 the operator. Installation 2's operator link
   * ended in 2021.
   */
  @Before def installations(): Unit = load(
    "insert into communes values ('75056', 'Paris'), ('69123', 'Lyon')",
    """insert into codes_sandre values ('PIEZOMETRES.TYPEPROJECTION', 26, 'Lambert 93', null), ('ANALYSES.STATUT', 1, 'Actif', null),
       ('ANALYSES.STATUT', 2, 'Inactif', null), ('USAGES', 10, 'Eau potable', 'AEP'), ('USAGES', 11, 'Irrigation', 'IRR'), ('USAGES', 12, 'Embouteillage', 'AEP'),
       ('PIEZOMETRES_PRELEVEMENTS.USAGES', 1, 'AEP', 'AEP'), ('PIEZOMETRES_PRELEVEMENTS.USAGES', 2, 'Agricole', 'IRR,ELE'),
       ('OBSTACLE.BIEF', 2, 'Bief amont', null), ('OBSTACLE.TYPE', 1, 'Barrage', null), ('RESEAUX.MATIERE', 1, 'Fonte', null),
       ('RESEAUX.NATURE', 2, 'Distribution', null)""",
    "insert into aep_installations_types values (0, 'Forage', true), (1, 'Site industriel', true), (4, 'Obstacle', true), (23, 'Réseau', true)",
    """insert into aep_installations (identifiant, nom, typeinstallation, codecommune, statut, typeprojection, jobexecutionid, codeetat) values
       ('F1', 'Forage Nord', 0, '75056', 1, 26, 5, null), ('F2', 'Forage Sud', 0, '69123', null, null, null, null),
       (null, 'Site O''Brien', 1, '75056', 2, null, null, null), ('R1', 'Réseau Est', 23, '69123', 1, null, null, null),
       ('OB1', 'Obstacle', 4, '75056', null, null, null, 1)""",
    "insert into intervenants values (1, 'Mairie'), (2, 'Exploitant')",
    """insert into lien_installations_intervenants values (1, 1, 0, '2020-01-01', null, 'REF1'), (1, 2, 4, '2020-01-01', '2099-01-01', null),
       (2, 2, 4, '2020-01-01', '2021-01-01', null), (4, 2, 4, '2020-01-01', null, null)""",
    "insert into inst_forages values (1, 12.5, null), (2, 30, null)",
    "insert into lien_installations_usages values (1, 10), (1, 12), (2, 11)",
    "insert into inst_activites values ('C10', null, 'Industries alimentaires', 1)",
    "insert into inst_sites_indus (codeinstallation, siret, trancheeffectif, icpe, conventiondeversement, codeactivite) values (3, '123', 12, true, false, 'C10')",
    "insert into aep_reseaux values (4, 1, 2, 0.3, 1200)", "insert into aep_udi values (10, 'UDI Centre')", "insert into aep_udi_reseaux values (10, 4)",
    "insert into inst_obstacles (codeinstallation, codetype, codebief) values (5, 1, 2)", "insert into inst_electricite_com (codeinstallation, hastelegestion) values (5, true)")

  @Test def installationTableFilters(): Unit = {
    val dao = instance[InstallationTableDao]
    // Also asserts that the returned count equals the number of lines, so each filter must reach
    // the count as well as the rows.
    def ids(input: InstallationTableInput, allowed: Seq[Int] = Nil, habilitations: String = ""): Seq[Int] = {
      val (lines, count) = dao.getInstallationTable(input, allowedStations = allowed, habilitations = habilitations)
      assertEquals(lines.size, count)
      lines.map(_.id).sorted
    }
    assertEquals(Seq(1, 2, 3, 4, 5), ids(InstallationTableInput(forceLoad = Some(true))))
    assertEquals(Seq(1, 3, 5), ids(InstallationTableInput(city = Some("75056"))))
    assertEquals(Seq(1, 2), ids(InstallationTableInput(installationType = Some(0))))
    // Only installation 1 has a jobexecutionid, so origin 0 keeps it alone and origin 1 keeps the
    // four without one.
    assertEquals(Seq(1), ids(InstallationTableInput(dataOrigin = Some(0))))
    assertEquals(Seq(2, 3, 4, 5), ids(InstallationTableInput(dataOrigin = Some(1))))
    assertEquals(Seq(3), ids(InstallationTableInput(withoutCode = Some(true))))
    // Status -1 selects the installations with no status, 2 and 5.
    assertEquals(Seq(2, 5), ids(InstallationTableInput(status = Some(-1))))
    assertEquals(Seq(1, 4), ids(InstallationTableInput(status = Some(1))))
    assertEquals(Seq(1, 2), ids(InstallationTableInput(filterIds = Some(Seq(1, 2)))))
    // With habilitations set, the asked ids and the allowed stations are both applied, so ids 1, 2
    // and allowed 2, 3 leave only 2. With no allowed stations the fragment is and false, and
    // nothing comes back.
    assertEquals(Seq(2), ids(InstallationTableInput(filterIds = Some(Seq(1, 2))), Seq(2, 3), "restricted"))
    assertEquals(Nil, ids(InstallationTableInput(), Nil, "restricted"))
    // installationSearchSQL doubles the quote and ilike ignores case, so o'b matches Site O'Brien.
    assertEquals(Seq(3), ids(InstallationTableInput(searchValue = Some("o'b"))))
    assertEquals(Seq(1), ids(InstallationTableInput(referentIds = Some(Seq(1)))))
    // Intervenant 2 is an operator of installations 1, 2 and 4, but installation 2's link ended in
    // 2021, so only 1 and 4 are kept.
    assertEquals(Seq(1, 4), ids(InstallationTableInput(operatorIds = Some(Seq(2)))))

    // Labels come from the reference tables: the town as name plus code in brackets, projection 26
    // and status 1 from codes_sandre, Mairie through the type 0 link and Exploitant through type
    // 4.
    val line = dao.getInstallationTable(InstallationTableInput(filterIds = Some(Seq(1))), allowedStations = Nil)._1.head
    assertEquals(Seq(Some("F1"), Some("Forage"), Some("Paris [75056]"), Some("Lambert 93"), Some("Actif"), Some("Mairie"),
      Some("Exploitant"), Some("REF1")), Seq(line.code, line.installationTypeLabel, line.townName, line.projectionLabel,
      line.statusLabel, line.administratorName, line.operatorName, line.internalRef))
  }

  /**
   * Allowed stations are ignored while habilitations is empty, so no ids give None. Some(Nil)
   * gives and false, and when both fragments apply they are concatenated in order.
   */
  @Test def filterFragments(): Unit = {
    assertEquals(None, SieauFilteredTableLine.getCodeInstallationFilter(None, Seq(1), ""))
    assertEquals(Some(" and i.codeinstallation in (1,2) and i.codeinstallation in (2)"),
      SieauFilteredTableLine.getCodeInstallationFilter(Some(Seq(1, 2)), Seq(2), "restricted"))
    assertEquals(Some(" and false"), SieauFilteredTableLine.getCodeInstallationFilter(Some(Nil), Nil, ""))
    assertEquals(" and (i.identifiant ilike '%o''b%' or i.nom ilike '%o''b%')", InstallationSQLUtil.installationSearchSQL("o'b", -1))
    assertEquals(" and (i.identifiant ilike '%f%' or i.nom ilike '%f%') and i.typeinstallation = 0", InstallationSQLUtil.installationSearchSQL("f", 0))
  }

  @Test def boreholeTable(): Unit = {
    val dao = instance[BoreholeTableDao]
    val (lines, count) = dao.getBoreholeTable(BoreholeTableInput())
    // current links only, one line per borehole whatever its usages
    assertEquals((Seq((1, Some(12.5), Some("tf"), Some("Mairie"), Some("Exploitant")), (2, Some(30.0), Some("ft"), None, None)), 2),
      (lines.map(l => (l.id, l.depth, l.usages, l.administratorName, l.operatorName)).sortBy(_._1), count))
    // Usage 2 lists IRR and ELE in its fourth column, and only installation 2's usage 11 carries
    // IRR, so it alone is kept.
    assertEquals(Seq(2), dao.getBoreholeTable(BoreholeTableInput(usage = Some(2)))._1.map(_.id))
    // Search and status combine: nord matches Forage Nord, which also has status 1.
    assertEquals(Seq(1), dao.getBoreholeTable(BoreholeTableInput(searchValue = Some("nord"), status = Some(1)))._1.map(_.id))
    // Lyon also holds the network R1, but it is not a borehole and is not listed.
    assertEquals(Seq(2), dao.getBoreholeTable(BoreholeTableInput(city = Some("69123")))._1.map(_.id))
  }

  /**
   * Site 3 is ICPE with activity C10, whose label is joined in. Its discharge agreement is false
   * and it lies in Paris, so the other two filters return no lines and a count of 0.
   */
  @Test def industrialSiteTable(): Unit = {
    val dao = instance[IndustrialSiteTableDao]
    val (lines, count) = dao.getIndustrialSitesTable(IndustrialSiteTableInput(ICPE = Some(true), activity = Some("C10")), Nil)
    assertEquals((Seq((3, Some("123"), Some(12), Some("Industries alimentaires"))), 1),
      (lines.map(l => (l.id, l.siret, l.effectiveTranche, l.activityLibelle)), count))
    assertEquals((Nil, 0), dao.getIndustrialSitesTable(IndustrialSiteTableInput(dischargeAgreement = Some(true)), Nil))
    assertEquals((Nil, 0), dao.getIndustrialSitesTable(IndustrialSiteTableInput(city = Some("69123")), Nil))
  }

  /**
   * The network line gathers its UDI name through aep_udi_reseaux, material code 1 and nature code
   * 2 as labels, the length 1200 and its current operator.
   */
  @Test def networkTable(): Unit = {
    val (lines, count) = instance[NetworkTableDao].getNetworkTable(NetworkTableInput(installationType = Some(23)))
    assertEquals((Seq((4, Some("UDI Centre"), Some("Fonte"), Some("Distribution"), Some(1200.0), Some("Exploitant"))), 1),
      (lines.map(l => (l.id, l.udis, l.material, l.nature, l.length, l.operatorName)), count))
  }

  /**
   * The obstacle's bief code 2 and type 1 come back as labels, and remoteManaged reflects the true
   * hastelegestion of installation 5; the Lyon filter finds none.
   */
  @Test def flowObstructionRecordAndTable(): Unit = {
    val dao = instance[FlowObstructionDao]
    val (lines, count) = dao.getFlowObstructionTable(FlowObstructionTableInput(installationType = Some(4)))
    assertEquals((Seq((5, Some("Bief amont"), Some("Barrage"), Some("Paris [75056]"), Some(true), Some(true))), 1),
      (lines.map(l => (l.id, l.bief, l.nature, l.townName, l.remoteManaged, l.inService)), count))
    assertEquals(0, dao.getFlowObstructionTable(FlowObstructionTableInput(city = Some("69123"), installationType = Some(4)))._2)

    // Record 1 is stored next to the obstacle of installation 5, so getAll returns both. Updating
    // this single record is expected to report 2 rows, and after delete, get returns None.
    val record = FlowObstruction(Some(1), typeCode = Some(1), heightCode = Some(2.5), river = Some("Seine"))
    assertEquals(1, dao.insert(record))
    assertEquals(Some(record), dao.get(1))
    assertEquals(Seq(1, 5), dao.getAll().flatMap(_.id).sorted)
    assertEquals(2, dao.update(record.copy(river = Some("Marne"))))
    assertEquals(Some("Marne"), dao.get(1).flatMap(_.river))
    assertEquals(1, dao.delete(1))
    assertEquals(None, dao.get(1))
  }
}
