/*
 * Imports treatment-station installations from a base64-encoded spreadsheet into per-installation
 * tables, inside one database transaction. A fixed list of import parameters maps spreadsheet
 * values to table columns. importDescriptionTreatment decodes the file, drops rows without an
 * identifier, and indexes the parameters. It then validates the rows with checkImportFile and runs
 * launchImport only when validation reports no errors. For each row, launchImport groups the
 * parameters by target table and hands each group to a table-specific import routine, looking up
 * the installation by the row's identifier.
 */
package dao.installation.anorms

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import dao.installation.itf.TreatmentImportDao
import domain.`import`.ImportParam
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import dao.installation.rpc.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, FileData, ReadFileParams}
import javax.inject.Inject
import play.api.db.Database
import util.InstallationImportUtil._

/**
 * Several parameter groups come from the imported InstallationImportUtil helpers, which also
 * supply the check and per-table import routines used below.
 */
class AnormTreatmentImportDao @Inject()(database: Database, excelToCSVUtil: ExcelToCSVUtil, sandreCodeDao: SandreCodeDao,
                               sieauParametersDao: SieauParametersDao) extends TreatmentImportDao {
  /*
   * GENERAL INFORMATION
   */

  private val params = installationInfos ++ installationInfos2 ++ Seq(
    ImportParam("n", "inst_st_traitement_gestion", "capacitenominale"),
    ImportParam("n", "inst_st_traitement_gestion", "capacitehoraire"),

    ImportParam("b", "inst_st_traitement_gestion", "arreteautorisation"),
    ImportParam("d", "inst_st_traitement_gestion", "datearrete"),
    ImportParam("n", "inst_st_traitement_gestion", "dureearrete"),
    ImportParam("b", "inst_st_traitement_gestion", "autorisationrejet"),
    ImportParam("d", "inst_st_traitement_gestion", "dateautorisationrejet"),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("bactériologie")),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("fer")),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("manganèse")),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("produits phytosanitaires")),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("turbidité")),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("matières organiques")),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("nitrates")),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("dureté")),
    ImportParam("b", "inst_st_traitement_gestion", "parametrestraites", stringValue = Some("autre")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("Chloration")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("Déferrisation")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("Décantation/Filtration")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("Décarbonatation")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("Ultrafiltration")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("Désinfection UV")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("CAG")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("CAP")),
    ImportParam("b", "inst_st_traitement_gestion", "filieretraitement", stringValue = Some("autre")),
    /*
     * GENERAL INFORMATION - Bat
     */

    ImportParam("sandre", "inst_batiments", "typebatiment",
      sandreParent = Some("INSTALLATIONS.BATIMENT")),
    ImportParam("n", "inst_batiments", "surfacebatiment"),

    /*
     * GENERAL INFORMATION - Elec/me
     */

    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(1)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(1)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(1)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(1)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(1)),

    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(2)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(2)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(2)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(2)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(2)),

    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(3)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(3)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(3)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(3)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(3)),

    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(4)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(4)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(4)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(4)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(4)),

    /*
     * Equipment
     */

    ImportParam("ms", "inst_equipements_detail", "codeequipement", sandreParent = Some("EQUIPEMENTS.ST_TRAITEMENT"))

  ) ++ elecCom ++ accessSite ++ accessCasing ++ casingSafety ++ prevention ++ staffSafety

  /** Decode File
    *
    * @param data base64 encoded data
    * @param fileName name of the file
    * @return     a sequence of data
    */
  private def decodeFile(data: String, fileName: String): Seq[Seq[FileData]] = {

    // The read settings are constant, so every file is read with the same options.
    val importParams = ReadFileParams(Some(136), None, Some(true), Some(2))
    excelToCSVUtil.readFileFromBase64(data, fileName, importParams)
  }

  /**
   * Returns the (String, String) pairs from checkImportFile when validation fails; otherwise
   * returns the empty sequence from launchImport, so an empty result means the import ran.
   */
  override def importDescriptionTreatment(data: String, fileName: String): Seq[(String, String)] = {

    // These three implicits are resolved by checkImportFile, launchImport and the shared helpers
    // they call.
    implicit val sandreCodes: Seq[SandreCode] = sandreCodeDao.getAll
    // Attaches each parameter's position in params as its index, for example the first entry of
    // installationInfos gets Some(0).
    implicit val indexedParams: Seq[ImportParam] = params.zipWithIndex.map(pi => pi._1.copy(index = Some(pi._2)))
    // Operator code read from the "contributorTypeOperator" setting under "SIEAU"; it stays None
    // when the setting is absent.
    implicit val operatorCode: Option[String] = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
    val decodedData = decodeFile(data, fileName)
    // The second cell holds the installation identifier, and rows where it is absent or empty are
    // discarded before validation. This filter is what makes the later stringValue.get on that
    // cell succeed.
    val filteredEmptyLine: Seq[Seq[FileData]] = decodedData.filter(d => d(1).stringValue.getOrElse("") != "")

    // Validation and import share one transaction, so writes made by the import are committed
    // together with it.
    database.withTransaction{ implicit c: Connection =>

      val errors = checkImportFile(filteredEmptyLine)

      // Nothing is written unless checkImportFile found no problem in any row.
      if(errors.isEmpty)
        launchImport(filteredEmptyLine)
      else
        errors
    }

  }

  /**
    * Launch the import
    * @param data Data containing information to import
    * @param c Database connection
    * @param sandreCodes Sandre code to check the data
    * @param indexedParams Params indexes
    * @param operatorCode Operator code
    * @return an empty sequence
    */
  private def launchImport(data: Seq[Seq[FileData]])(implicit c: Connection,
                                                     sandreCodes: Seq[SandreCode],
                                                     indexedParams: Seq[ImportParam], operatorCode: Option[String]): Seq[(String, String)] = {

    data.map(line => {

      // Parameters with an empty table name are skipped. Because groupBy yields a Map, tables are
      // visited in the map's iteration order, not in the order of params.
      indexedParams.filter(d=> d.table.nonEmpty).groupBy(x => x.table).toSeq.map((table: (String, Seq[ImportParam])) => {

        // The installation code is looked up again for every table of every row. singleOpt gives
        // None when no installation has this identifier, and anorm throws if several rows match.
        val idInstallation = SQL"select codeinstallation from aep_installations where identifiant = ${line(1).stringValue.get}"
          .as(scalar[Long].singleOpt)

        // Matching is on the exact table string, including upper case, so a table name in params
        // that matches none of these cases falls through to importGeneric.
        table._1 match {
          case "inst_batiments" => importBuilding(table, idInstallation, line)
          case "lien_installations_intervenants" => importContributor(table, idInstallation, line)
          case "inst_st_traitement_gestion" =>

            // Joins the labels of the checked treated-parameter flags into one text value; for
            // example, if only fer and nitrates read "true", the result is "fer, nitrates", and it
            // is "" when none are checked.
            val paramGroup: String = table._2
              .filter(_.columnName == "parametrestraites")
              .filter(p => isBooleanDefined(p, line)._2 == "true")
              .map(p => p.stringValue.get).mkString(", ")

            // Builds the treatment-line value the same way from the checked filieretraitement
            // flags.
            val sectorGroup: String = table._2
              .filter(_.columnName == "filieretraitement")
              .filter(p => isBooleanDefined(p, line)._2 == "true")
              .map(p => p.stringValue.get).mkString(", ")

            // The flag columns are excluded here so that only the two merged values are written
            // for them.
            val others =  getInstUpdates(table._2
              .filter(d => d.columnName != "filieretraitement" && d.columnName != "parametrestraites"), line)
            // The merged values are wrapped in single quotes by hand, so an empty selection is
            // written as ''.
            importGeneric(others :+ ("parametrestraites", s"'$paramGroup'") :+ ("filieretraitement", s"'$sectorGroup'"), idInstallation, table)

          case "inst_equipements_electro" => importElecMecEquipment(table, idInstallation, line)
          case "INST_SECURITE" => importSecurite(table, idInstallation, line)
          case "inst_equipements_detail" => importEquipment(table, idInstallation, line)
          case "INST_SECURITE_PERSONNEL" => importSecuritePersonnel(table, idInstallation, line)
          case "INST_PREVENTIONS" => importPrevention(table, idInstallation, line)

          // Tables without a dedicated routine are written column by column from getInstUpdates.
          case _ => importGeneric(getInstUpdates(table._2, line), idInstallation, table)
        }
      })
    })

    // Results of the per-table imports are discarded, so success is signalled by an empty
    // sequence.
    Seq()
  }
}
