/*
 * Imports a base64-encoded spreadsheet describing tank installations and writes each row into the
 * installation tables inside one database transaction. The sheet is decoded, rows without an
 * identifier are dropped, and the file check runs first; only when it returns no messages does the
 * import run. The fixed list of column descriptors, indexed by position, drives a dispatch per
 * target table. Reservoir zones and reservoir safety rows are handled here, and the other tables
 * go to shared installation helpers. The Sandre codes, indexed descriptors and operator code
 * travel as implicits from the entry method to the import loop.
 */
package dao.installation.anorms

import java.sql.Connection

import dao.installation.itf.TankImportDao
import domain.`import`.ImportParam
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import dao.installation.rpc.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, ReadFileParams}
import javax.inject.Inject
import anorm.SqlParser._
import anorm._
import play.api.db.Database
import util.InstallationImportUtil

/**
 * Injected with the database, the spreadsheet reader, and the Sandre-code and parameter DAOs that
 * supply the implicit context for each import.
 */
class AnormTankImportDao @Inject() (database: Database, excelToCSVUtil: ExcelToCSVUtil, sandreCodeDao: SandreCodeDao, sieauParametersDao: SieauParametersDao) extends TankImportDao {

  /**
   * Ordered column descriptors for the tank sheet, mixing shared installation groups with
   * tank-specific ones; the position of each entry becomes its index, so inserting or removing an
   * entry shifts the index of every later one.
   */
  private val params: Seq[ImportParam] = InstallationImportUtil.installationInfos ++
    Seq(
      // Caractéristiques Techniques
      ImportParam("sandre","inst_reservoir_gc","typereservoir", Some("INSTALLATIONS.TYPERESERVOIR")),
      ImportParam("n","inst_reservoir_gc","nbcuves"),
      ImportParam("sandre","inst_reservoir_gc","naturecuve", Some("INSTALLATIONS.NATUREEQUIPEMENT")),
      ImportParam("sandre","inst_reservoir_gc","revetementcuve", Some("INSTALLATIONS.REVETEMENTCUVE")),
      ImportParam("n","inst_reservoir_gc","volumeutile"),
      ImportParam("n","inst_reservoir_gc","volumeincendie"),
      ImportParam("n","inst_reservoir_gc","cotealtitn"),
      ImportParam("n","inst_reservoir_gc","cotealtiradier"),
      ImportParam("n","inst_reservoir_gc","coteTropPlein"),
      ImportParam("n","inst_reservoir_gc","coteCrepine"),
      ImportParam("n","inst_reservoir_gc","hauteurtour"),
      ImportParam("sandre","inst_reservoir_gc","dispositifremplissage", Some("INSTALLATIONS.DISPOSITIFREMPLISSAGE")),
      // Bâtiments
      ImportParam("sandre","inst_batiments","typebatiment", Some("INSTALLATIONS.BATIMENT")),
      ImportParam("n","inst_batiments","surfacebatiment")
    ) ++ InstallationImportUtil.equipments ++
    Seq(
      ImportParam("sandre","inst_reservoir_equipements","typedetectionniveau", Some("RESERVOIRS.TYPEDETECTIONNIVEAU")),
      ImportParam("sandre","inst_reservoir_equipements","mesuredebitalimentation", Some("INSTALLATIONS.MESUREDEBIT")),
      ImportParam("sandre","inst_reservoir_equipements","mesuredebitmetrique", Some("INSTALLATIONS.MESUREDEBIT")),
    ) ++ InstallationImportUtil.equipments2 ++
    InstallationImportUtil.elecCom ++
    InstallationImportUtil.accessSite ++
    InstallationImportUtil.accessCasing ++
    InstallationImportUtil.casingSafety ++
    InstallationImportUtil.prevention ++
    InstallationImportUtil.staffSafety ++
    Seq(
      // Zones Etats
      ImportParam("sandre","inst_reservoir_zones","codeetat", Some("RESERVOIRS.ZONES_ETATS"), defaultValue = Some(1)),
      ImportParam("sandre","inst_reservoir_zones","codeetat", Some("RESERVOIRS.ZONES_ETATS"), defaultValue = Some(2)),
      ImportParam("sandre","inst_reservoir_zones","codeetat", Some("RESERVOIRS.ZONES_ETATS"), defaultValue = Some(3)),
      ImportParam("sandre","inst_reservoir_zones","codeetat", Some("RESERVOIRS.ZONES_ETATS"), defaultValue = Some(4)),
      // Partie sécurité
      ImportParam("b","inst_reservoir_securite","presence", defaultValue = Some(1), group = Some(1)),
      ImportParam("d","inst_reservoir_securite","datederniercontrole", group = Some(1)),
      ImportParam("sandre","inst_reservoir_securite","codeetatequipement", Some("INSTALLATIONS.ETATEQUIPEMENT"), group = Some(1)),
      ImportParam("b","inst_reservoir_securite","presence", defaultValue = Some(2), group = Some(2)),
      ImportParam("d","inst_reservoir_securite","datederniercontrole", group = Some(2)),
      ImportParam("sandre","inst_reservoir_securite","codeetatequipement", Some("INSTALLATIONS.ETATEQUIPEMENT"), group = Some(2)),
      ImportParam("b","inst_reservoir_securite","presence", defaultValue = Some(3), group = Some(3)),
      ImportParam("d","inst_reservoir_securite","datederniercontrole", group = Some(3)),
      ImportParam("sandre","inst_reservoir_securite","codeetatequipement", Some("INSTALLATIONS.ETATEQUIPEMENT"), group = Some(3)),
      // Remote fiche
      ImportParam("s","inst_reservoir_radio","equipement"),
      ImportParam("b","inst_reservoir_radio","etatfixations"),
      ImportParam("b","inst_reservoir_radio","etatetancheite"),
      ImportParam("b","inst_reservoir_radio","etatpassagegaine"),
      ImportParam("b","inst_reservoir_radio","etatimplantation"),
      ImportParam("s","inst_reservoir_radio","commentaires"),
    )

