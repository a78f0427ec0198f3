/*
 * Holds one analysis result for an installation, built from SQL rows by two anorm parsers that
 * differ only in the column supplying the date. Records are turned into JSON and read back through
 * Jsonx case-class formats. toLight and toLightComplete flatten a record into positional sequences
 * of optional values, with the date as epoch milliseconds. hash joins every field into one string.
 * installationAnalysisReads parses a payload pairing a user name with a list of analyses.
 */
package dao.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.SieauFilteredTableLine

case class InstallationAnalysis(code: Int, analysisDate: Option[DateTime], producerCode: Option[Int], result: Option[Float],
                                parameterCode: Option[String], unitCode: Option[String], remarkCode: Option[String],
                                analysisRef: Option[String], analysisComment: Option[String]) extends SieauFilteredTableLine {
  /**
   * Position is the only key here: date millis, result, code, remark code, unit code, so
   * reordering changes what each slot means.
   */
  def toLight(): Seq[Option[Any]] = Seq(
    analysisDate.map(_.getMillis),
    result,
    Some(code),
    remarkCode,
    unitCode
  )

  /**
   * All nine fields in constructor order, with the date converted to epoch milliseconds.
   */
  def toLightComplete(): Seq[Option[Any]] = Seq(
    Some(code),
    analysisDate.map(_.getMillis),
    producerCode,
    result,
    parameterCode,
    unitCode,
    remarkCode,
    analysisRef,
    analysisComment
  )

  /**
   * Options print as Some(x) or None, so code 3 with no date starts "3   None   …", with three
   * spaces between fields.
   */
  override def hash(): String = Seq(code, analysisDate, producerCode, result, parameterCode, unitCode, remarkCode,
    analysisRef, analysisComment).mkString("   ")
}

object InstallationAnalysis {
  /**
   * Only codeinstallation is read as non-optional, so a NULL there fails the row while NULLs
   * elsewhere become None.
   */
  val parser = get[Int]("codeinstallation") ~
    get[Option[DateTime]]("dateanalyse") ~
    get[Option[Int]]("codeproducteur") ~
    get[Option[Float]]("resultat") ~
    get[Option[String]]("codeparametre") ~
    get[Option[String]]("codeunite") ~
    get[Option[String]]("coderemarque") ~
    get[Option[String]]("referenceanalyse") ~
    get[Option[String]]("commentaireanalyse") map {
    case code ~ analysisDate ~ producerCode ~ result ~ parameterCode ~ unitCode ~ remarkCode ~ analysisRef ~ analysisComment =>
      InstallationAnalysis(code, analysisDate, producerCode, result, parameterCode, unitCode, remarkCode, analysisRef, analysisComment)
  }

  // Same columns as parser, but the analysis date comes from the "day" column
  val parser2 = get[Int]("codeinstallation") ~
    get[Option[DateTime]]("day") ~
    get[Option[Int]]("codeproducteur") ~
    get[Option[Float]]("resultat") ~
    get[Option[String]]("codeparametre") ~
    get[Option[String]]("codeunite") ~
    get[Option[String]]("coderemarque") ~
    get[Option[String]]("referenceanalyse") ~
    get[Option[String]]("commentaireanalyse") map {
    case code ~ analysisDate ~ producerCode ~ result ~ parameterCode ~ unitCode ~ remarkCode ~ analysisRef ~ analysisComment =>
      InstallationAnalysis(code, analysisDate, producerCode, result, parameterCode, unitCode, remarkCode, analysisRef, analysisComment)
  }

  implicit val format: Format[InstallationAnalysis] = Jsonx.formatCaseClass[InstallationAnalysis]
  implicit val installationAnalysis: Writes[InstallationAnalysis] = Jsonx.formatCaseClass[InstallationAnalysis]
  /**
   * Reads only the integer under "code" and ignores the rest of the object.
   */
  val idRead: Reads[Int] = (__ \ "code").read[Int]
  /**
   * The element Reads is passed explicitly as format instead of being found implicitly.
   */
  val installationAnalysisReads: Reads[(String, Seq[InstallationAnalysis])] = (
      (__ \ "user").read[String] and
      (__ \ "installationAnalysis").read[Seq[InstallationAnalysis]](Reads.traversableReads[Seq, InstallationAnalysis](implicitly, format))
    ).tupled
}
