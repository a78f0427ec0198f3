/*
 * Describes dangerous situations found on a site, mapped from SQL rows and to and from JSON.
 * Danger is the bare row read by its parser. DangerWithLinks carries the same fields plus the
 * attached documents, and its extra apply builds one from a Danger and a document list.
 */
package dao.pgsse.survey.danger

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import dao.pgsse.survey.danger.doc.DangerDoc
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A dangerous situation found on a site, from its definition date until its resolution date.
 */
case class Danger(idDanger: Option[Long] = None, idSurvey: Option[Long] = None, siteType: Option[Long] = None,
                  siteCode: Option[Long] = None, lexiconType: Option[Long] = None, dangerousSituation: Option[Long] = None,
                  comment: Option[String] = None, idVisit: Option[Long] = None, idCampaign: Option[Long] = None,
                  idLinkedQuestion: Option[Long] = None, idLinkedParagraph: Option[Long] = None,
                  definitionDate: Option[DateTime] = None, resolutionDate: Option[DateTime] = None)

object Danger {
  implicit val format: Format[Danger] = Jsonx.formatCaseClass[Danger]

  /**
   * Every column is read as an Option, iddanger included, so a null in any column gives None
   * rather than a parse failure. All thirteen columns must still be present in the result set.
   */
  val parser: RowParser[Danger] =
    get[Option[Long]]("iddanger") ~ get[Option[Long]]("idenquete") ~ get[Option[Long]]("typesite") ~
      get[Option[Long]]("codesite") ~ get[Option[Long]]("typelexique") ~ get[Option[Long]]("situationdangereuse") ~
      get[Option[String]]("commentaire") ~ get[Option[Long]]("codevisite") ~ get[Option[Long]]("codecampagne") ~
      get[Option[Long]]("idquestionlie") ~ get[Option[Long]]("idparagraphlie") ~ get[Option[DateTime]]("datedefinition") ~
      get[Option[DateTime]]("dateresolution") map {
      case idDanger ~ idSurvey ~ siteType ~ siteCode ~ lexiconType ~ dangerousSituation ~ comment ~ idVisit ~ idCampaign ~
        idLinkedQuestion ~ idLinkedParagraph ~ definitionDate ~ resolutionDate =>
        Danger(idDanger, idSurvey, siteType, siteCode, lexiconType, dangerousSituation, comment, idVisit, idCampaign,
          idLinkedQuestion, idLinkedParagraph, definitionDate, resolutionDate)
    }
}

/**
 * Has Danger's thirteen fields in the same order, with link_documents appended. No parser is
 * defined for it, so it is built through the apply below or read from JSON.
 */
case class DangerWithLinks(idDanger: Option[Long] = None, idSurvey: Option[Long] = None, siteType: Option[Long] = None,
                           siteCode: Option[Long] = None, lexiconType: Option[Long] = None, dangerousSituation: Option[Long] = None,
                           comment: Option[String] = None, idVisit: Option[Long] = None, idCampaign: Option[Long] = None,
                           idLinkedQuestion: Option[Long] = None, idLinkedParagraph: Option[Long] = None,
                           definitionDate: Option[DateTime] = None, resolutionDate: Option[DateTime] = None,
                           link_documents: Option[Seq[DangerDoc]] = None)

object DangerWithLinks {
  implicit val format: Format[DangerWithLinks] = Jsonx.formatCaseClass[DangerWithLinks]

  /**
   * Copies each field of the danger into the same position and attaches the given documents. A
   * field added to Danger must be added here too, or the copy loses it.
   */
  def apply(danger: Danger, link_documents: Option[Seq[DangerDoc]]): DangerWithLinks =
    DangerWithLinks(danger.idDanger, danger.idSurvey, danger.siteType, danger.siteCode, danger.lexiconType,
      danger.dangerousSituation, danger.comment, danger.idVisit, danger.idCampaign, danger.idLinkedQuestion,
      danger.idLinkedParagraph, danger.definitionDate, danger.resolutionDate, link_documents)
}
