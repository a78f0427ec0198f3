/*
 * Models one row of a territory activity export: the anorm parser builds it from a SQL row, and
 * the implicit format converts it to and from JSON. The parser reads fifteen nullable columns by
 * name and hands them positionally to the constructor. toStringLight renders the same values as
 * one bracketed line.
 */
package dao.installation.domain.territory

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.StringUtil
import play.api.libs.json._

case class TerritorySpecificExportActivites (category: Option[String],
                                             city: Option[String],
                                             institution: Option[String],
                                             id: Option[String],
                                             siret: Option[String],
                                             codeCity: Option[String],
                                             codeActivity: Option[String],
                                             activity: Option[String],
                                             dischargeAgreement: Option[Boolean],
                                             effectiveTranche: Option[String],
                                             icep: Option[Boolean],
                                             x: Option[Double],
                                             y: Option[Double],
                                             idStation: Option[String],
                                             step: Option[String]) {
  /**
   * Joins the fields with commas in field order; None and Some(false) both print "false", and a
   * missing coordinate prints "null", so x = Some(1.5), y = None gives "…,1.5,null,…".
   */
  def toStringLight: String = {
    "[" + Seq(StringUtil.stringify(category), StringUtil.stringify(city),
      StringUtil.stringify(institution), StringUtil.stringify(id), StringUtil.stringify(siret),
      StringUtil.stringify(codeCity), StringUtil.stringify(codeActivity), StringUtil.stringify(activity),
      if(dischargeAgreement.contains(true)) "true" else "false",     StringUtil.stringify(effectiveTranche),
      if(icep.contains(true)) "true" else "false", x.getOrElse("null"),
      y.getOrElse("null"), StringUtil.stringify(idStation), StringUtil.stringify(step)).mkString(",") + "]"
  }
}

object TerritorySpecificExportActivites {
  /**
   * JSON keys follow the Scala field names, such as "dischargeAgreement", not the SQL column
   * names.
   */
  implicit val format: Format[TerritorySpecificExportActivites] = Jsonx.formatCaseClass[TerritorySpecificExportActivites]
  val parser: RowParser[TerritorySpecificExportActivites] = {
    // Each getter gives None on SQL NULL, but parsing fails if the named column is absent; "icpe"
    // feeds the icep field.
    SqlParser.get[Option[String]]("categorie") ~
      SqlParser.get[Option[String]]("commune") ~
      SqlParser.get[Option[String]]("etablissement") ~
      SqlParser.get[Option[String]]("identifiant") ~
      SqlParser.get[Option[String]]("siret") ~
      SqlParser.get[Option[String]]("codecommune") ~
      SqlParser.get[Option[String]]("codeactivite") ~
      SqlParser.get[Option[String]]("activite") ~
      SqlParser.get[Option[Boolean]]("conventiondeversement") ~
      SqlParser.get[Option[String]]("tranche_effectif") ~
      SqlParser.get[Option[Boolean]]("icpe") ~
      SqlParser.get[Option[Double]]("x") ~
      SqlParser.get[Option[Double]]("y") ~
      SqlParser.get[Option[String]]("idstation") ~
      SqlParser.get[Option[String]]("step") map {
      // Values must be listed in the same order as the ~ chain; swapping two same-typed ones, such
      // as city and institution, still compiles but misplaces data.
      case
        category ~ city ~
        institution ~ id ~
        siret ~ codeCity ~
        codeActivity ~ activity ~
        dischargeAgreement ~ effectiveTranche ~
        icep ~ x ~
        y ~ idStation ~ step =>
          new TerritorySpecificExportActivites(category, city, institution, id, siret, codeCity, codeActivity,
          activity, dischargeAgreement, effectiveTranche, icep, x, y, idStation, step)
    }
  }
  /**
   * Reads an integer at the "id" key and yields a JsError when it is missing or not a number.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
