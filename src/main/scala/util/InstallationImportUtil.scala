/*
 * Validates and writes an installation description import, one file line per installation. Each
 * column is an ImportParam, and its dataType chooses how literal turns the cell into a SQL
 * literal. checkImportFile runs that conversion over the whole file to list bad cells, and the
 * writers reuse it to build (column, literal) updates that upsert applies to rows keyed by
 * codeinstallation. Literals are spliced raw into the SQL, so strings and dates go through quote,
 * and every param used needs its index set.
 */
package util

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import domain.`import`.ImportParam
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.readFileUtil.FileData
import org.joda.time.format.DateTimeFormat

import scala.util.Try

/**
 * Column lists, checks and writers shared by the installation description imports. A value is
 * read from the line at its param's index; an empty cell is never written.
 */
object InstallationImportUtil {

  /**
   * Entries with an empty dataType keep a column position but are never checked or written.
   */
  val installationInfos: Seq[ImportParam] = Seq(
    ImportParam("", "", ""),
    ImportParam("c", "aep_installations", "code"),
    ImportParam("s", "aep_installations", "nom"),
    ImportParam("com", "aep_installations", "codecommune"),
    ImportParam("s", "aep_installations", "adresse"),
    ImportParam("", "", ""),
    ImportParam("expl", "lien_installations_intervenants", "codegestionnaire"),
    ImportParam("n", "aep_installations", "x"),
    ImportParam("n", "aep_installations", "y"),
    ImportParam("sandre", "aep_installations", "typeprojection", Some("PIEZOMETRES.TYPEPROJECTION")),
    ImportParam("d", "aep_installations", "datemiseenservice")
  )

  val installationInfos2: Seq[ImportParam] = Seq(
    ImportParam("nb", "aep_installations", "codeexploitation"),
    ImportParam("d", "aep_installations", "datereception")
  )

  /**
   * Five params for each of the groups 1 to 4, twenty in all, which importElecMecEquipment writes
   * as one row per group.
   */
  val electroMecEquipment: Seq[ImportParam] = (1 to 4).flatMap(group => Seq(
    ImportParam("s", "inst_equipements_electro", "nomgroupe", group = Some(group)),
    ImportParam("n", "inst_equipements_electro", "debitnominal", group = Some(group)),
    ImportParam("n", "inst_equipements_electro", "hmt", group = Some(group)),
    ImportParam("n", "inst_equipements_electro", "nbpompes", group = Some(group)),
    ImportParam("b", "inst_equipements_electro", "antibelier", group = Some(group))
  ))

  val equipments: Seq[ImportParam] = Seq(
    ImportParam("ms", "inst_equipements_detail", "codeequipement", Some("EQUIPEMENTS.RESERVOIRS"))
  )

  val equipments2: Seq[ImportParam] = Seq(
    ImportParam("b", "inst_equipements", "telesurveillance"),
    ImportParam("b", "inst_equipements", "comptage")
  )

  val elecCom: Seq[ImportParam] = Seq(
    ImportParam("b", "inst_electricite_com", "hastelegestion"),
    ImportParam("b", "inst_electricite_com", "hasalarme"),
    ImportParam("sandre", "inst_electricite_com", "typealimentation", Some("INSTALLATIONS.TYPEALIMENTATION"))
  )

  val accessSite: Seq[ImportParam] = Seq(
    ImportParam("b", "inst_acces_site", "cloture"),
    ImportParam("b", "inst_acces_site", "portail"),
    ImportParam("s", "inst_acces_site", "commentaire")
  )

  val accessCasing: Seq[ImportParam] = Seq(
    ImportParam("b", "inst_acces_capot", "verrouillage"),
    ImportParam("b", "inst_acces_capot", "alarme")
  )

  /**
   * defaultValue 1 to 3 is the type that importTyped writes beside each presence, one row per
   * type.
   */
  val casingSafety: Seq[ImportParam] = (1 to 3).map(t => ImportParam("b", "INST_SECURITE", "presence", defaultValue = Some(t)))

  val prevention: Seq[ImportParam] = (1 to 3).map(t => ImportParam("b", "INST_PREVENTIONS", "presence", defaultValue = Some(t)))

  val staffSafety: Seq[ImportParam] = (1 to 3).map(t => ImportParam("b", "INST_SECURITE_PERSONNEL", "presence", defaultValue = Some(t)))

