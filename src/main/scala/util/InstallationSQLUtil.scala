package util

object InstallationSQLUtil {
  /**
   * SQL fragment keeping the installations whose code or name contains the search value, of the
   * given type (-1: every type).
   */
  def installationSearchSQL(search: String, installationType: Int): String = {
    val value = search.replace("'", "''")
    val typeFilter = if (installationType == -1) "" else s" and i.typeinstallation = $installationType"
    s" and (i.identifiant ilike '%$value%' or i.nom ilike '%$value%')$typeFilter"
  }
}