  /**
   * Reads the base64 file, with fileName passed along with the read options, and returns rows of
   * cells.
   */
  private def decodeFile(data: String, fileName: String): Seq[Seq[fr.aquasys.utils.readFileUtil.FileData]] = {
    // lecture de la feuille excel
    val importParams = ReadFileParams(Some(128), None, Some(true), Some(2))
    excelToCSVUtil.readFileFromBase64(data, fileName, importParams)
  }

  /**
   * Returns an empty sequence once every row has been written; error messages come only from the
   * file check in importDescriptionTank.
   */
  private def launchImport(data: Seq[Seq[fr.aquasys.utils.readFileUtil.FileData]])
                          (implicit c: Connection, sandreCodes: Seq[SandreCode],
                           indexedParams: Seq[ImportParam], operatorCode: Option[String]): Seq[(String, String)] = {
    data.map(line => {
      // Descriptors with an empty table are skipped, and the rest are grouped per table; groupBy
      // yields a Map, so the order in which tables are processed for a line is not fixed.
      indexedParams.filter(d => d.table.nonEmpty).groupBy(_.table).toSeq.map(table => {
        // The identifier in the second cell selects the installation; the .get holds because rows
        // with an empty second cell were filtered out before the import. The result is None when
        // no installation matches.
        val idInstallation:Option[Long] = SQL"""select codeinstallation from aep_installations where identifiant = ${line(1).stringValue.get}""".as(scalar[Long].singleOpt)
        table._1 match {
          case "inst_batiments" => InstallationImportUtil.importBuilding(table, idInstallation, line)
          case "lien_installations_intervenants" => InstallationImportUtil.importContributor(table, idInstallation, line)
          case "INST_SECURITE" => InstallationImportUtil.importSecurite(table, idInstallation, line)
          // The four zone descriptors share the codeetat column and differ only by defaultValue,
          // which is used as typezone 1 to 4; each zone is upserted on its own.
          case "inst_reservoir_zones" => table._2.foreach(param => {
            val exists = SQL"select exists (select codeinstallation from #${table._1} where codeinstallation = $idInstallation and typezone = ${param.defaultValue.get})".as(scalar[Boolean].single)
            // isSandreDefined may return null, and an empty column name in its result also means
            // the cell gives nothing to write, so the zone is left untouched.
            val sandreDefined = InstallationImportUtil.isSandreDefined(param, line)
            if(sandreDefined != null) {
              val columnName = sandreDefined._1
              val code = sandreDefined._2
              if (columnName != "") {
                if (exists) {
                  // The Sandre code is stored as an integer, so a non-numeric code makes toInt
                  // throw and aborts the transaction.
                  SQL"update #${table._1} set codeetat = ${code.toInt} where codeinstallation = $idInstallation and typezone = ${param.defaultValue.get}".executeUpdate()
                } else {
                  SQL"insert into #${table._1} (codeinstallation, typezone, codeetat) values ($idInstallation, ${param.defaultValue.get}, ${code.toInt})".executeUpdate()
                }
              }
            }
          })
          // Safety descriptors come in groups 1 to 3 of presence, last-check date and equipment
          // state, and group.get requires every descriptor of this table to carry a group. Each
          // group's presence defaultValue is used as typesecurite.
          case "inst_reservoir_securite" => table._2.groupBy(_.group.get).toSeq.map(groups => {
            val groupParams = groups._2
            // Each lookup's .get requires the group to contain that column; all three groups
            // listed in params do.
            val presenceParam = groupParams.find(p => p.columnName == "presence").get
            val dateParam = groupParams.find(p => p.columnName == "datederniercontrole").get
            val stateParam = groupParams.find(p => p.columnName == "codeetatequipement").get
            val presenceValue = InstallationImportUtil.isBooleanDefined(presenceParam, line)
            val dateValue = InstallationImportUtil.isDateDefined(dateParam, line)
            val stateValue = InstallationImportUtil.isSandreDefined(stateParam, line)
            // Row existence decides the action: presence true updates an existing row or inserts a
            // new one, and presence false deletes an existing row. For example, group 2 with
            // presence true, no stored row and a filled date inserts typesecurite 2.
            val exists = SQL"select exists (select codeinstallation from #${table._1} where codeinstallation = $idInstallation and typesecurite = ${presenceParam.defaultValue.get})".as(scalar[Boolean].single)
            // An existing row is only updated when the date or the state cell holds a value, so a
            // present safety item with both cells empty keeps its stored values.
            if (presenceValue._2 == "true" && exists && (dateValue._2 != "" || stateValue._2 != "")) {
              val setValue = InstallationImportUtil.isSetValue(Seq(("datederniercontrole", dateValue._2), ("codeetatequipement", stateValue._2)))
              SQL"""update inst_reservoir_securite set #$setValue
                                            where codeinstallation = $idInstallation and typesecurite = ${presenceParam.defaultValue.get}""".executeUpdate()
            } else if (presenceValue._2 == "true" && !exists) {
              // Column names and values are built from two parallel lists in the same order, with
              // the date and state column names coming from the helper results.
              val insertColumnOrValue = InstallationImportUtil.isInsertColumnOrValue(Seq("codeinstallation", "typesecurite", dateValue._1, stateValue._1))
              // idInstallation.get throws when the identifier matched no installation; inside
              // withTransaction that exception rolls the whole import back.
              val insertColumnOrValue2 = InstallationImportUtil.isInsertColumnOrValue(Seq(idInstallation.get.toString, presenceParam.defaultValue.get.toString, dateValue._2, stateValue._2))
              SQL"""insert into inst_reservoir_securite(#$insertColumnOrValue)
                                         values (#$insertColumnOrValue2)""".executeUpdate()
            } else if (presenceValue._2 == "false" && exists) {
              SQL"""delete from inst_reservoir_securite
                                         where codeinstallation = $idInstallation and typesecurite = ${presenceParam.defaultValue.get}""".executeUpdate()
            }
          })
          case"inst_equipements_detail" => InstallationImportUtil.importEquipment(table, idInstallation, line)
          case"INST_SECURITE_PERSONNEL" => InstallationImportUtil.importSecuritePersonnel(table, idInstallation, line)
          case "INST_PREVENTIONS" => InstallationImportUtil.importPrevention(table, idInstallation, line)
          // Any other table goes through the generic path, which builds column updates from the
          // line for that table's descriptors.
          case _ => InstallationImportUtil.importGeneric(InstallationImportUtil.getInstUpdates(table._2, line), idInstallation, table)
        }
      })
    })
    Seq()
  }