  /**
   * Matched against the lowercased cell, so 'OUI' reads as true; a cell in neither set is not a
   * boolean.
   */
  private val trueValues = Set("oui", "o", "true", "vrai", "1", "x", "yes")
  private val falseValues = Set("non", "n", "false", "faux", "0", "no")
  private val dateFormats = Seq("dd/MM/yyyy", "yyyy-MM-dd").map(DateTimeFormat.forPattern)

  /**
   * An index past the line's end, a cell without a string value or a cell of only spaces all give
   * None; index.get throws when index is unset.
   */
  private def cell(param: ImportParam, line: Seq[FileData]): Option[String] =
    line.lift(param.index.get).flatMap(_.stringValue).map(_.trim).filter(_.nonEmpty)

  /**
   * Doubles each single quote, so l'eau becomes 'l''eau' and stays one SQL string when spliced
   * raw.
   */
  private def quote(value: String): String = s"'${value.replace("'", "''")}'"

  private def toBoolean(value: String): Option[Boolean] = value.toLowerCase match {
    case v if trueValues(v) => Some(true)
    case v if falseValues(v) => Some(false)
    case _ => None
  }

  /**
   * The view stops at the first pattern that parses, and both input forms come out as the same
   * quoted year-month-day literal.
   */
  private def toDate(value: String): Option[String] =
    dateFormats.view.flatMap(f => Try(f.parseLocalDate(value)).toOption).headOption.map(d => quote(d.toString("yyyy-MM-dd")))

  /**
   * Every comma-separated part must be an integer among the codes whose field equals sandreParent.
   * '3, 5' gives Seq(3, 5) when both codes are known, '3,x' gives None, and a cell of only commas
   * gives an empty list.
   */
  private def sandreCodesOf(param: ImportParam, value: String)(implicit sandreCodes: Seq[SandreCode]): Option[Seq[Int]] = {
    val codes = value.split(",").map(_.trim).filter(_.nonEmpty).toSeq.map(v => Try(v.toInt).toOption)
    if (codes.forall(code => code.exists(v => sandreCodes.exists(s => param.sandreParent.contains(s.field) && s.code == v))))
      Some(codes.flatten) else None
  }

  /** The SQL literal of a cell, or the reason why it is not valid. */
  private def literal(param: ImportParam, value: String)(implicit c: Connection, sandreCodes: Seq[SandreCode]): Either[String, String] =
    // 'n' turns '12,5' into 12.5. 'expl' must also name an existing contributor; that query runs
    // only after the Long parse succeeds, and never for 'nb'. 'sandre' needs exactly one known
    // code while 'ms' takes any number, joined by commas. An unlisted dataType gives an empty
    // literal, never an error.
    param.dataType match {
      case "s" | "c" => Right(quote(value))
      case "n" => Try(value.replace(",", ".").toDouble).toOption.map(_.toString).toRight(s"nombre invalide : $value")
      case "nb" | "expl" => Try(value.toLong).toOption.map(_.toString).toRight(s"entier invalide : $value")
          .filterOrElse(code => param.dataType == "nb" ||
            SQL"select exists (select 1 from intervenants where codeintervenant = ${code.toLong})".as(scalar[Boolean].single),
            s"intervenant inconnu : $value")
      case "b" => toBoolean(value).map(_.toString).toRight(s"booléen invalide : $value")
      case "d" => toDate(value).toRight(s"date invalide : $value")
      case "com" => Right(quote(value)).filterOrElse(_ =>
        SQL"select exists (select 1 from communes where codecommune = $value)".as(scalar[Boolean].single), s"commune inconnue : $value")
      case "sandre" | "ms" => sandreCodesOf(param, value).filter(codes => param.dataType == "ms" || codes.size == 1)
        .map(_.mkString(",")).toRight(s"code ${param.sandreParent.getOrElse("")} inconnu : $value")
      case _ => Right("")
    }

  /** Each invalid cell of the lines as (where, what); empty when the file can be imported. */
  def checkImportFile(lines: Seq[Seq[FileData]])(implicit c: Connection, sandreCodes: Seq[SandreCode],
                                                 indexedParams: Seq[ImportParam]): Seq[(String, String)] =
    // Positions are reported 1-based, and only the filled cells of params with a dataType are
    // checked. The 'expl' and 'com' checks query the database once per cell.
    lines.zipWithIndex.flatMap { case (line, row) =>
      indexedParams.filter(_.dataType.nonEmpty).flatMap(param => cell(param, line).flatMap(value =>
        literal(param, value).left.toOption.map(error => (s"Ligne ${row + 1}, colonne ${param.index.get + 1} (${param.columnName})", error))))
    }

