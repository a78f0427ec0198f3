/*
 * Imports pumping-station descriptions from a base64-encoded spreadsheet into installation tables.
 * importDescriptionPumping loads Sandre codes and the operator contributor type, numbers the
 * column parameters by position, decodes the file and drops rows whose second cell is empty.
 * Within one transaction it checks the rows with InstallationImportUtil.checkImportFile and
 * returns any errors; otherwise launchImport looks up each row's installation and hands every
 * target table's parameters to the matching InstallationImportUtil writer.
 */
package dao.installation.anorms

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import dao.installation.itf.PumpingImportDao
import domain.`import`.ImportParam
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import dao.installation.rpc.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, FileData, ReadFileParams}
import javax.inject.Inject
import play.api.db.Database
import util.InstallationImportUtil

class AnormPumpingImportDao @Inject() (
   database:           Database,
   excelToCSVUtil:     ExcelToCSVUtil,
   sandreCodeDao:      SandreCodeDao,
   sieauParametersDao: SieauParametersDao
) extends PumpingImportDao {
  /**
   * The order of this sequence is the spreadsheet column order: importDescriptionPumping turns
   * each entry's position into its index, so inserting or moving an entry shifts every later
   * column.
   */
  private val params = InstallationImportUtil.installationInfos ++ InstallationImportUtil.installationInfos2 ++ Seq(
    ImportParam("n","inst_st_pompage_aep","capacitenominale"),
    ImportParam("n","inst_st_pompage_aep","capacitehoraire"),
    ImportParam("b","inst_st_pompage_aep","arreteautorisation"),
    ImportParam("sandre","inst_st_pompage_aep","typeouvrage", Some("STATION_POMPAGE.TYPE")),
    ImportParam("n","inst_st_pompage_aep","cotetn"),
    ImportParam("sandre","inst_batiments","typebatiment", Some("INSTALLATIONS.BATIMENT")),
    ImportParam("n","inst_batiments","surfacebatiment")
  ) ++ InstallationImportUtil.electroMecEquipment ++
    Seq(ImportParam("ms","inst_equipements_detail","codeequipement", Some("EQUIPEMENTS.ST_POMPAGES_AEP"))) ++
    InstallationImportUtil.elecCom ++ InstallationImportUtil.accessSite ++ InstallationImportUtil.accessCasing ++
    InstallationImportUtil.casingSafety ++ InstallationImportUtil.prevention ++ InstallationImportUtil.staffSafety

  private def decodeFile(data: String, fileName: String) : Seq[Seq[FileData]] = {
    val importParams = ReadFileParams(Some(113), None, Some(true), Some(2))
    this.excelToCSVUtil.readFileFromBase64(data, fileName, importParams)
  }

  private def launchImport(data: Seq[Seq[FileData]])(implicit  c: Connection, sandreCodes: Seq[SandreCode],
                                                     indexedParams: Seq[ImportParam], operatorCode: Option[String]): Seq[(String, String)] = {
    data.map(line => {
      // For each row, parameters with a non-empty table are grouped by table, so each table gets
      // one write per row covering only its own columns.
      indexedParams.filter(d => d.table.nonEmpty).groupBy(_.table).toSeq.map(table => {
        // The second cell holds the installation identifier; the lookup runs once per table group
        // and yields None when no installation matches.
        val idInstallation = SQL"select codeinstallation from aep_installations where identifiant = ${line(1).stringValue.get}"
          .as(scalar[Long].singleOpt)

        // Tables with a dedicated writer are matched by exact name, including the upper-case
        // security and prevention names; any other table goes through getInstUpdates and
        // importGeneric.
        table._1 match {
          case "inst_batiments" => InstallationImportUtil.importBuilding(table, idInstallation, line)
          case "lien_installations_intervenants" => InstallationImportUtil.importContributor(table, idInstallation, line)
          case "inst_equipements_electro" => InstallationImportUtil.importElecMecEquipment(table, idInstallation, line)
          case "INST_SECURITE" => InstallationImportUtil.importSecurite(table, idInstallation, line)
          case "inst_equipements_detail" => InstallationImportUtil.importEquipment(table, idInstallation, line)
          case "INST_SECURITE_PERSONNEL" => InstallationImportUtil.importSecuritePersonnel(table, idInstallation, line)
          case "INST_PREVENTIONS" => InstallationImportUtil.importPrevention(table, idInstallation, line)
          case _ => InstallationImportUtil.importGeneric(InstallationImportUtil.getInstUpdates(table._2, line), idInstallation, table)
        }
      })
    })
    // The writers' results are not collected, so a completed import returns an empty sequence.
    Seq()
  }

  override def importDescriptionPumping(data: String, fileName: String): Seq[(String, String)] = {
    implicit val sandreCodes: Seq[SandreCode] = sandreCodeDao.getAll
    // Example: the first entry of params gets index Some(0), the second Some(1), and so on.
    implicit val indexedParams: Seq[ImportParam] = params.zipWithIndex.map(data => {
      data._1.copy( index = Some(data._2))
    })
    implicit val operatorCode: Option[String] = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
    val decodedData = decodeFile(data, fileName)
    // When excel has empty lines at the end, it creates "fake" lines with no data. They are filtered here
    val filteredEmptyLine = decodedData.filter(d => d(1).stringValue.getOrElse("") != "")

    // Checking and writing share one connection, so all rows are written in a single transaction.
    database.withTransaction(implicit c => {
      val errors = InstallationImportUtil.checkImportFile(filteredEmptyLine)
      if(errors.isEmpty) {
        launchImport(filteredEmptyLine)
      } else {
        errors
      }
    })

  }
}
