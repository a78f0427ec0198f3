// Stand-in for the maker's borehole DAO (not served by any registry): reads the inst_forages row.
package fr.aquasys.daeau.installation.itf.borehole

import java.sql.Connection

import anorm.SqlStringInterpolation
import fr.aquasys.daeau.installation.domain.BoreholeWithLinks

class InstallationBoreholeDao {
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[BoreholeWithLinks] =
    SQL"select * from inst_forages where codeinstallation = $id".as(BoreholeWithLinks.parser.singleOpt)
}