  /** (column, SQL literal) of each filled cell of the params that hold a plain column value. */
  def getInstUpdates(params: Seq[ImportParam], line: Seq[FileData])(implicit c: Connection, sandreCodes: Seq[SandreCode]): Seq[(String, String)] =
    // 'expl' and 'ms' cells are written by importContributor and importEquipment instead. A cell
    // that fails literal is silently dropped here, so only checkImportFile reports it. An 'n' cell
    // '2,5' under column x gives ("x", "2.5").
    params.filterNot(p => Set("", "c", "expl", "ms")(p.dataType))
      .flatMap(param => cell(param, line).flatMap(value => literal(param, value).toOption).map(param.columnName -> _))

  private def exists(table: String, idInstallation: Long, condition: String = "")(implicit c: Connection): Boolean =
    SQL"select exists (select 1 from #$table where codeinstallation = $idInstallation #$condition)".as(scalar[Boolean].single)

  /**
   * keys pick the row among the installation's rows. Seq("numerogroupe" -> "2") adds ' and
   * numerogroupe = 2' to the existence check and to the update, while an insert writes
   * codeinstallation, then the keys, then the updates.
   */
  private def upsert(table: String, idInstallation: Long, updates: Seq[(String, String)], keys: Seq[(String, String)] = Nil)(implicit c: Connection): Int = {
    val condition = keys.map { case (column, value) => s" and $column = $value" }.mkString("")
    // aep_installations is only ever updated, so an installation without a row there changes 0
    // rows.
    if (table == "aep_installations" || exists(table, idInstallation, condition))
      SQL"update #$table set #${isSetValue(updates)} where codeinstallation = $idInstallation #$condition".executeUpdate()
    else {
      val columns = ("codeinstallation" -> idInstallation.toString) +: (keys ++ updates)
      SQL"insert into #$table (#${isInsertColumnOrValue(columns.map(_._1))}) values (#${isInsertColumnOrValue(columns.map(_._2))})".executeUpdate()
    }
  }

  /** Updates the installation's row of the table, or inserts it. */
  def importGeneric(updates: Seq[(String, String)], idInstallation: Option[Long], table: (String, Seq[ImportParam]))(implicit c: Connection): Int =
    // Returns 0 without any query when the id is missing or there is nothing to write.
    idInstallation.filter(_ => updates.nonEmpty).map(id => upsert(table._1, id, updates)).getOrElse(0)

  def importBuilding(table: (String, Seq[ImportParam]), idInstallation: Option[Long], line: Seq[FileData])
                    (implicit c: Connection, sandreCodes: Seq[SandreCode]): Int =
    importGeneric(getInstUpdates(table._2, line), idInstallation, table)

  /** Links the installation to its operator (contributor type given by the parameter contributorTypeOperator). */
  def importContributor(table: (String, Seq[ImportParam]), idInstallation: Option[Long], line: Seq[FileData])
                       (implicit c: Connection, operatorCode: Option[String]): Int =
    (for {
      // Returns 0 unless the id, the operator type, an 'expl' param and a filled cell all exist. A
      // cell '42' with operatorCode ' 3' sets codeintervenant 42 on the row of typeintervenant 3.
      // A non-numeric cell or type throws.
      id <- idInstallation
      operatorType <- operatorCode
      param <- table._2.find(_.dataType == "expl")
      code <- cell(param, line)
    } yield upsert(table._1, id, Seq("codeintervenant" -> code.toLong.toString), Seq("typeintervenant" -> operatorType.trim.toInt.toString))).getOrElse(0)

  /** One row per type (the param's defaultValue) holding its presence. */
  private def importTyped(tableName: String, typeColumn: String, table: (String, Seq[ImportParam]), idInstallation: Option[Long],
                          line: Seq[FileData])(implicit c: Connection): Int =
    // A param with defaultValue 2 and a cell 'oui' upserts the row of type 2 with presence true.
    // An empty or non-boolean cell gives 0 and leaves its row untouched. The table written is the
    // tableName argument, not table._1.
    idInstallation.map(id => table._2.map { param =>
      val presence = isBooleanDefined(param, line)
      if (presence._2.isEmpty) 0
      else upsert(tableName, id, Seq(param.columnName -> presence._2), Seq(typeColumn -> param.defaultValue.get.toString))
    }.sum).getOrElse(0)

