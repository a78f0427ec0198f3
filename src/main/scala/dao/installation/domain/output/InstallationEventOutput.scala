/*
 * Reads the rows of AnormInstallationEventDao.getAll, which are event columns plus the joined
 * installation's identifiant and nom, into InstallationEventOutput with a JSON form.
 */
package dao.installation.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * An event with the code and name of its installation.
 */
case class InstallationEventOutput(idInstallation: Int, id: Int, installationCode: Option[String], installationName: Option[String],
                                   date: Option[DateTime], eventType: Option[String], comment: Option[String], idCampaign: Option[Int])

object InstallationEventOutput {
  implicit val format: Format[InstallationEventOutput] = Jsonx.formatCaseClass[InstallationEventOutput]

  val parser: RowParser[InstallationEventOutput] =
    // installationCode comes from identifiant and installationName from nom. heureevenement is not
    // read, so this output carries no event hour.
    get[Int]("codeinstallation") ~ get[Int]("numevenement") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[DateTime]]("dateevenement") ~ get[Option[String]]("typeevenement") ~ get[Option[String]]("commentaire") ~
      get[Option[Int]]("codecampagne") map {
      case idInstallation ~ id ~ code ~ name ~ date ~ eventType ~ comment ~ idCampaign =>
        InstallationEventOutput(idInstallation, id, code, name, date, eventType, comment, idCampaign)
    }
}
