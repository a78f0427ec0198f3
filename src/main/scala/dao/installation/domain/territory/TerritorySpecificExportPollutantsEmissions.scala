/*
 * Holds one row of a per-territory export of pollutant emissions: the activity, the parameter,
 * counts of establishments and employees, daily flows per company and per employee, and totals.
 * Rows are built from SQL results by the companion's anorm parser and converted to and from JSON
 * by its format. toStringLight renders a row as one bracketed line.
 */
package dao.installation.domain.territory

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.StringUtil
import play.api.libs.json.{Format, JsPath, Reads}

case class TerritorySpecificExportPollutantsEmissions(categActivity: Option[String],
                                   dataSources: Option[String],
                                   codeActivity: Option[String],
                                   nbInstitutions: Option[Long],
                                   codeParameter: Option[String],
                                   name: Option[String],
                                   flowKgDayCompany: Option[Float],
                                   flowKgDayEmployee: Option[Float],
                                   nbSalaries: Option[Long],
                                   totalFlowEmployee: Option[Double],
                                   totalFlowCompany: Option[Double],
                                   totalEmissionInstitutions: Option[Double]) {
  /**
   * Prints the fields in declaration order, comma-separated, with an absent value written as the
   * text null. The Float flows are widened to Double before printing, so Some(2.5f) prints as 2.5
   * and None prints as null.
   */
  def toStringLight: String = "[" + Seq(
    StringUtil.stringify(categActivity),
    StringUtil.stringify(dataSources),
    StringUtil.stringify(codeActivity),
    nbInstitutions.getOrElse("null"),
    StringUtil.stringify(codeParameter),
    StringUtil.stringify(name),
    flowKgDayCompany.map(_.toDouble).getOrElse("null"),
    flowKgDayEmployee.map(_.toDouble).getOrElse("null"),
    nbSalaries.getOrElse("null"),
    totalFlowEmployee.getOrElse("null"),
    totalFlowCompany.getOrElse("null"),
    totalEmissionInstitutions.getOrElse("null")
  ).mkString(",") + "]"
}

object TerritorySpecificExportPollutantsEmissions {

  implicit val format: Format[TerritorySpecificExportPollutantsEmissions] = Jsonx.formatCaseClass[TerritorySpecificExportPollutantsEmissions]

  /**
   * Each column is read as an Option, so an SQL NULL becomes None. A column missing from the
   * result set makes the row fail to parse.
   */
  val parser: RowParser[TerritorySpecificExportPollutantsEmissions] = {
    SqlParser.get[Option[String]]("categorie_activite") ~
      SqlParser.get[Option[String]]("sourcedonnees") ~
      SqlParser.get[Option[String]]("codeactivite") ~
      SqlParser.get[Option[Long]]("nbetablissements") ~
      SqlParser.get[Option[String]]("codeparametre") ~
      SqlParser.get[Option[String]]("nom") ~
      SqlParser.get[Option[Float]] ("fluxkgjourentreprise") ~
      SqlParser.get[Option[Float]] ("fluxkgjouremploye") ~
      SqlParser.get[Option[Long]]  ("nbsalaries") ~
      SqlParser.get[Option[Double]]("totalfluxparemployes") ~
      SqlParser.get[Option[Double]]("totalfluxdesentreprises") ~
      SqlParser.get[Option[Double]]("totalemissionsetablissements") map {
      // The pattern binds values by position in the ~ chain, so adding or reordering a column
      // means changing both lists in the same order.
      case categActivity~dataSources~codeActivity~nbInstitutions~codeParameter~name~
        flowKgDayCompany~flowKgDayEmployee~nbSalaries~totalFlowEmployee~totalFlowCompany~
        totalEmissionInstitutions =>
        TerritorySpecificExportPollutantsEmissions(
          categActivity, dataSources, codeActivity, nbInstitutions, codeParameter, name, flowKgDayCompany,
          flowKgDayEmployee, nbSalaries, totalFlowEmployee, totalFlowCompany, totalEmissionInstitutions)
    }
  }

  /**
   * Reads only the "id" field as an Int. A missing or non-numeric id gives a JsError.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]

}
