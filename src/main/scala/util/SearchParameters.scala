package util

import play.api.libs.json.{Json, Reads}

/**
 * Search parameters of the PGSSE lists; an absent field does not filter.
 */
case class SearchParameters(idSurvey: Option[Long] = None, idCollectivity: Option[Long] = None,
                            idSector: Option[Long] = None, idUdi: Option[Long] = None)

object SearchParameters {
  implicit val reads: Reads[SearchParameters] = Json.reads[SearchParameters]
}
