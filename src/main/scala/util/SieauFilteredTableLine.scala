package util

import fr.aquasys.utils.StringUtil

trait SieauFilteredTableLine {
  def hash(): String
}

object SieauFilteredTableLine {
  /**
   * SQL fragment on i.codeinstallation: the lines asked for (filterIds) and, when the user has
   * habilitations that restrict him, only the stations he is allowed to see.
   */
  def getCodeInstallationFilter(filterIds: Option[Seq[Int]], allowedStations: Seq[Int], habilitations: String): Option[String] = {
    val fragments = filterIds.map(inCodes).toSeq ++ (if (habilitations.nonEmpty) Seq(inCodes(allowedStations)) else Nil)
    if (fragments.isEmpty) None else Some(fragments.mkString(""))
  }

  private def inCodes(ids: Seq[Int]): String =
    if (ids.isEmpty) " and false" else s" and i.codeinstallation in (${StringUtil.inList(ids)})"
}
