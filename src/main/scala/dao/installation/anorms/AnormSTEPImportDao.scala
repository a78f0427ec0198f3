/*
 * Imports installation descriptions from a base64-encoded spreadsheet into the database, one row
 * per installation. importDescriptionSTEP decodes the file, drops rows with no identifier in the
 * second column, checks the rest and, only when the check finds no error, writes every row table
 * by table through InstallationImportUtil. Sandre codes, position-indexed import parameters and
 * the operator contributor type are loaded once per call and shared as implicits with launchImport
 * and the helpers. The check and all writes run inside one transaction.
 */
package dao.installation.anorms

import java.sql.Connection
import javax.inject.Inject

import anorm.Column.columnToLong
import anorm.SqlParser.scalar
import anorm._
import dao.installation.itf.STEPImportDao
import domain.`import`.ImportParam
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import dao.installation.rpc.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, FileData, ReadFileParams}
import play.api.db.Database
import util.InstallationImportUtil

/**
 * Collaborators are injected; the parameter list below fixes which columns are read and where each
 * one is stored.
 */
class AnormSTEPImportDao @Inject()(database: Database, excelToCSVUtil: ExcelToCSVUtil,
                                   sandreCodeDao: SandreCodeDao,
                                   sieauParametersDao: SieauParametersDao) extends STEPImportDao {

  /** Seq of parameters to load. */
  private val params = InstallationImportUtil.installationInfos ++ Seq(
    ImportParam("nb", "aep_installations", "codeexploitation"), // operator
    ImportParam("b", "aep_installations", "zoneInondable"), // floodZone
    ImportParam("d","inst_step","datearrete"), // endPrefectureDate
    ImportParam("n","inst_step","dureearrete"), // prefectureDuration
    ImportParam("n","inst_step","capaciteTraitement"), // capacity
    ImportParam("s","inst_step","milieurecepteur"), // environmentWhereSpilled
    ImportParam("n","inst_step","equivalenthab"), // eqPeopleCapacity
    ImportParam("sandre","inst_step","filieretraitementboues",Some("INSTALLATIONS.FILIERETRAITEMENTEBOUES")), // treatmentTechnique
    ImportParam("sandre","inst_step","filiereeliminationboues",Some("INSTALLATIONS.FILIEREELIMINATIONBOUES")), // treatmentSludgeTechnique
    ImportParam("sandre","inst_step","typerejet",Some("INSTALLATIONS.TYPEREJET"), Some(11)), // treatmentSludgeDestination
    ImportParam("sandre","inst_step","filieretraitementeauxusees",Some("INSTALLATIONS.FILIERETRAITEMENTEAUXUSEES")), // treatmentWasteWater
    ImportParam("b","inst_step","lagunefinition"), // pond
    ImportParam("b","inst_step","reutilisationeauusee"), // wastewaterReuse
    ImportParam("b","inst_step","unitecurage"), // cleaningUnit
    ImportParam("b","inst_step","unitegraisse"), // greaseUnit
    ImportParam("b","inst_step","unitevidange"), // drainUnit
    ImportParam("b","inst_step","traitementazone"), // nitrogenTreatment
    ImportParam("b","inst_step","traitementphosphore"), // phosphorusTreatment
    ImportParam("b","inst_step","desinfection"), // disinfection
    ImportParam("b","inst_step","planepandage"), // epandagePlan

    ImportParam("b", "inst_step_gc", "presencebassintampon"), // bufferingBasin
    ImportParam("n", "inst_step_gc", "volumebassintampon"), // bufferingBasinVolume

    ImportParam("sandre", "inst_batiments", "typebatiment", Some("INSTALLATIONS.BATIMENT")), // buildingStatus
    ImportParam("n", "inst_batiments", "surfacebatiment"), // buildingOccupationRate

    ImportParam("sandre", "inst_step_equipements","mesureVolumeEntree", Some("INSTALLATIONS.TYPEDETECTION")), // typeDetectionInput
    ImportParam("sandre", "inst_step_equipements","mesureVolumeSortie", Some("INSTALLATIONS.MESUREDEBIT")), // typeDetectionOutput
    ImportParam("b", "inst_step_equipements","piezometre"), // presencePiezometer

    ImportParam("ms", "inst_equipements_detail","codeequipement", Some("EQUIPEMENTS.TYPE_ASST")) // equipmentCode

  ) ++ InstallationImportUtil.elecCom ++ InstallationImportUtil.accessSite ++
  InstallationImportUtil.accessCasing ++ InstallationImportUtil.casingSafety ++
  InstallationImportUtil.prevention ++ InstallationImportUtil.staffSafety

  /**
    * Decode file using the excelToCSVUtil.
    *
    * @param data file data
    * @param fileName file name
    * @return sequence of file data
    */
  private def decodeFile(data: String, fileName: String) = {
    // The four reading options are the same for every file, and readFileFromBase64 expects data to
    // be the base64 content of the file, not a path.
    val importParams = ReadFileParams(Some(112), None, Some(true), Some(2))
    excelToCSVUtil.readFileFromBase64(data, fileName, importParams)
  }

  /**
    * Import in database data of file.
    *
    * @param data Data of file
    * @param c implicit connection
    * @param sandreCodes implicit sandre codes
    * @param indexedParams implicit params
    * @param operatorCode implicit operator code
    * @return an empty sequence
    */
  private def launchImport(data: Seq[Seq[FileData]])
                  (implicit c: Connection, sandreCodes: Seq[SandreCode],
                   indexedParams: Seq[ImportParam], operatorCode: Option[String]): Seq[(String, String)] = {
    // Every kept row is matched against every table group: parameters with an empty table name are
    // skipped, and groupBy yields one group per table holding its parameters with the indexes set
    // in importDescriptionSTEP. The group order is not fixed, because groupBy returns a Map.
    for (line <- data) yield for (table <- indexedParams.filter(d => d.table.nonEmpty).groupBy(p => p.table).toSeq) yield {
      // The second cell holds the installation identifier; get cannot fail here because rows whose
      // second cell is empty or missing were removed beforehand. singleOpt gives None when no
      // installation matches and raises an error when several do.
      val idInstallation = SQL"select codeinstallation from aep_installations where identifiant = ${line(1).stringValue.get}".as(scalar[Long].singleOpt)

      // Table names are compared exactly, including case, so the upper-case names must stay as
      // written in the parameter lists.
      table._1 match {
        case "inst_batiments" => InstallationImportUtil.importBuilding(table, idInstallation, line)
        case "lien_installations_intervenants" => InstallationImportUtil.importContributor(table, idInstallation, line)
        case "INST_SECURITE" => InstallationImportUtil.importSecurite(table, idInstallation, line)
        case "inst_equipements_detail" => InstallationImportUtil.importEquipment(table, idInstallation, line)
        case "INST_SECURITE_PERSONNEL" => InstallationImportUtil.importSecuritePersonnel(table, idInstallation, line)
        case "INST_PREVENTIONS" => InstallationImportUtil.importPrevention(table, idInstallation, line)
        // Any table without a dedicated importer gets generic updates built from that table's own
        // parameters only.
        case _ => InstallationImportUtil.importGeneric(InstallationImportUtil.getInstUpdates(table._2, line), idInstallation, table)
      }
    }
    // The per-table results are not kept; Nil is what importDescriptionSTEP passes back after a
    // successful import.
    Nil
  }

  /**
    * Import all data from CSV file in database
    *
    * @param data file data
    * @param fileName file name
    * @return the errors found while checking the file, or an empty sequence
    */
  override def importDescriptionSTEP(data: String, fileName: String) = {
    implicit val sandreCodes: Seq[SandreCode] = sandreCodeDao.getAll
    // Each parameter's index is its position in params, so the first gets 0 and inserting an entry
    // shifts the index of every later one.
    implicit val indexedParams: Seq[ImportParam] = this.params.zipWithIndex.map{case(param, idx) => param.copy(index = Some(idx))}
    // Read from the administration parameters; it stays None when that parameter has no value.
    implicit val operatorCode: Option[String] = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")

    val decodedData = decodeFile(data, fileName)
    // A row is kept only if its second cell holds non-empty text; for example, a row whose second
    // cell is blank is dropped before checking.
    val filteredEmptyLine = decodedData.filter(d => d(1).stringValue.getOrElse("") != "")
    // Play's withTransaction commits when the block returns and rolls back if it throws, so a
    // failure part-way through leaves no partial import.
    database.withTransaction { implicit c =>
      val errors = InstallationImportUtil.checkImportFile(filteredEmptyLine)
      // The caller receives either the check errors or an empty sequence, so an empty result means
      // the rows were written.
      if (errors.isEmpty) launchImport(filteredEmptyLine) else errors
    }

  }
}
