/*
 * Holds one row of per-territory emission figures, read from SQL with Anorm and sent as JSON
 * through Play. The companion's parser maps each result column to a field, and `format` derives
 * the JSON reads and writes from the field names. Every field is an Option, so a NULL column
 * becomes None rather than failing the row.
 */
package dao.installation.domain.territory

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class STEPTerritoryEmissions(
    dataOrigin: Option[String],
    activityCode: Option[String],
    nbEstablishments: Option[Long],
    parameterCode: Option[String],
    name: Option[String],
    kgFlowEntrepriseDay: Option[Double],
    kgFlowEmployeeDay: Option[Double],
    nbEmployees: Option[Long],
    totalFlowEmployees: Option[Double],
    totalFlowEntreprises: Option[Double],
    totalEmissionsEstablishments: Option[Double]
)

object STEPTerritoryEmissions {

  implicit val format: Format[STEPTerritoryEmissions] = Jsonx.formatCaseClass[STEPTerritoryEmissions]

  /**
   * Each `get` names one column; a column absent from the query fails the parse, while a present
   * NULL yields None.
   */
  val parser: RowParser[STEPTerritoryEmissions] =
    get[Option[String]]("sourcedonnees") ~
      get[Option[String]]("codeactivite") ~
      get[Option[Long]]("nbetablissements") ~
      get[Option[String]]("codeparametre") ~
      get[Option[String]]("nom") ~
      get[Option[Double]]("fluxkgjourentreprise") ~
      get[Option[Double]]("fluxkgjouremploye") ~
      get[Option[Long]]("nbsalaries") ~
      get[Option[Double]]("totalfluxparemployes") ~
      get[Option[Double]]("totalfluxdesentreprises") ~
      get[Option[Double]]("totalemissionsetablissements") map {
      // Fields bind by position in the `~` chain, so this order must match the columns above;
      // swapping same-typed ones, such as the two Long counts, would still compile.
      case dataOrigin ~
          activityCode ~
          nbEstablishments ~
          parameterCode ~
          name ~
          kgFlowEntrepriseDay ~
          kgFlowEmployeeDay ~
          nbEmployees ~
          totalFlowEmployees ~
          totalFlowEntreprises ~
          totalEmissionsEstablishments =>
        new STEPTerritoryEmissions(
          dataOrigin,
          activityCode,
          nbEstablishments,
          parameterCode,
          name,
          kgFlowEntrepriseDay,
          kgFlowEmployeeDay,
          nbEmployees,
          totalFlowEmployees,
          totalFlowEntreprises,
          totalEmissionsEstablishments
        )
    }
}