  /**
    * * Step 1 - Database connexion to recover data
    * * Step 2 - Read data from CSV file
    * * Step 3 - Launch queries with data
    *
    * @param data String (CSV file in Base64)
    * @param fileName String useful to get the file extension
    */
  override def importDescriptionTank(data: String, fileName: String): Seq[(String, String)] = {
    // Every Sandre code is loaded once per import and passed implicitly, so the helpers can
    // resolve code values without querying per cell.
    implicit val sandreCodes: Seq[SandreCode] = sandreCodeDao.getAll
    // The index is the descriptor's position in params, copied into each descriptor that the
    // import helpers receive.
    implicit val indexedParams: Seq[ImportParam] = params.zipWithIndex.map{case (param, idx) => param.copy(index = Some(idx))}
    // The operator contributor type is read from the SIEAU parameters and made available
    // implicitly to the import helpers.
    implicit val operatorCode: Option[String] = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
    val decodedData = decodeFile(data, fileName)
    // Rows whose second cell (the installation identifier) is missing or empty are dropped before
    // both the check and the import.
    val filteredEmptyLine = decodedData.filter(d => d(1).stringValue.getOrElse("") != "")
    // The file check and all writes share one connection and one transaction, so an exception on
    // any row undoes the rows already written.
    database.withTransaction { implicit c =>
      // An empty result from the check means the file is accepted; any other result is returned to
      // the caller as is, and nothing is written.
      InstallationImportUtil.checkImportFile(filteredEmptyLine) match {
        case Seq() => launchImport(filteredEmptyLine)
        case f => f
      }
    }
  }
}
