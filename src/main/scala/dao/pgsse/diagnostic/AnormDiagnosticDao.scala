/*
 * Reads and writes phase 1 diagnostics with Anorm, each method in its own connection.
 * getDiagnostic reuses that connection to attach, through FormDao, the forms of all the campaigns
 * of the diagnostic.
 */
package dao.pgsse.diagnostic

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.pgsse.form.FormDao
import javax.inject.Inject
import play.api.db.Database
import util.SearchParameters

class AnormDiagnosticDao @Inject()(database: Database, formDao: FormDao) extends DiagnosticDao {

  /**
   * A None search parameter is bound as null and its test passes, so only the parameters that are
   * given narrow the user's diagnostics.
   */
  override def getPhase1List(user: String, params: SearchParameters): Seq[DiagnosticWithLinks] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM pgsse_diagnostics WHERE loginmaj = $user
            and (${params.idSurvey}::bigint is null or idenquete = ${params.idSurvey})
            and (${params.idCollectivity}::bigint is null or idcollectivite = ${params.idCollectivity})
            and (${params.idSector}::bigint is null or idsecteur = ${params.idSector})
            and (${params.idUdi}::bigint is null or idudi = ${params.idUdi})
            ORDER BY iddiagnostic""".as(DiagnosticWithLinks.parser.*)
  }

  /**
   * A None idSector or idUdi is written as null, and the iddiagnostic generated by the database is
   * returned.
   */
  override def createDiagnostic(user: String, idSurvey: Long, idCollectivity: Long, idSector: Option[Long], idUdi: Option[Long]): Long =
    database.withConnection { implicit c =>
      SQL"""INSERT INTO pgsse_diagnostics (idenquete, idcollectivite, idsecteur, idudi, statut, datemaj, loginmaj)
              VALUES ($idSurvey, $idCollectivity, $idSector, $idUdi, 1, now(), $user) RETURNING iddiagnostic""".as(scalar[Long].single)
    }

  override def getDiagnostic(idDiagnostic: Long): Option[DiagnosticWithLinks] = database.withConnection { implicit c =>
    SQL"SELECT * FROM pgsse_diagnostics WHERE iddiagnostic = $idDiagnostic".as(DiagnosticWithLinks.parser.singleOpt)
      .map(_.copy(link_forms = Some(formDao.getFormWithStatsWC(idDiagnostic))))
  }

  /**
   * Overwrites every editable column from the given object, so a None sector, udi or status clears
   * the stored value. Returns 0 when no row has the id.
   */
  override def updateDiagnostic(user: String, diagnostic: DiagnosticWithLinks): Int = database.withConnection { implicit c =>
    SQL"""UPDATE pgsse_diagnostics SET idenquete = ${diagnostic.idSurvey}, idcollectivite = ${diagnostic.idCollectivity},
            idsecteur = ${diagnostic.idSector}, idudi = ${diagnostic.idUdi}, statut = ${diagnostic.status},
            datemaj = now(), loginmaj = $user WHERE iddiagnostic = ${diagnostic.idDiagnostic}""".executeUpdate()
  }

  /**
   * Returns the number of rows deleted, which is 0 for an unknown id.
   */
  override def deleteDiagnostic(idDiagnostic: Long): Int = database.withConnection { implicit c =>
    SQL"DELETE FROM pgsse_diagnostics WHERE iddiagnostic = $idDiagnostic".executeUpdate()
  }
}
