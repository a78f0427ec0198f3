// Stand-in for the maker's campaign visit and station event models (not served by any registry):
// the fields this service carries, with a JSON format each.
package fr.aquasys.daeau

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

package campaign.domain {
  case class VisitWithLinks(idVisit: Long, idCampaign: Option[Long], visitDate: Option[DateTime], visitStatus: Option[Int])

  object VisitWithLinks {
    implicit val format: Format[VisitWithLinks] = Json.format[VisitWithLinks]
  }
}

package hydrometry.domain {
  case class HydrologicalEvent(code: Int, id: Int, date: Option[DateTime], comment: Option[String])

  object HydrologicalEvent {
    implicit val format: Format[HydrologicalEvent] = Json.format[HydrologicalEvent]
  }
}

package piezometry.model {
  case class PiezometryEvent(code: Int, id: Int, date: Option[DateTime], comment: Option[String])

  object PiezometryEvent {
    implicit val format: Format[PiezometryEvent] = Json.format[PiezometryEvent]
  }
}

package pluviometry.model {
  case class PluviometryEvent(code: Int, id: Int, date: Option[DateTime], comment: Option[String])

  object PluviometryEvent {
    implicit val format: Format[PluviometryEvent] = Json.format[PluviometryEvent]
  }
}
