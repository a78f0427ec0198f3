// Stand-in for the maker's shared utilities (not served by any registry): the members this
// service calls, written from their callers.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

object CommonReadUtil {
  /** The whole message body is the id. */
  val idReads: Reads[Long] = Reads.LongReads
}

object DateTimeFormatUtil {
  /** Dates travel as epoch milliseconds; an ISO-8601 string is read too. */
  implicit val dateTimeFormat: Format[DateTime] = Format(
    Reads {
      case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
      case JsString(text) => scala.util.Try(DateTime.parse(text)).map(JsSuccess(_)).getOrElse(JsError("error.expected.date"))
      case _ => JsError("error.expected.date")
    },
    Writes(date => JsNumber(date.getMillis))
  )
}

object EventUtil {
  private val labels = Map("G" -> "Gênant", "C" -> "Critique", "P" -> "Préventif", "S" -> "Surveillance", "T" -> "Technique")

  /** Label of an event type; an unknown mnemonic is its own label. */
  def getEventLabelByMnemonique(mnemonique: String): String = labels.getOrElse(mnemonique, mnemonique)
}

object InstallationTypeUtil {
  val BOREHOLE = 0
  val INDUSTRIAL_SITE = 1
  val FLOW_OBSTRUCTION = 4
  val NETWORK = 23
}

object StringUtil {
  /** Values for a SQL "in (...)" list of numbers. */
  def inList(values: Seq[Any]): String = values.mkString(",")

  /** Values for a SQL "in (...)" list of strings, quoted, with their quotes doubled. */
  def inListStr(values: scala.collection.Seq[String]): String = values.map(v => s"'${v.replace("'", "''")}'").mkString(",")

  /** A JSON string, or null for None. */
  def stringify(value: Option[String]): String = value.map(v => JsString(v).toString).getOrElse("null")
}
