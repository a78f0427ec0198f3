/*
 * Defines the industrial site table filters and result line, with Jsonx JSON forms and a row
 * parser for the line. The input field ICPE is upper case, so its JSON key is "ICPE", while the
 * line's field and key are "icpe"; a client must use each spelling as it stands.
 */
package dao.installationTypes.industrialSite.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * Filters of the industrial site table; an absent field does not filter.
 */
case class IndustrialSiteTableInput(city: Option[String] = None, activity: Option[String] = None, ICPE: Option[Boolean] = None,
                                    dischargeAgreement: Option[Boolean] = None, filterIds: Option[Seq[Int]] = None,
                                    searchValue: Option[String] = None, forceLoad: Option[Boolean] = None)

object IndustrialSiteTableInput {
  implicit val format: Format[IndustrialSiteTableInput] = Jsonx.formatCaseClass[IndustrialSiteTableInput]
}

/**
 * A line carries up to four activities as code and label pairs. The first pair has no number
 * suffix; the others run from activityCode2 to activityCode4.
 */
case class IndustrialSiteTableLine(id: Int, code: Option[String], siret: Option[String], name: Option[String],
                                   townCode: Option[String], townName: Option[String], staff: Option[Int],
                                   effectiveTranche: Option[Int], icpe: Option[Boolean], dischargeAgreement: Option[Boolean],
                                   x: Option[Double], y: Option[Double], projection: Option[Int], projectionLabel: Option[String],
                                   jobExecutionId: Option[Int], status: Option[Int], statusLabel: Option[String],
                                   activityCode: Option[String], activityLibelle: Option[String], activityCode2: Option[String],
                                   activityLibelle2: Option[String], activityCode3: Option[String], activityLibelle3: Option[String],
                                   activityCode4: Option[String], activityLibelle4: Option[String], internalRef: Option[String])

object IndustrialSiteTableLine {
  implicit val format: Format[IndustrialSiteTableLine] = Jsonx.formatCaseClass[IndustrialSiteTableLine]

  val parser: RowParser[IndustrialSiteTableLine] =
    // Reads 26 columns by name: status from statut, name from nom, and the rest from camelCase
    // aliases the table query must produce. icpe and dischargeAgreement are optional booleans, so
    // null stays None.
    get[Int]("id") ~ get[Option[String]]("code") ~ get[Option[String]]("siret") ~ get[Option[String]]("nom") ~
      get[Option[String]]("townCode") ~ get[Option[String]]("townName") ~ get[Option[Int]]("staff") ~
      get[Option[Int]]("effectiveTranche") ~ get[Option[Boolean]]("icpe") ~ get[Option[Boolean]]("dischargeAgreement") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("projection") ~ get[Option[String]]("projectionLabel") ~
      get[Option[Int]]("jobexecutionid") ~ get[Option[Int]]("statut") ~ get[Option[String]]("statusLabel") ~
      get[Option[String]]("activityCode") ~ get[Option[String]]("activityLibelle") ~ get[Option[String]]("activityCode2") ~
      get[Option[String]]("activityLibelle2") ~ get[Option[String]]("activityCode3") ~ get[Option[String]]("activityLibelle3") ~
      get[Option[String]]("activityCode4") ~ get[Option[String]]("activityLibelle4") ~ get[Option[String]]("internalRef") map {
      // Binds by position. The eight activity values alternate code and label, all Option[String],
      // so an ordering slip compiles and mislabels the activities.
      case id ~ code ~ siret ~ name ~ townCode ~ townName ~ staff ~ effectiveTranche ~ icpe ~ dischargeAgreement ~ x ~ y ~
        projection ~ projectionLabel ~ jobExecutionId ~ status ~ statusLabel ~ activityCode ~ activityLibelle ~ activityCode2 ~
        activityLibelle2 ~ activityCode3 ~ activityLibelle3 ~ activityCode4 ~ activityLibelle4 ~ internalRef =>
        IndustrialSiteTableLine(id, code, siret, name, townCode, townName, staff, effectiveTranche, icpe, dischargeAgreement, x, y,
          projection, projectionLabel, jobExecutionId, status, statusLabel, activityCode, activityLibelle, activityCode2,
          activityLibelle2, activityCode3, activityLibelle3, activityCode4, activityLibelle4, internalRef)
    }
}
