/*
 * Drives the lifting, pumping, STEP, tank and treatment import DAOs with generated CSV or XLSX
 * sheets, then reads the tables back through SQL to check what each import wrote or which errors
 * it returned. Each test builds rows with line, where a map key is a zero-based column index and
 * column 1 holds the installation code. csv or xlsx then turn those rows into a Base64 file below
 * one header row. The @Before method loads the reference data the imports look up, plus
 * installations I1 and I2, which get codes 1 and 2. common and checkCommon pair the six yes/no
 * cells shared by the layouts with the six tables they fill.
 */
import java.io.ByteArrayOutputStream
import java.util.Base64

import anorm.SqlParser.str
import dao.installation.itf._
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.{Before, Test}
import support.TestSupport._

class ImportTest {

  /**
   * Every sandre field listed gets codes 1 to 3, labelled field name plus code, so 1, 2 or 3 pass
   * a code check while 9 fails. The parameter contributorTypeOperator is set to 4, and that is the
   * type checkOperator expects on the operator link.
   */
  @Before def referentials(): Unit = {
    load("insert into communes values ('75056', 'Paris')", "insert into intervenants values (7, 'Exploitant')",
      "insert into sieau_parametres values ('contributorTypeOperator', 'SIEAU', '4')",
      """insert into codes_sandre select field, code, field || code, null from unnest(array['PIEZOMETRES.TYPEPROJECTION',
         'INSTALLATIONS.NATUREEQUIPEMENT', 'INSTALLATIONS.BATIMENT', 'INSTALLATIONS.TYPEDETECTION', 'EQUIPEMENTS.POSTES_RELEVAGES',
         'STATION_POMPAGE.TYPE', 'EQUIPEMENTS.ST_POMPAGES_AEP', 'INSTALLATIONS.TYPEREJET', 'INSTALLATIONS.MESUREDEBIT',
         'EQUIPEMENTS.TYPE_ASST', 'RESERVOIRS.ZONES_ETATS', 'INSTALLATIONS.ETATEQUIPEMENT', 'EQUIPEMENTS.RESERVOIRS',
         'EQUIPEMENTS.ST_TRAITEMENT', 'INSTALLATIONS.TYPERESERVOIR']) field, generate_series(1, 3) code""",
      "insert into aep_installations (identifiant, nom) values ('I1', 'Un'), ('I2', 'Deux')")
    standIn()
  }

  /**
   * Only the non-empty columns need naming because cells fills the gaps; for example line("I2", 2
   * -> "Deux bis") becomes the row ;I2;Deux bis.
   */
  private def line(code: String, cells: (Int, String)*): Map[Int, String] = Map(1 -> code) ++ cells

  /**
   * Pads every index from 0 to the highest key with an empty string so each value keeps its
   * column; column 0 is therefore always empty.
   */
  private def cells(line: Map[Int, String]) = (0 to line.keys.max).map(line.getOrElse(_, ""))

  /**
   * The first line is a header, so the first data row is reported as Ligne 1 in error messages.
   * Cells are separated by semicolons and encoded as UTF-8 before Base64.
   */
  private def csv(lines: Map[Int, String]*): String =
    Base64.getEncoder.encodeToString(("header\n" + lines.map(cells(_).mkString(";")).mkString("\n")).getBytes("UTF-8"))

  /**
   * Same layout as csv but in a workbook: the header sits in row 0 and map r becomes row r + 1.
   * Every value is written as a text cell, so numbers such as 80 reach the import as strings.
   */
  private def xlsx(lines: Map[Int, String]*): String = {
    val workbook = new XSSFWorkbook()
    val sheet = workbook.createSheet()
    sheet.createRow(0).createCell(0).setCellValue("header")
    lines.zipWithIndex.foreach { case (l, r) =>
      val row = sheet.createRow(r + 1)
      cells(l).zipWithIndex.foreach { case (value, c) => row.createCell(c).setCellValue(value) }
    }
    val out = new ByteArrayOutputStream()
    workbook.write(out)
    Base64.getEncoder.encodeToString(out.toByteArray)
  }

  /** The rows of a query whose single column is text. */
  private def rows(sql: String): Seq[String] = query(sql)(str(1).*)

