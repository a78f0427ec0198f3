/*
 * Imports lifting-station descriptions from an uploaded base64 spreadsheet into the installation
 * tables. The flow runs in order: decode the file, drop rows without an identifier, check the
 * rows, then import them, all inside one database transaction. The Sandre codes, the indexed
 * column parameters and the operator code are built once per call and passed implicitly to the
 * import step. Each row's cells are grouped by target table and handed to a table-specific helper
 * in InstallationImportUtil.
 */
package dao.installation.anorms

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.scalar
import dao.installation.itf.LiftingImportDao
import domain.`import`.ImportParam
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import dao.installation.rpc.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, FileData, ReadFileParams}
import anorm.SqlStringInterpolation
import play.api.db.Database
import util.InstallationImportUtil

class AnormLiftingImportDao @Inject()(database: Database, excelToCSVUtil: ExcelToCSVUtil,
                                      sandreCodeDao: SandreCodeDao, sieauParametersDao: SieauParametersDao)
    extends LiftingImportDao {
  /**
   * Column definitions in file order: shared installation columns, then lifting-station columns,
   * then the shared electrical, access, casing, prevention and staff-safety blocks. Reordering
   * entries changes the index each one receives in importDescriptionLifting.
   */
  private val params = InstallationImportUtil.installationInfos ++
    Seq(
      ImportParam(
        "nb",
        "aep_installations",
        "codeexploitation"
      ),
      ImportParam("d", "aep_installations", "datereception"),
      ImportParam("b", "aep_installations", "zoneInondable"),
      ImportParam(
        "sandre",
        "inst_poste_relevage_gc",
        "naturecuve",
        Some("INSTALLATIONS.NATUREEQUIPEMENT")
      ),
      ImportParam("b", "inst_poste_relevage_gc", "revetementantiacide"),
      ImportParam("n", "inst_poste_relevage_gc", "cotealtidessusposte"),
      ImportParam("n", "inst_poste_relevage_gc", "coteentreefileau"),
      ImportParam("n", "inst_poste_relevage_gc", "cotefondcuve"),
      ImportParam("n", "inst_poste_relevage_gc", "profondeur"),
      ImportParam("b", "inst_poste_relevage_gc", "tropplein"),
      ImportParam("n", "inst_poste_relevage_gc", "cotetropplein"),
      ImportParam("b", "inst_poste_relevage_gc", "bassintampon"),
      ImportParam("n", "inst_poste_relevage_gc", "volumebassintampon"),
      ImportParam(
        "sandre",
        "inst_batiments",
        "typebatiment",
        Some("INSTALLATIONS.BATIMENT")
      ),
      ImportParam("n", "inst_batiments", "surfacebatiment"),
      ImportParam("n", "inst_poste_relevage_equipements", "nbpompes"),
      ImportParam("n", "inst_poste_relevage_equipements", "debitnominal"),
      ImportParam("n", "inst_poste_relevage_equipements", "hmt"),
      ImportParam("sandre", "inst_poste_relevage_equipements", "typedetectionniveau", Some("INSTALLATIONS.TYPEDETECTION")),
      ImportParam(
        "ms",
        "inst_equipements_detail",
        "codeequipement",
        Some("EQUIPEMENTS.POSTES_RELEVAGES")
      )
    ) ++
    InstallationImportUtil.elecCom ++
    InstallationImportUtil.accessSite ++
    InstallationImportUtil.accessCasing ++
    InstallationImportUtil.casingSafety ++
    InstallationImportUtil.prevention ++
    InstallationImportUtil.staffSafety

  /**
   * Turns the base64 content into rows of cells; the read options are passed to readFileFromBase64
   * unchanged.
   */
  private def decodeFile(data: String, fileName: String) = {
    val importParams = ReadFileParams(Some(104), None, Some(true), Some(2))
    excelToCSVUtil.readFileFromBase64(data, fileName, importParams)
  }

  private def launchImport(
      data: Seq[Seq[FileData]]
  )(implicit c: Connection,sandreCodes: Seq[SandreCode],indexedParams: Seq[ImportParam], operatorCode : Option[String]): Seq[(String, String)] = {

    // For each row, parameters with an empty table name are skipped, and the rest are grouped by
    // table so each table is handled once per row.
    data.map(line => {
      indexedParams
        .filter(param => param.table.nonEmpty)
        .groupBy(_.table)
        .toSeq
        .map(table => {
          // The identifier sits in the row's second cell. The empty-line filter guarantees it is
          // present, so the get cannot fail. singleOpt yields None when no installation matches.
          val idInstallation =
            SQL"select codeinstallation from aep_installations where identifiant = ${line(1).stringValue.get}"
              .as(scalar[Long].singleOpt)
          // Exact, case-sensitive match on the table name; any table not listed falls through to
          // the generic update.
          table._1 match {
            case "inst_batiments" =>
              InstallationImportUtil.importBuilding(table,  idInstallation, line)
            case "lien_installations_intervenants" =>
              // The contributor import alone also takes the operator code, passed explicitly
              // alongside the connection.
              InstallationImportUtil.importContributor(table, idInstallation, line)(c, operatorCode)
            case "INST_SECURITE" => InstallationImportUtil.importSecurite(table,  idInstallation, line)
            case "inst_equipements_detail" =>
              InstallationImportUtil.importEquipment(table,  idInstallation, line)
            case "INST_SECURITE_PERSONNEL" =>
              InstallationImportUtil.importSecuritePersonnel(table,  idInstallation, line)
            case "INST_PREVENTIONS" =>
              InstallationImportUtil.importPrevention(table, idInstallation, line)
            case _ =>
              InstallationImportUtil.importGeneric(InstallationImportUtil.getInstUpdates(table._2, line),
                idInstallation,
                table)

          }

        })
    })
    Seq()
  }

  override def importDescriptionLifting(data: String,
                               fileName: String): Seq[(String, String)] = {
    implicit val sandreCodes: Seq[SandreCode] = sandreCodeDao.getAll
    // Each parameter gets its position in params as its index: the first installationInfos entry
    // gets 0, and the "codeexploitation" entry gets installationInfos.size.
    implicit val indexedParams: Seq[ImportParam] = params.zipWithIndex.map { param =>
        param._1.copy(index = Some(param._2))
    }
    // Reads the "contributorTypeOperator" setting, scoped by "SIEAU".
    implicit val operatorCode: Option[String] = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")

    val decodedData = decodeFile(data, fileName)
    // Drops rows whose second cell is missing or empty, the same cell used later to find the
    // installation.
    val filteredEmptyLine = decodedData.filter(data => data(1).stringValue.getOrElse("") != "")
    // Checking and importing share one connection and transaction.
    database.withTransaction { implicit c =>
      val checkErrors = InstallationImportUtil.checkImportFile(filteredEmptyLine)
      // Rows are imported only when the check reports nothing; otherwise the check's messages are
      // returned instead.
      if (checkErrors.isEmpty) {
        launchImport(filteredEmptyLine)
      } else {
        checkErrors
      }
    }
  }
}
