/*
 * Checks the offline installation descriptions a user gets. The setup builds eleven installations
 * of nine kinds, gives most of them one detail row, and places them in an open and a closed
 * campaign with open or closed visits. lists cuts the DAO result into ten id lists in a fixed
 * order, which are compared for three users. The result is also serialised to JSON and parsed back
 * to count each list.
 */
import dao.installation.domain.InstallationDescriptions
import dao.installation.itf.InstallationTableDao
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import support.TestSupport._

class OfflineDescriptionsTest {

  // Installations 1 to 9, one of each kind, are in the open campaign 1; 10 has a closed visit there;
  // 11 is in the closed campaign 2.
  @Before def campaigns(): Unit = load(
    "insert into utilisateurs values ('jdoe', '0', 5), ('admin', '1', null), ('other', '0', 9)",
    "insert into aep_installations_types select t, 'type ' || t, true from unnest(array[0, 1, 2, 8, 9, 10, 11, 12, 23]) t",
    """insert into aep_installations (identifiant, nom, typeinstallation) select 'I' || n, 'Installation ' || n, t
       from unnest(array[0, 9, 12, 2, 1, 23, 8, 10, 11, 0, 0]) with ordinality as kinds(t, n)""",
    "insert into inst_forages values (1, 12, null), (10, 20, null), (11, 30, null)",
    "insert into inst_poste_relevage_gc (codeinstallation, profondeur) values (2, 4)",
    "insert into inst_reservoir_gc (codeinstallation, volumeutile) values (3, 500)",
    "insert into inst_step (codeinstallation, equivalenthab) values (4, 2000)",
    "insert into inst_sites_indus (codeinstallation, siret) values (5, '555')",
    "insert into aep_reseaux (codeinstallation, longueur) values (6, 1200)",
    "insert into inst_captages values (7, 15)",
    "insert into inst_st_pompage_aep (codeinstallation, capacitenominale) values (8, 80)",
    "insert into inst_st_traitement_gestion (codeinstallation, parametrestraites) values (9, 'fer')",
    "insert into campagnes (typestation, statut, loginmaj) values (7, 1, 'jdoe'), (7, 3, 'jdoe')",
    "insert into campagnes_sites select 1, n, 7 from generate_series(1, 10) n",
    "insert into campagnes_sites values (2, 11, 7)",
    "insert into inst_visites select n, 1, case when n = 10 then 3 else 1 end from generate_series(1, 10) n",
    "insert into inst_visites values (11, 2, 1)")

  /**
   * Only the installations list is sorted. The nine detail lists keep the DAO's order, which
   * matters as soon as one holds more than one id. The order of the ten lists is the order of
   * every expected Seq below.
   */
  private def lists(descriptions: InstallationDescriptions): Seq[Seq[Int]] = Seq(
    descriptions.installations.map(_.id).sorted, descriptions.installationsBoreholes.map(_.idStation),
    descriptions.installationsLiftings.map(_.idStation), descriptions.installationsCaptures.map(_.idStation),
    descriptions.installationsTanks.map(_.idStation), descriptions.installationsTreatments.map(_.idStation),
    descriptions.installationsPumpings.map(_.idStation), descriptions.installationsSTEPs.map(_.idStation),
    descriptions.installationsIndusSites.map(_.idStation), descriptions.installationsNetworks.map(_.idStation))

  @Test def openInstallationsOfTheUsersCampaigns(): Unit = {
    val dao = instance[InstallationTableDao]
    // Installation 10 drops out through its closed visit and 11 through its closed campaign. So
    // boreholes keeps only 1 of the forage rows 1, 10 and 11, and each other list holds the one
    // installation with that detail row.
    val expected = Seq(1 to 9, Seq(1), Seq(2), Seq(7), Seq(3), Seq(9), Seq(8), Seq(4), Seq(5), Seq(6))
    val descriptions = dao.getOfflineInstallationDescriptions("jdoe")
    assertEquals(expected, lists(descriptions))
    assertEquals(Some(2000.0), descriptions.installationsSTEPs.head.eqPeopleCapacity)
    assertEquals(expected, lists(dao.getOfflineInstallationDescriptions("admin")))
    // Other sees ten empty lists, while admin above gets jdoe's lists although neither campaign
    // was written by it.
    assertEquals(Seq.fill(10)(Nil), lists(dao.getOfflineInstallationDescriptions("other")))
  }

  @Test def jsonHoldsTheTenLists(): Unit = {
    val json = Json.parse(InstallationDescriptions.toJsonObjString(instance[InstallationTableDao].getOfflineInstallationDescriptions("jdoe")))
    assertEquals(Seq(9, 1, 1, 1, 1, 1, 1, 1, 1, 1), Seq("installations", "installationsBoreholes", "installationsLiftings", "installationsCaptures",
      "installationsTanks", "installationsTreatments", "installationsPumpings", "installationsSTEPs", "installationsIndusSites",
      "installationsNetworks").map(key => (json \ key).as[Seq[play.api.libs.json.JsObject]].size))
    // The recursive search finds the 'Installation ' || n name the setup gave installation 4.
    assertTrue((json \ "installations" \\ "name").map(_.as[String]).contains("Installation 4"))
  }
}
