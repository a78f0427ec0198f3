// Stand-in for the maker's installation description models (not served by any registry): each
// kind's row of its own table, with a JSON format.
package fr.aquasys.daeau.installation.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

case class InstallationWithLinks(id: Int, code: Option[String], name: Option[String])

object InstallationWithLinks {
  implicit val format: Format[InstallationWithLinks] = Json.format[InstallationWithLinks]
}

case class BoreholeWithLinks(idStation: Int, depth: Option[Double], fieldMode: Option[Int])

object BoreholeWithLinks {
  implicit val format: Format[BoreholeWithLinks] = Json.format[BoreholeWithLinks]
  val parser: RowParser[BoreholeWithLinks] = get[Int]("codeinstallation") ~ get[Option[Double]]("profondeur") ~
    get[Option[Int]]("modegisement") map { case id ~ depth ~ mode => BoreholeWithLinks(id, depth, mode) }
}

/** An event of an installation, optionally part of a campaign. */
case class InstallationEvent(code: Int, id: Int, date: Option[DateTime], eventHour: Option[DateTime], eventType: Option[String],
                             comment: Option[String], idCampaign: Option[Int], updateDate: Option[DateTime], updateLogin: Option[String])

object InstallationEvent {
  implicit val format: Format[InstallationEvent] = Json.format[InstallationEvent]
  val parser: RowParser[InstallationEvent] = get[Int]("codeinstallation") ~ get[Int]("numevenement") ~
    get[Option[DateTime]]("dateevenement") ~ get[Option[DateTime]]("heureevenement") ~ get[Option[String]]("typeevenement") ~
    get[Option[String]]("commentaire") ~ get[Option[Int]]("codecampagne") ~ get[Option[DateTime]]("datemaj") ~
    get[Option[String]]("loginmaj") map {
    case code ~ id ~ date ~ hour ~ eventType ~ comment ~ campaign ~ updateDate ~ login =>
      InstallationEvent(code, id, date, hour, eventType, comment, campaign, updateDate, login)
  }
}

package STEP {
  case class STEPWithLinks(idStation: Int, capacity: Option[Double], eqPeopleCapacity: Option[Double])

  object STEPWithLinks {
    implicit val format: Format[STEPWithLinks] = Json.format[STEPWithLinks]
    val parser: RowParser[STEPWithLinks] = get[Int]("codeinstallation") ~ get[Option[Double]]("capacitetraitement") ~
      get[Option[Double]]("equivalenthab") map { case id ~ capacity ~ eq => STEPWithLinks(id, capacity, eq) }
  }
}

package capture {
  case class CaptureWithLinks(idStation: Int, nominalFlow: Option[Double])

  object CaptureWithLinks {
    implicit val format: Format[CaptureWithLinks] = Json.format[CaptureWithLinks]
    val parser: RowParser[CaptureWithLinks] = get[Int]("codeinstallation") ~ get[Option[Double]]("debitnominal") map {
      case id ~ flow => CaptureWithLinks(id, flow)
    }
  }
}

package lifting {
  case class LiftingWithLinks(idStation: Int, tankNature: Option[Int], depth: Option[Double])

  object LiftingWithLinks {
    implicit val format: Format[LiftingWithLinks] = Json.format[LiftingWithLinks]
    val parser: RowParser[LiftingWithLinks] = get[Int]("codeinstallation") ~ get[Option[Int]]("naturecuve") ~
      get[Option[Double]]("profondeur") map { case id ~ nature ~ depth => LiftingWithLinks(id, nature, depth) }
  }
}

package pumping {
  case class PumpingWithLinks(idStation: Int, nominalCapacity: Option[Double])

  object PumpingWithLinks {
    implicit val format: Format[PumpingWithLinks] = Json.format[PumpingWithLinks]
    val parser: RowParser[PumpingWithLinks] = get[Int]("codeinstallation") ~ get[Option[Double]]("capacitenominale") map {
      case id ~ capacity => PumpingWithLinks(id, capacity)
    }
  }
}

package tank {
  case class TankWithLinks(idStation: Int, tankType: Option[Int], usefulVolume: Option[Double])

  object TankWithLinks {
    implicit val format: Format[TankWithLinks] = Json.format[TankWithLinks]
    val parser: RowParser[TankWithLinks] = get[Int]("codeinstallation") ~ get[Option[Int]]("typereservoir") ~
      get[Option[Double]]("volumeutile") map { case id ~ tankType ~ volume => TankWithLinks(id, tankType, volume) }
  }
}

package treatment {
  case class TreatmentWithLinks(idStation: Int, nominalCapacity: Option[Double], treatedParameters: Option[String])

  object TreatmentWithLinks {
    implicit val format: Format[TreatmentWithLinks] = Json.format[TreatmentWithLinks]
    val parser: RowParser[TreatmentWithLinks] = get[Int]("codeinstallation") ~ get[Option[Double]]("capacitenominale") ~
      get[Option[String]]("parametrestraites") map { case id ~ capacity ~ params => TreatmentWithLinks(id, capacity, params) }
  }
}