  def importSecurite(table: (String, Seq[ImportParam]), idInstallation: Option[Long], line: Seq[FileData])(implicit c: Connection): Int =
    importTyped("inst_securite", "typesecurite", table, idInstallation, line)

  def importSecuritePersonnel(table: (String, Seq[ImportParam]), idInstallation: Option[Long], line: Seq[FileData])(implicit c: Connection): Int =
    importTyped("inst_securite_personnel", "typesecurite", table, idInstallation, line)

  def importPrevention(table: (String, Seq[ImportParam]), idInstallation: Option[Long], line: Seq[FileData])(implicit c: Connection): Int =
    importTyped("inst_preventions", "typeprevention", table, idInstallation, line)

  /** Replaces the installation's equipment codes by those of the cell. */
  def importEquipment(table: (String, Seq[ImportParam]), idInstallation: Option[Long], line: Seq[FileData])
                     (implicit c: Connection, sandreCodes: Seq[SandreCode]): Int =
    (for {
      // An empty cell or any unknown code leaves the rows untouched. Otherwise all of the
      // installation's equipment rows are deleted first, and the result adds both counts, so three
      // old codes and two new ones give 5.
      id <- idInstallation
      param <- table._2.find(_.dataType == "ms")
      value <- cell(param, line)
      codes <- sandreCodesOf(param, value)
    } yield SQL"delete from inst_equipements_detail where codeinstallation = $id".executeUpdate() + codes.map(code =>
      SQL"insert into inst_equipements_detail (codeinstallation, codeequipement) values ($id, $code)".executeUpdate()).sum
      ).getOrElse(0)

  /** One row per group of electromechanical equipment. */
  def importElecMecEquipment(table: (String, Seq[ImportParam]), idInstallation: Option[Long], line: Seq[FileData])
                            (implicit c: Connection, sandreCodes: Seq[SandreCode]): Int =
    // group must be set on each param. A group with no valid cell is skipped, and each other group
    // upserts its own row keyed by numerogroupe.
    idInstallation.map(id => table._2.groupBy(_.group.get).toSeq.map { case (group, params) =>
      val updates = getInstUpdates(params, line)
      if (updates.isEmpty) 0 else upsert(table._1, id, updates, Seq("numerogroupe" -> group.toString))
    }.sum).getOrElse(0)

  /** (column, sandre code) of the cell, ("", "") when it is empty, null when the code is not one of its field. */
  def isSandreDefined(param: ImportParam, line: Seq[FileData])(implicit sandreCodes: Seq[SandreCode]): (String, String) =
    cell(param, line) match {
      case None => ("", "")
      // A cell with several codes also gives null, because exactly one code is required.
      case Some(value) => sandreCodesOf(param, value).filter(_.size == 1).map(codes => (param.columnName, codes.head.toString)).orNull
    }

  /** (column, "true" or "false"), ("", "") when the cell is empty or not a boolean. */
  def isBooleanDefined(param: ImportParam, line: Seq[FileData]): (String, String) =
    // 'Non' gives (column, "false"). 'maybe' gives ("", "") like an empty cell, so importTyped
    // skips it.
    cell(param, line).flatMap(toBoolean).map(value => (param.columnName, value.toString)).getOrElse(("", ""))

  /** (column, quoted SQL date), ("", "") when the cell is empty or not a date. */
  def isDateDefined(param: ImportParam, line: Seq[FileData]): (String, String) =
    cell(param, line).flatMap(toDate).map(value => (param.columnName, value)).getOrElse(("", ""))

  /** "column = value" pairs for a SQL set clause, the empty values left out. */
  def isSetValue(values: Seq[(String, String)]): String =
    // Seq("x" -> "1.0", "y" -> "") gives "x = 1.0".
    values.filter(_._2.nonEmpty).map { case (column, value) => s"$column = $value" }.mkString(", ")

  /** Columns or values for a SQL insert, the empty ones left out. */
  def isInsertColumnOrValue(values: Seq[String]): String = values.filter(_.nonEmpty).mkString(", ")
}