  /**
   * Six yes/no cells at offsets 0, 3, 6, 8, 11 and 14 from the first column of the shared block,
   * which moves with each layout (31, 41, 39, 61). The oui, non, oui, oui, non, oui pattern lets
   * checkCommon tell each target table apart.
   */
  private def common(first: Int) = Seq(first -> "oui", first + 3 -> "non", first + 6 -> "oui", first + 8 -> "oui", first + 11 -> "non", first + 14 -> "oui")

  /**
   * Expects one row per table for installation 1, in the order common lays the cells out, with oui
   * read back as t and non as f. The electricity and both access tables hold a single boolean; the
   * three others hold a type of 1 plus a presence flag.
   */
  private def checkCommon(): Unit = {
    assertEquals(Seq("1|t", "1|f", "1|t", "1|1|t", "1|1|f", "1|1|t"), Seq("inst_electricite_com", "inst_acces_site",
      "inst_acces_capot", "inst_securite", "inst_preventions", "inst_securite_personnel").flatMap(table =>
      rows(s"select concat_ws('|', codeinstallation, ${Map("inst_electricite_com" -> "hastelegestion", "inst_acces_site" -> "cloture",
        "inst_acces_capot" -> "verrouillage").getOrElse(table, s"${if (table == "inst_preventions") "typeprevention" else "typesecurite"}, presence")}) from $table")))
  }

  /**
   * Column 6 holds the intervenant 7, while the link type 4 comes from the contributorTypeOperator
   * parameter, not from the file.
   */
  private def checkOperator(): Unit =
    assertEquals(Seq("1|7|4"), rows("select concat_ws('|', codeinstallation, codeintervenant, typeintervenant) from lien_installations_intervenants"))

  /**
   * I1 writes decimals with a comma (1,5 becomes 1.5) and dates as day/month/year (02/01/2020
   * becomes 2020-01-02), while the depth 4.5 uses a dot. The list 1,2 in column 30 yields two
   * equipment rows. The trailing line with an empty code must change nothing. I2 shows that
   * unfilled columns stay null, which concat_ws drops.
   */
  @Test def liftingImportWritesEachTableThenUpdates(): Unit = {
    val dao = instance[LiftingImportDao]
    def file(name: String, depth: String) = csv(line("I1", Seq(2 -> name, 3 -> "75056", 6 -> "7", 7 -> "1,5", 9 -> "1",
      10 -> "02/01/2020", 11 -> "12", 13 -> "oui", 14 -> "2", 19 -> depth, 24 -> "1", 26 -> "3", 30 -> "1,2") ++ common(31): _*),
      line("I2", 2 -> "Deux bis", 19 -> "3"), line(""))
    assertEquals(Nil, dao.importDescriptionLifting(file("Poste Un", "4.5"), "poste.csv"))
    assertEquals(Seq("1|Poste Un|75056|1.5|1|2020-01-02|12|t", "2|Deux bis"),
      rows("select concat_ws('|', codeinstallation, nom, codecommune, x, typeprojection, datemiseenservice, codeexploitation, zoneinondable) from aep_installations order by 1"))
    assertEquals(Seq("1|2|4.5", "2|3"), rows("select concat_ws('|', codeinstallation, naturecuve, profondeur) from inst_poste_relevage_gc order by 1"))
    assertEquals(Seq("1|1|3"), rows("select concat_ws('|', b.codeinstallation, typebatiment, nbpompes) from inst_batiments b join inst_poste_relevage_equipements using (codeinstallation)"))
    assertEquals(Seq("1|1", "1|2"), rows("select concat_ws('|', codeinstallation, codeequipement) from inst_equipements_detail order by codeequipement"))
    checkCommon()
    checkOperator()

    // A second import of the same codes must update in place: the name and depth change, but the
    // shared tables, the operator link and the two equipment rows are not duplicated.
    assertEquals(Nil, dao.importDescriptionLifting(file("Poste Un bis", "5"), "poste.csv"))
    assertEquals(Seq("1|Poste Un bis|5", "2|Deux bis|3"),
      rows("select concat_ws('|', i.codeinstallation, nom, profondeur) from aep_installations i join inst_poste_relevage_gc using (codeinstallation) order by 1"))
    checkCommon()
    checkOperator()
    assertEquals(2, rows("select codeequipement::text from inst_equipements_detail").size)
  }

