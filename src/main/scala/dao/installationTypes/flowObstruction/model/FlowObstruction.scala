/*
 * Holds the flow obstruction model: the full record with its row parser, the table filters, and a
 * table line with its parser, each with a Jsonx JSON form. Every record field after id defaults to
 * None, so FlowObstruction(Some(12)) is an empty record for installation 12.
 */
package dao.installationTypes.flowObstruction.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The flow obstruction record of an installation (inst_obstacles); id is the installation's id.
 */
case class FlowObstruction(id: Option[Int], validityDate: Option[DateTime] = None, usageCode: Option[Int] = None,
                           typeCode: Option[Int] = None, statusCode: Option[Int] = None, fallHeightCode: Option[Int] = None,
                           validityCode: Option[Int] = None, flowDeviceCode: Option[Int] = None, obstructionSubType: Option[Int] = None,
                           navigationCrossingCode: Option[Int] = None, fishCrossingCode: Option[Int] = None,
                           biefCode: Option[Int] = None, heightCode: Option[Double] = None, watershed1: Option[String] = None,
                           watershed2: Option[String] = None, watershed3: Option[String] = None, watershed4: Option[String] = None,
                           river: Option[String] = None, hydroCode: Option[String] = None, watermassCode: Option[String] = None,
                           referenceWork: Option[String] = None, codeMobileElements: Option[Int] = None,
                           crossingNotes: Option[String] = None)

object FlowObstruction {
  implicit val format: Format[FlowObstruction] = Jsonx.formatCaseClass[FlowObstruction]

  val parser: RowParser[FlowObstruction] =
    // id is read from codeinstallation as an Option, so a row without it still parses. Mind the
    // names: heightCode holds hauteurchute, a Double, while fallHeightCode holds the Int
    // codehauteurchute. hydroCode reads code_hydro, and watermassCode reads code_me.
    get[Option[Int]]("codeinstallation") ~ get[Option[DateTime]]("datevalidite") ~ get[Option[Int]]("codeusage") ~
      get[Option[Int]]("codetype") ~ get[Option[Int]]("codestatut") ~ get[Option[Int]]("codehauteurchute") ~
      get[Option[Int]]("codevalidite") ~ get[Option[Int]]("codedispositifecoulement") ~ get[Option[Int]]("soustypeobstacle") ~
      get[Option[Int]]("codefranchissementnaviguation") ~ get[Option[Int]]("codefranchissementpiscicole") ~
      get[Option[Int]]("codebief") ~ get[Option[Double]]("hauteurchute") ~ get[Option[String]]("bassinversant1") ~
      get[Option[String]]("bassinversant2") ~ get[Option[String]]("bassinversant3") ~ get[Option[String]]("bassinversant4") ~
      get[Option[String]]("riviere") ~ get[Option[String]]("code_hydro") ~ get[Option[String]]("code_me") ~
      get[Option[String]]("ouvragereference") ~ get[Option[Int]]("codeelementsmobile") ~ get[Option[String]]("notesfranchissement") map {
      // The 23 values bind by position in the ~ chain. watershed1 to watershed4 are all
      // Option[String], so reordering either list compiles and silently swaps the basins.
      case id ~ validityDate ~ usageCode ~ typeCode ~ statusCode ~ fallHeightCode ~ validityCode ~ flowDeviceCode ~
        obstructionSubType ~ navigationCrossingCode ~ fishCrossingCode ~ biefCode ~ heightCode ~ watershed1 ~ watershed2 ~
        watershed3 ~ watershed4 ~ river ~ hydroCode ~ watermassCode ~ referenceWork ~ codeMobileElements ~ crossingNotes =>
        FlowObstruction(id, validityDate, usageCode, typeCode, statusCode, fallHeightCode, validityCode, flowDeviceCode,
          obstructionSubType, navigationCrossingCode, fishCrossingCode, biefCode, heightCode, watershed1, watershed2, watershed3,
          watershed4, river, hydroCode, watermassCode, referenceWork, codeMobileElements, crossingNotes)
    }
}

/**
 * Filters of the flow obstruction table; an absent field does not filter.
 */
case class FlowObstructionTableInput(city: Option[String] = None, installationType: Option[Int] = None, dataOrigin: Option[Int] = None,
                                     withoutCode: Option[Boolean] = None, status: Option[Int] = None,
                                     filterIds: Option[Seq[Int]] = None, searchValue: Option[String] = None,
                                     forceLoad: Option[Boolean] = None)

object FlowObstructionTableInput {
  implicit val format: Format[FlowObstructionTableInput] = Jsonx.formatCaseClass[FlowObstructionTableInput]
}

/**
 * One row of the obstruction table. The flags stay optional, so an unset value comes out as None
 * rather than false.
 */
case class FlowObstructionTableLine(id: Int, name: Option[String], bief: Option[String], townName: Option[String],
                                    nature: Option[String], remoteManaged: Option[Boolean], inService: Option[Boolean])

object FlowObstructionTableLine {
  implicit val format: Format[FlowObstructionTableLine] = Jsonx.formatCaseClass[FlowObstructionTableLine]

  val parser: RowParser[FlowObstructionTableLine] =
    // Reads by column name: name from nom, remoteManaged from telegere, inService from enservice.
    // Only id is required.
    get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("bief") ~ get[Option[String]]("townName") ~
      get[Option[String]]("nature") ~ get[Option[Boolean]]("telegere") ~ get[Option[Boolean]]("enservice") map {
      case id ~ name ~ bief ~ townName ~ nature ~ remoteManaged ~ inService =>
        FlowObstructionTableLine(id, name, bief, townName, nature, remoteManaged, inService)
    }
}
