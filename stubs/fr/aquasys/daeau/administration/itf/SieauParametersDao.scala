// Stand-in for the maker's application parameter DAO (not served by any registry): reads the
// parameter from the sieau_parametres table.
package fr.aquasys.daeau.administration.itf

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import javax.inject.Inject
import play.api.db.Database

class SieauParametersDao @Inject()(database: Database) {
  def getString(parameter: String, module: String): Option[String] = database.withConnection { implicit c =>
    SQL"select valeur from sieau_parametres where parametre = $parameter and module = $module"
      .as(scalar[Option[String]].singleOpt).flatten
  }
}