  /**
   * Columns 20 to 24 describe group 1 and column 25 onwards group 2. G2 therefore gets
   * numerogroupe 2, with debitnominal and antibelier left null.
   */
  @Test def pumpingImportFromXlsx(): Unit = {
    val file = xlsx(line("I1", Seq(2 -> "Station", 13 -> "80", 16 -> "3", 18 -> "2", 20 -> "G1", 21 -> "12.5", 24 -> "oui", 25 -> "G2",
      40 -> "1") ++ common(41): _*))
    assertEquals(Nil, instance[PumpingImportDao].importDescriptionPumping(file, "station.xlsx"))
    assertEquals(Seq("1|80|3"), rows("select concat_ws('|', codeinstallation, capacitenominale, typeouvrage) from inst_st_pompage_aep"))
    assertEquals(Seq("1|1|G1|12.5|t", "1|2|G2"),
      rows("select concat_ws('|', codeinstallation, numerogroupe, nomgroupe, debitnominal, antibelier) from inst_equipements_electro order by numerogroupe"))
    assertEquals(Seq("1"), rows("select codeequipement::text from inst_equipements_detail"))
    checkCommon()
  }

  /**
   * Accented text such as Rivière must survive the UTF-8 encoding. The nine values read back
   * follow file columns 13, 15, 16, 20, 22, 31, 32, 35 and 37, and column 38 gives equipment 2.
   */
  @Test def stepImport(): Unit = {
    val file = csv(line("I1", Seq(13 -> "15/06/2019", 15 -> "1000", 16 -> "Rivière", 20 -> "2", 22 -> "oui", 31 -> "oui", 32 -> "50",
      35 -> "1", 37 -> "non", 38 -> "2") ++ common(39): _*))
    assertEquals(Nil, instance[STEPImportDao].importDescriptionSTEP(file, "step.csv"))
    assertEquals(Seq("1|2019-06-15|1000|Rivière|2|t|t|50|1|f"), rows("""select concat_ws('|', s.codeinstallation, datearrete,
      capacitetraitement, milieurecepteur, typerejet, lagunefinition, presencebassintampon, volumebassintampon, mesurevolumeentree, piezometre)
      from inst_step s join inst_step_gc using (codeinstallation) join inst_step_equipements using (codeinstallation)"""))
    assertEquals(Seq("2"), rows("select codeequipement::text from inst_equipements_detail"))
    checkCommon()
  }

  /**
   * Cells 48 and 49 set the state of zones 1 and 2. Each oui among cells 52, 55 and 58 adds a
   * security row of type 1, 2 or 3, with a date or state taken from the cells after it; 58 is non,
   * so no type 3 row.
   */
  @Test def tankZonesAndSecurityBranches(): Unit = {
    val dao = instance[TankImportDao]
    assertEquals(Nil, dao.importDescriptionTank(csv(line("I1", Seq(11 -> "1", 25 -> "1,3", 29 -> "oui", 48 -> "1", 49 -> "2", 52 -> "oui",
      53 -> "01/03/2024", 55 -> "oui", 57 -> "2", 58 -> "non", 61 -> "Antenne") ++ common(31): _*)), "tank.csv"))
    val zones = "select concat_ws('|', typezone, codeetat) from inst_reservoir_zones order by 1"
    val security = "select concat_ws('|', typesecurite, datederniercontrole, codeetatequipement) from inst_reservoir_securite order by 1"
    assertEquals((Seq("1|1", "2|2"), Seq("1|2024-03-01", "2|2")), (rows(zones), rows(security)))
    assertEquals(Seq("1", "3"), rows("select codeequipement::text from inst_equipements_detail order by 1"))
    assertEquals(Seq("1|1|t|Antenne"), rows("""select concat_ws('|', g.codeinstallation, typereservoir, telesurveillance, equipement)
      from inst_reservoir_gc g join inst_equipements using (codeinstallation) join inst_reservoir_radio using (codeinstallation)"""))
    checkCommon()

    // The second file leaves cell 49 empty, so zone 2 keeps state 2. Cell 55 now says non and
    // removes security type 2. Type 1 gets the new date, and type 3 appears with the date from
    // cell 59.
    assertEquals(Nil, dao.importDescriptionTank(csv(line("I1", 48 -> "3", 52 -> "oui", 53 -> "01/04/2024", 55 -> "non", 58 -> "oui",
      59 -> "01/05/2024")), "tank.csv"))
    assertEquals((Seq("1|3", "2|2"), Seq("1|2024-04-01", "3|2024-05-01")), (rows(zones), rows(security)))
  }

  /**
   * The oui cells among columns 20 to 29 come back as one comma-separated text of treated
   * parameters plus the chain Chloration. I2 fills only column 38: its row holds empty strings for
   * those two texts, which concat_ws keeps as 2||, and it gets a building of type 1.
   */
  @Test def treatmentImportJoinsTheTreatedParameters(): Unit = {
    val file = csv(line("I1", Seq(13 -> "100", 16 -> "01/01/2021", 20 -> "oui", 21 -> "oui", 26 -> "oui", 27 -> "non", 29 -> "oui",
      40 -> "G1", 41 -> "10", 44 -> "oui", 60 -> "3") ++ common(61): _*), line("I2", 38 -> "1"))
    assertEquals(Nil, instance[TreatmentImportDao].importDescriptionTreatment(file, "traitement.csv"))
    assertEquals(Seq("1|100|2021-01-01|bactériologie, fer, nitrates|Chloration", "2||"), rows("""select concat_ws('|', codeinstallation,
      capacitenominale, datearrete, parametrestraites, filieretraitement) from inst_st_traitement_gestion order by 1"""))
    assertEquals(Seq("1|G1|10|t"), rows("select concat_ws('|', numerogroupe, nomgroupe, debitnominal, antibelier) from inst_equipements_electro"))
    assertEquals(Seq("2|1"), rows("select concat_ws('|', codeinstallation, typebatiment) from inst_batiments"))
    checkCommon()
  }

  /**
   * Each bad cell yields one message, ordered by line then column and numbered from 1, so index 3
   * is reported as colonne 4. 31/02/2020 is no real day, 1.5 is no integer and 9 is outside codes
   * 1 to 3. The value 1,2 is refused for the projection even though both codes exist. Cells absent
   * from the list, such as 1e3 or x, raise nothing.
   */
  @Test def checkRulesByDataType(): Unit = {
    val file = csv(line("I1", 2 -> "Nom", 3 -> "99999", 6 -> "99", 13 -> "abc", 15 -> "peut-être", 16 -> "31/02/2020", 11 -> "1.5",
      38 -> "9", 60 -> "1,9", 61 -> "x"), line("I2", 7 -> "2,5", 8 -> "1e3", 9 -> "1,2", 10 -> "2020-02-29"))
    assertEquals(Seq(
      ("Ligne 1, colonne 4 (codecommune)", "commune inconnue : 99999"), ("Ligne 1, colonne 7 (codegestionnaire)", "intervenant inconnu : 99"),
      ("Ligne 1, colonne 12 (codeexploitation)", "entier invalide : 1.5"), ("Ligne 1, colonne 14 (capacitenominale)", "nombre invalide : abc"),
      ("Ligne 1, colonne 16 (arreteautorisation)", "booléen invalide : peut-être"), ("Ligne 1, colonne 17 (datearrete)", "date invalide : 31/02/2020"),
      ("Ligne 1, colonne 39 (typebatiment)", "code INSTALLATIONS.BATIMENT inconnu : 9"),
      ("Ligne 1, colonne 61 (codeequipement)", "code EQUIPEMENTS.ST_TRAITEMENT inconnu : 1,9"),
      ("Ligne 2, colonne 10 (typeprojection)", "code PIEZOMETRES.TYPEPROJECTION inconnu : 1,2")),
      instance[TreatmentImportDao].importDescriptionTreatment(file, "traitement.csv"))
    // Any error rejects the whole file: neither installation is renamed and no treatment row is
    // written.
    assertEquals(Seq("Un", "Deux"), rows("select nom from aep_installations order by codeinstallation"))
    assertEquals(Nil, rows("select codeinstallation::text from inst_st_traitement_gestion"))
  }
}
